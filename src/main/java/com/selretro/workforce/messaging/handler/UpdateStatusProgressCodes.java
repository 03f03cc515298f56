/*
 * Replaces all stored status-progression codes with an incoming set, read as a UTF XML string,
 * inside one transaction. The flow is delete every code and version row, create each incoming
 * code, then create the version. Each code's current and next status are also swapped for the
 * JobStatusCode rows already stored, so the created codes reference local status records and not
 * the unmarshalled copies.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobStatus;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCode;
import com.selretro.workforce.entities.job.staticcodes.StatusProgressCode;
import com.selretro.workforce.entities.job.staticcodes.StatusProgressCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateStatusProgressCodes implements MessageHandler {
	private final String LOG_TAG = getClass().getSimpleName();
	public static final String NAME = "UPDATE_STATUS_PROGRESSION";

	@Override
	public boolean onMessage(final Message message, final ServiceHelper serviceHelper, NotificationManager notificationManager) throws Exception {
		final DatabaseHelper databaseHelper = serviceHelper.getHelper();
		String statusDataXml = message.readUTF();

		final StatusProgressCodeVersion version = XMLMarshaller.loadFromXML(statusDataXml, StatusProgressCodeVersion.class);

		return TransactionManager.callInTransaction(databaseHelper.getConnectionSource(), new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Dao<StatusProgressCodeVersion, Integer> versionDao = databaseHelper.getCachedDao(StatusProgressCodeVersion.class);
				Dao<StatusProgressCode, Integer> codeDao = databaseHelper.getCachedDao(StatusProgressCode.class);

				// delete existing codes
				List<StatusProgressCodeVersion> versions = versionDao.queryForAll();
				DeleteBuilder<StatusProgressCode, Integer> builder = codeDao.deleteBuilder();
				PreparedDelete<StatusProgressCode> deleteQuery = builder.prepare();
				// The prepared delete has no where clause, so it removes every code row, not only
				// those of older versions.
				codeDao.delete(deleteQuery);
				versionDao.delete(versions);

				// write the new codes to the database
				for(StatusProgressCode code : version.getCodeList()) {
					code.version = version;

					// replace the incoming status codes with the stored ones
					code.currentStatus = JobStatusCode.find(databaseHelper, JobStatus.getValue(code.currentStatus.code));
					code.nextStatus = JobStatusCode.find(databaseHelper, JobStatus.getValue(code.nextStatus.code));

					int result = codeDao.create(code);
					if(result != 1) {
						throw new SQLException("Creation failed for " + code.toString());
					}
				}

				// write the new version to the database
				int result = versionDao.create(version);
				if(result != 1) {
					throw new SQLException("Creation failed for " + version.toString());
				}

				return true;
			}
		});
	}
}
