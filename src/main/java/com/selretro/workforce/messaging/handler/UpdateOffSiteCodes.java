/*
 * Replaces all off-site codes with the set carried by a message. The UTF string body is parsed
 * from XML into a version object. One ORMLite transaction then deletes every stored code and
 * version row, inserts each new code and finally inserts the new version. Any create that does not
 * report exactly one row throws, which rolls the transaction back and keeps the old data.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.staticcodes.OffSiteCode;
import com.selretro.workforce.entities.job.staticcodes.OffSiteCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateOffSiteCodes implements MessageHandler {

	public static final String NAME = "UPDATE_OFFSITE_CODES";
	private final String LOG_TAG = this.getClass().getSimpleName();

	@Override
	public boolean onMessage(final Message message, final ServiceHelper helper, NotificationManager notifMgr) throws Exception {
		final DatabaseHelper dbHelper = helper.getHelper();

		// UTF-decode the string, then reconstruct the object from the XML data
		final String xml = message.readUTF();
		final OffSiteCodeVersion update = XMLMarshaller.loadFromXML(xml, OffSiteCodeVersion.class);

		return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
			
			@Override
			public Boolean call() throws Exception {

				Dao<OffSiteCodeVersion, Integer> versionDao = dbHelper.getCachedDao(OffSiteCodeVersion.class);
				Dao<OffSiteCode, Integer> codeDao = dbHelper.getCachedDao(OffSiteCode.class);

				// The versions are read before anything is deleted, so this list holds exactly the
				// rows to remove.
				List<OffSiteCodeVersion> vs = versionDao.queryForAll();

		    	// delete all static codes and version from the db	        
		        codeDao.delete(codeDao.deleteBuilder().prepare());
		        versionDao.delete(vs);
				
		        // add the new XML data to the database
				for (OffSiteCode code : update.getCodeList()) {
					// Each code is pointed at the parsed update object, which is itself stored
					// only after this loop.
					code.version = update;
					if (codeDao.create(code)!=1) {
						throw new SQLException("Creation failed for "+code.toString());
					}
				}
				
				if (versionDao.create(update)!=1) {
					throw new SQLException("Creation failed for "+update.toString());
				}

				return true;
			}
		});
	}

}
