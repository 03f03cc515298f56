/*
 * Replaces the stored health codes with those in an incoming message. The message's UTF string is
 * turned into a HealthCodeVersion by XML parsing. Then, in one ORMLite transaction, every stored
 * health code and version is removed, each incoming code is inserted with its version field set to
 * the incoming version, and the version is inserted after them. The transaction commits and true
 * is returned only if every insert reports one row.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.plant.staticcodes.HealthCode;
import com.selretro.workforce.entities.plant.staticcodes.HealthCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateHealthCodes implements MessageHandler {
	public static final String NAME = "UPDATE_HEALTH_CODES";
	private final String LOG_TAG = this.getClass().getSimpleName();

	@Override
	public boolean onMessage(Message message, ServiceHelper helper, NotificationManager notifyManager)	throws Exception {
		final DatabaseHelper databaseHelper = helper.getHelper();
		
		final HealthCodeVersion incoming = XMLMarshaller.loadFromXML(message.readUTF(), HealthCodeVersion.class);
		
		return TransactionManager.callInTransaction(databaseHelper.getConnectionSource(),
			        new Callable<Boolean>() {
		          public Boolean call() throws Exception {
		        	  Dao<HealthCodeVersion, Integer> versionDao = databaseHelper.getCachedDao(HealthCodeVersion.class);
		        	  Dao<HealthCode, Integer> codeDao = databaseHelper.getCachedDao(HealthCode.class);
		        	  List<HealthCodeVersion> existing = versionDao.queryForAll();
		        	  DeleteBuilder<HealthCode, Integer> codeQuery = codeDao.deleteBuilder();
		        	  // The prepared delete has no filter, so this removes every health code row,
		        	  // and it runs before the versions are removed.
		        	  codeDao.delete(codeQuery.prepare());
		        	 
		        	  versionDao.delete(existing);
		        	
		        	  for (HealthCode code : incoming.getCodeList()) {
		        		  // Setting version links the code row to the incoming version, which is
		        		  // stored in this same transaction.
		        		  code.version = incoming; // Patch the FK
		        		  int result = codeDao.create(code);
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
