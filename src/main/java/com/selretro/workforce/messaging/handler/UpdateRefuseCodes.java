/*
 * Replaces all stored refuse codes with the set carried in one message, using the same steps as
 * the plant type handler. The UTF XML string is parsed into a version holding its code list.
 * Inside one transaction the code and version rows are deleted, each new code is tied to the
 * incoming version and inserted, and the version is inserted last.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.staticcodes.RefuseCode;
import com.selretro.workforce.entities.job.staticcodes.RefuseCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateRefuseCodes implements MessageHandler {

	private final String LOG_TAG = getClass().getSimpleName();

	public static final String NAME = "UPDATE_REFUSED_CODES";

	@Override
	public boolean onMessage(
			final Message message,
			final ServiceHelper helper,
			NotificationManager notificationManager
	) throws Exception {

		final DatabaseHelper db = helper.getHelper();

		final String xml = message.readUTF();

		// Parsing runs before the transaction opens, so bad XML fails without changing the
		// database.
		final RefuseCodeVersion refuseCodeVersion = XMLMarshaller.loadFromXML(xml, RefuseCodeVersion.class);
		
		return (TransactionManager.callInTransaction(db.getConnectionSource(),
				new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						Dao<RefuseCodeVersion, Integer> refuseCodeVersionDao = db.getCachedDao(RefuseCodeVersion.class);
						Dao<RefuseCode, Integer> refuseCodeDao = db.getCachedDao(RefuseCode.class);
						
						List<RefuseCodeVersion> refuseCodeVersions = refuseCodeVersionDao.queryForAll();

						int recordCount = 0;

						// The delete statement has no where clause, so all refuse code rows go,
						// and the old versions are removed using the list read just before.
						recordCount = refuseCodeDao.delete(refuseCodeDao.deleteBuilder().prepare());
						refuseCodeVersionDao.delete(refuseCodeVersions);

						for(RefuseCode rc : refuseCodeVersion.getCodeList()) {
							rc.version = refuseCodeVersion;
							recordCount = refuseCodeDao.create(rc);

							// Any create count other than 1 throws and rolls back the deletes
							// along with the inserts.
							if(recordCount != 1)
								throw new SQLException("Creation failed for " + rc.toString());
						}

						recordCount = refuseCodeVersionDao.create(refuseCodeVersion);
						if(recordCount != 1)
							throw new SQLException("Creation failed for " + refuseCodeVersion.toString());

						return true;
					}
				}));
	}
	
}
