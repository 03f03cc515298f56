/*
 * Loads a fresh set of job property codes from a message, discarding the old set. The UTF payload
 * is parsed from XML into a JobPropertyCodeVersion with its code list. A single ORMLite
 * transaction clears all job property codes, clears the versions read before that, inserts each
 * incoming code tied to the incoming version, and inserts the version. Any failed insert throws
 * SQLException, so the transaction rolls back and the previous codes remain.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateJobPropertyCodes implements MessageHandler {
	public static final String NAME = "UPDATE_REMOTEJOB_PROPERTIES";
	private final String LOG_TAG = this.getClass().getSimpleName();

	@Override
	public boolean onMessage(Message message, ServiceHelper helper, NotificationManager notifyManager)	throws Exception {
		final DatabaseHelper databaseHelper = helper.getHelper();
		
		final JobPropertyCodeVersion incoming = XMLMarshaller.loadFromXML(message.readUTF(), JobPropertyCodeVersion.class);
		
		return TransactionManager.callInTransaction(databaseHelper.getConnectionSource(),
			        new Callable<Boolean>() {
		          public Boolean call() throws Exception {
		        	  Dao<JobPropertyCodeVersion, Integer> versionDao = databaseHelper.getCachedDao(JobPropertyCodeVersion.class);
		        	  Dao<JobPropertyCode, Integer> codeDao = databaseHelper.getCachedDao(JobPropertyCode.class);
		        	  // Versions are read up front and deleted only after the codes, so no code is
		        	  // left referring to a deleted version.
		        	  List<JobPropertyCodeVersion> existing = versionDao.queryForAll();
		        	  DeleteBuilder<JobPropertyCode, Integer> codeQuery = codeDao.deleteBuilder();
		        	  codeDao.delete(codeQuery.prepare());
		        	 
		        	  versionDao.delete(existing);
		        	
		        	  for (JobPropertyCode code : incoming.getCodeList()) {
		        		  code.version = incoming; // Patch the FK
		        		  int result = codeDao.create(code);
		        		  if(result != 1) {
							throw new SQLException("Creation failed for " + code.toString());
							}
			        	  }
		        	// With n codes in the message, a successful run makes n code inserts plus this
		        	// one version insert, then returns true.
		        	int result = versionDao.create(incoming);
		        	if(result != 1) {
						throw new SQLException("Creation failed for " + incoming.toString());
					}
		        	return true;
		          }    
		        });
	}
}
