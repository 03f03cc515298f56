/*
 * Replaces all stored req user codes with a set sent as a length-prefixed XML block, then notifies
 * the app. Inside one transaction the code and version rows are deleted, the parsed version is
 * reset and inserted, and each code is linked to it and inserted. After the commit, a broadcast
 * with the action "Data Update" is sent.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;
import android.content.Intent;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.req.staticcodes.ReqUserCode;
import com.selretro.workforce.entities.req.staticcodes.ReqUserCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateReqUserCodes implements MessageHandler {

	public static final String NAME = "UPDATE_REQ_USER_CODES";

	@Override
	public boolean onMessage(final Message message,
			final ServiceHelper helper, NotificationManager notificationManager)
			throws Exception {

		final DatabaseHelper db = helper.getHelper();

		final int length = message.readInt();

		byte[] zip = new byte[length];

		message.readBytes(zip);

		final ReqUserCodeVersion userCodeVersion = XMLMarshaller.loadFromXML(zip,
				ReqUserCodeVersion.class);

		boolean status =  (TransactionManager.callInTransaction(db.getConnectionSource(),
				new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						Dao<ReqUserCodeVersion, Integer> userCodeVersionDao = db
								.getCachedDao(ReqUserCodeVersion.class);
						Dao<ReqUserCode, Integer> userCodeDao = db
								.getCachedDao(ReqUserCode.class);

						List<ReqUserCodeVersion> userCodeVersions = userCodeVersionDao.queryForAll();

						int recordCount = 0;

						recordCount = userCodeDao.delete(userCodeDao.deleteBuilder().prepare());
						userCodeVersionDao.delete(userCodeVersions);

						// Here the version is stored before its codes, with id set to 0,
						// lastAmended set to the device's current time rather than the sent value,
						// and updatedRequested cleared.
						userCodeVersion.id = 0;
						userCodeVersion.lastAmended = new Date();
						userCodeVersion.updatedRequested = false;
						recordCount = userCodeVersionDao.create(userCodeVersion);
						if(recordCount != 1)
							throw new SQLException("Creation failed for " + userCodeVersion.toString());

						for(ReqUserCode rc : userCodeVersion.getCodeList()) {
							rc.version = userCodeVersion;
							recordCount = userCodeDao.create(rc);

							if(recordCount != 1)
								throw new SQLException("Creation failed for " + rc.toString());
						}

						return true;
					}
				}));
		
		// callInTransaction either yields true or throws, so the broadcast goes out whenever the
		// transaction commits and is skipped when an exception propagates.
		if (status) {	
			Intent intent = new Intent("Data Update"); 
		    helper.getApplicationContext().sendBroadcast(intent);
		}
		

		return status;

	}

}
