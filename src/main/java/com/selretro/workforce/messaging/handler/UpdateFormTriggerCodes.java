/*
 * Refreshes the stored form trigger codes from a message by full replacement. The UTF string
 * payload becomes a FormTriggerCodeVersion through XML parsing. One ORMLite transaction then
 * deletes all trigger codes, deletes all versions read beforehand, inserts each incoming code
 * linked to the incoming version and inserts that version. Because everything runs in the
 * transaction, a thrown SQLException leaves the stored set as it was.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.staticcodes.FormTriggerCode;
import com.selretro.workforce.entities.job.staticcodes.FormTriggerCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateFormTriggerCodes implements MessageHandler {
	public static final String NAME = "UPDATE_FORM_TRIGGER";
	private final String LOG_TAG = this.getClass().getSimpleName();

	@Override
	public boolean onMessage(Message message, ServiceHelper helper, NotificationManager notifyManager)	throws Exception {
		final DatabaseHelper databaseHelper = helper.getHelper();
		
		// An empty code list in the message still clears all stored trigger codes and leaves only
		// the new version.
		final FormTriggerCodeVersion incoming = XMLMarshaller.loadFromXML(message.readUTF(), FormTriggerCodeVersion.class);
		
		return TransactionManager.callInTransaction(databaseHelper.getConnectionSource(),
			        new Callable<Boolean>() {
		          public Boolean call() throws Exception {
		        	  Dao<FormTriggerCodeVersion, Integer> versionDao = databaseHelper.getCachedDao(FormTriggerCodeVersion.class);
		        	  Dao<FormTriggerCode, Integer> codeDao = databaseHelper.getCachedDao(FormTriggerCode.class);
		        	  List<FormTriggerCodeVersion> existing = versionDao.queryForAll();
		        	  DeleteBuilder<FormTriggerCode, Integer> codeQuery = codeDao.deleteBuilder();
		        	  codeDao.delete(codeQuery.prepare());
		        	 
		        	  versionDao.delete(existing);
		        	
		        	  for (FormTriggerCode code : incoming.getCodeList()) {
		        		  code.version = incoming; // Patch the FK
		        		  int result = codeDao.create(code);
		        		  if(result != 1) {
							throw new SQLException("Creation failed for " + code.toString());
							}
			        	  }
		        	int result = versionDao.create(incoming);
		        	// The version row is created last, and if it fails, the codes just inserted
		        	// are rolled back with it.
		        	if(result != 1) {
						throw new SQLException("Creation failed for " + incoming.toString());
					}
		        	return true;
		          }    
		        });
	}
}
