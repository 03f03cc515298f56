/*
 * Replaces every stored completion code with the set carried by a message. The payload is read as
 * one UTF string and parsed from XML into a CompleteCodeVersion holding its code list. Then, in
 * one ORMLite transaction, all stored codes and versions are deleted, each incoming code is
 * inserted pointing at the incoming version, and that version is inserted last. Any exception
 * inside the transaction rolls back every step, so the old set survives a failed update.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.staticcodes.CompleteCode;
import com.selretro.workforce.entities.job.staticcodes.CompleteCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateCompletionCodes implements MessageHandler {
	public static final String NAME = "UPDATE_COMPLETED_CODES";
	private final String LOG_TAG = this.getClass().getSimpleName();

	@Override
	public boolean onMessage(Message message, ServiceHelper helper, NotificationManager notifyManager)	throws Exception {
		final DatabaseHelper databaseHelper = helper.getHelper();

		// Parsing happens before the transaction opens, so bad XML throws without touching any
		// row.
		final CompleteCodeVersion incoming = XMLMarshaller.loadFromXML(message.readUTF(), CompleteCodeVersion.class);
		
		return TransactionManager.callInTransaction(databaseHelper.getConnectionSource(),
			        new Callable<Boolean>() {
		          public Boolean call() throws Exception {
		        	  Dao<CompleteCodeVersion, Integer> versionDao = databaseHelper.getCachedDao(CompleteCodeVersion.class);
		        	  Dao<CompleteCode, Integer> codeDao = databaseHelper.getCachedDao(CompleteCode.class);
		        	  List<CompleteCodeVersion> existing = versionDao.queryForAll();
		        	  DeleteBuilder<CompleteCode, Integer> codeQuery = codeDao.deleteBuilder();
		        	  // The delete builder has no where clause, so this removes every code row.
		        	  // Codes go before versions because each code refers to a version.
		        	  codeDao.delete(codeQuery.prepare());
		        	 
		        	  versionDao.delete(existing);
		        	
		        	  for (CompleteCode code : incoming.getCodeList()) {
		        		  code.version = incoming; // Patch the FK
		        		  int result = codeDao.create(code);
		        		  // create returns the inserted row count, and anything but 1 aborts and
		        		  // rolls back.
		        		  if(result != 1) {
							throw new SQLException("Creation failed for " + code.toString());
							}
			        	  } 
		        	int result = versionDao.create(incoming);
		        	if(result != 1) {
						throw new SQLException("Creation failed for " + incoming.toString());
					}
		        	
		        	return true;
		          }    
		        });
	}
}
