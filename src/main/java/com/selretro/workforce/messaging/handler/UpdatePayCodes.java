package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.timesheet.TimesheetEntry;
import com.selretro.workforce.entities.timesheet.staticcodes.PayCode;
import com.selretro.workforce.entities.timesheet.staticcodes.PayCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Handles UPDATE_PAY_CODES. Unlike the other code lists, a pay code used on a timesheet entry is
 * never deleted, only marked discontinued.
 */
public class UpdatePayCodes implements MessageHandler {

	public static final String NAME = "UPDATE_PAY_CODES";
	private final String LOG_TAG = this.getClass().getSimpleName();

	@Override
	public boolean onMessage(final Message message, final ServiceHelper helper, NotificationManager notifMgr) throws Exception {
		final DatabaseHelper dbHelper = helper.getHelper();
		
		// UTF-decode the string, then reconstruct the object from the XML data
		final String xml = message.readUTF();
		final PayCodeVersion update = XMLMarshaller.loadFromXML(xml, PayCodeVersion.class);

		return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
			
			@Override
			public Boolean call() throws Exception {

				Dao<PayCodeVersion, Integer> versionDao = dbHelper.getCachedDao(PayCodeVersion.class);
				Dao<PayCode, Integer> codeDao = dbHelper.getCachedDao(PayCode.class);

				Collection<PayCodeVersion> codeList = versionDao.queryForAll();
				// On the first load, the received version and every received code are stored,
				// including codes marked "N".
				if (codeList.size()==0) {
					PayCodeVersion version = versionDao.createIfNotExists(update);
					for (PayCode code : update.getCodeList()) {
						code.version = version;
						code.createOrUpdate(codeDao);
					}
				} else {
					// On later loads, the single existing version row is kept and only lastAmended
					// is refreshed.
					PayCodeVersion version = codeList.iterator().next();
					version.lastAmended = update.lastAmended;
					if (versionDao.update(version)!=1) {
						throw new SQLException("Update failed for "+version.toString());
					}
					/*
					 * In the case of paycodes: either update an existing paycode, delete it, or add a new one.
					 * Transaction data depends on these remaining constant, so we can only either discontinue
					 * them or leave them be if our static data tries to mess with this.
					 */
					for (PayCode code : version.getCodeList()) {
						// search for the pay code in the update list 
						for (PayCode updatePayCode: update.getCodeList()) {
							// A stored code is left alone when the message lists the same code
							// with inUse other than "N". Every stored code needs a non-null code
							// and every received code a non-null inUse.
							if (   code.code.equals(updatePayCode.code)
								&& !updatePayCode.inUse.equals("N")) { // it is here and active - ignore it!
								// Setting the loop variable to null only marks the match; the
								// stored list is not changed.
								code = null;
								break;
							}
						}
						// if we had a pay code remaining, it had been dropped from list or marked 'N'
						if (code != null) {
							// check the transactions table
							if (!TimesheetEntry.payCodeFoundOnEntry(dbHelper, code)) {
								// if the paycode is not found on timesheets, delete it from the list
								codeDao.delete(code);
							} else {
								// otherwise discontinue it
								code.discontinued = true;
								// Discontinuing rather than deleting keeps the timesheet entries
								// pointing at an existing pay code.
								codeDao.update(code);
							}
						}
					}
					// Only received codes not marked "N" are saved. Those marked "N" were already
					// deleted or discontinued above.
					for (PayCode code : update.getCodeList()) {
						if (!code.inUse.equals("N")) { // this code is present and active - add it!
							code.version = version;
							code.createOrUpdate(codeDao);
						}
					}
				}

				return true;
			}
		});
	};

}
