/*
 * Applies a job status code update from a message in the same way as the stage code handler. A UTF
 * string is read, parsed from XML into a version object with its codes, and stored in one ORMLite
 * transaction that rolls back on any exception. The stored version row is either created from the
 * update or has its lastAmended copied over, and every code in the update is pointed at it before
 * being created or updated.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCode;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Callable;

public class UpdateJobStatusCodes implements MessageHandler {

	public static final String NAME = "UPDATE_JOB_STATUS_CODES";
	private final String LOG_TAG = this.getClass().getSimpleName();

	@Override
	public boolean onMessage(final Message message, final ServiceHelper helper, NotificationManager notifMgr) throws Exception {
		final DatabaseHelper dbHelper = helper.getHelper();
		
		// UTF-decode the string, then reconstruct the object from the XML data
		final String xml = message.readUTF();
		final JobStatusCodeVersion update = XMLMarshaller.loadFromXML(xml, JobStatusCodeVersion.class);

		return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
			
			@Override
			public Boolean call() throws Exception {

				Dao<JobStatusCodeVersion, Integer> versionDao = dbHelper.getCachedDao(JobStatusCodeVersion.class);
				Dao<JobStatusCode, Integer> codeDao = dbHelper.getCachedDao(JobStatusCode.class);

				JobStatusCodeVersion version;
				
				Collection<JobStatusCodeVersion> statusList = versionDao.queryForAll();
				if (statusList.size() == 0) {
					version = versionDao.createIfNotExists(update);
				} else {
					version = statusList.iterator().next();
					version.lastAmended = update.lastAmended;
					if (versionDao.update(version)!=1) {
						throw new SQLException("Update failed for "+version.toString());
					}
				}
				// Codes are linked to the stored version rather than the parsed one, so when a row
				// already exists they refer to it; codes absent from the update are not removed
				// here.
				for (JobStatusCode status : update.getCodeList()) {
					status.version = version;
					status.createOrUpdate(codeDao);
				}

				return true;
			}
		});
	};

}
