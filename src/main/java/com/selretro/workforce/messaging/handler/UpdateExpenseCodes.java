/*
 * Replaces all stored expense codes, in the same way as the other static code handlers. The
 * message's UTF string is parsed from XML into an ExpenseCodeVersion, and the stored expense codes
 * and versions are all replaced by it within a single ORMLite transaction. Codes are deleted
 * before versions and inserted before the version row, and each insert must report exactly one
 * row. A failure anywhere throws and rolls back, leaving the old codes in place, while success
 * returns true.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.staticcodes.ExpenseCode;
import com.selretro.workforce.entities.job.staticcodes.ExpenseCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateExpenseCodes implements MessageHandler {
	public static final String NAME = "UPDATE_EXPENSE_CODES";
	private final String LOG_TAG = this.getClass().getSimpleName();

	@Override
	public boolean onMessage(Message message, ServiceHelper helper, NotificationManager notifyManager)	throws Exception {
		final DatabaseHelper databaseHelper = helper.getHelper();
		
		final ExpenseCodeVersion incoming = XMLMarshaller.loadFromXML(message.readUTF(), ExpenseCodeVersion.class);
		
		return TransactionManager.callInTransaction(databaseHelper.getConnectionSource(),
			        new Callable<Boolean>() {
		          public Boolean call() throws Exception {
		        	  Dao<ExpenseCodeVersion, Integer> versionDao = databaseHelper.getCachedDao(ExpenseCodeVersion.class);
		        	  Dao<ExpenseCode, Integer> codeDao = databaseHelper.getCachedDao(ExpenseCode.class);
		        	  List<ExpenseCodeVersion> existing = versionDao.queryForAll();
		        	  DeleteBuilder<ExpenseCode, Integer> codeQuery = codeDao.deleteBuilder();
		        	  // No where clause is set, so this removes every expense code row, not just
		        	  // those of one version.
		        	  codeDao.delete(codeQuery.prepare());
		        	 
		        	  versionDao.delete(existing);
		        	
		        	  for (ExpenseCode code : incoming.getCodeList()) {
		        		  code.version = incoming; // Patch the FK
		        		  int result = codeDao.create(code);
		        		  // A row count other than 1 throws, which makes callInTransaction roll
		        		  // back every delete and insert done so far.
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
