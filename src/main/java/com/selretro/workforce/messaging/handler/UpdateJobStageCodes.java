/*
 * Applies a job stage code update from a message: the body is read as one UTF string, parsed from
 * XML into a version object holding the codes, and stored inside one ORMLite transaction, so an
 * exception rolls every change back. When the version table is empty a row is created from the
 * update; otherwise only the stored row's lastAmended value is refreshed. Each code in the update
 * is then linked to that stored row and created or updated.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;
import com.selretro.workforce.entities.job.staticcodes.JobStageCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Callable;

public class UpdateJobStageCodes implements MessageHandler {

	public static final String NAME = "UPDATE_JOB_STAGE_CODES";

	@Override
	public boolean onMessage(final Message message, final ServiceHelper helper, NotificationManager notifMgr) throws Exception {
		final DatabaseHelper dbHelper = helper.getHelper();
		
		// UTF-decode the string, then reconstruct the object from the XML data
		final String xml = message.readUTF();
		final JobStageCodeVersion update = XMLMarshaller.loadFromXML(xml, JobStageCodeVersion.class);

		return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
			
			@Override
			public Boolean call() throws Exception {

				Dao<JobStageCodeVersion, Integer> versionDao = dbHelper.getCachedDao(JobStageCodeVersion.class);
				Dao<JobStageCode, Integer> codeDao = dbHelper.getCachedDao(JobStageCode.class);

				JobStageCodeVersion version;
				
				Collection<JobStageCodeVersion> codeList = versionDao.queryForAll();
				if (codeList.size()==0) {
					version = versionDao.createIfNotExists(update);
				} else {
					// When rows already exist, only the first one returned is refreshed, and an
					// update count other than one throws and undoes the transaction.
					version = codeList.iterator().next();
					version.lastAmended = update.lastAmended;
					if (versionDao.update(version)!=1) {
						throw new SQLException("Update failed for "+version.toString());
					}
				}
				
				for (JobStageCode stage : update.getCodeList()) {
					stage.version = version;
					stage.createOrUpdate(codeDao);
				}

				return true;
			}
		});
	};

}
