package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.staticcodes.SORUpdateList;
import com.selretro.workforce.entities.job.staticcodes.SchedOfRate;
import com.selretro.workforce.entities.job.staticcodes.ShortCode;
import com.selretro.workforce.entities.job.staticcodes.ShortCodeVersion;
import com.selretro.workforce.entities.job.staticcodes.SorItem;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateFrequentSORS implements MessageHandler {
	public static final String NAME = "UPDATE_FREQUENT_SORS";

	@Override
	public boolean onMessage(Message message, ServiceHelper helper, NotificationManager notifyManager) throws Exception {
		final DatabaseHelper databaseHelper = helper.getHelper();
		
		// The payload is length-prefixed: an int count, then exactly that many XML bytes.
		int length = message.readInt();
		byte[] incomingBuffer = new byte[length];
		
		message.readBytes(incomingBuffer);
		final SORUpdateList incoming = XMLMarshaller.loadFromXML(incomingBuffer, SORUpdateList.class);
		
		// The whole import is one transaction. If any item fails, the discontinued flags set in
		// step 1 are rolled back along with everything else.
		return TransactionManager.callInTransaction(databaseHelper.getConnectionSource(),
			        new Callable<Boolean>() {
		          public Boolean call() throws Exception {
		        	
		        	// Steps:
		        	
		        	// 1.	Mark all frequent SORs as discontinued.
		        	markAllDiscontinued(databaseHelper);
		        	// 2.	Track the last updated time of the import message
		        	Date lastAmended = null;
		        	
		        	// 3.   For each item in the message:
		        	 for (int i=0; i<incoming.getCodeList().size(); i++) {
		        		 // lastAmended ends up holding the last item's lastUpdated. With an empty
		        		 // list it stays null, and a version with a null lastAmended is still
		        		 // written.
		        		 SorItem item = incoming.getCodeList().get(i);
		        		 // NOTE: Resetting each item time, this assumes that the date of the last update is from
		        		 // the last item.
		        		 lastAmended = item.lastUpdated;
		        	//	 	a.	If the update type is 0 or 1
		        	//			create or update the ShortCode and its SOR
		        		 if(item.updateType == 0 || item.updateType == 1) {
		        			 createOrUpdateSor(databaseHelper, item);
		        		 }
		        	//	 	b.	Other update types need nothing, as all records were discontinued by 1 above
		        	 }
		        	 // 4.	Update the version table with the last amended time
		        	 setVersion(databaseHelper, lastAmended);
		        	 // 5.	Commit
		        	 return true;
		          }   
		        });
	}

	/**
	 * The update has no where clause, so it touches every SchedOfRate row, including rows that the
	 * message never mentions.
	 */
	private void markAllDiscontinued(DatabaseHelper helper) throws SQLException {
		Dao<SchedOfRate, Integer> dao = helper.getCachedDao(SchedOfRate.class);
		UpdateBuilder<SchedOfRate, Integer> updateBuilder = dao.updateBuilder();
		// set the discontinued flag on every row
		updateBuilder.updateColumnValue("discontinued", true);
		// this issues the update command directly to the database
		dao.update(updateBuilder.prepare());
		
	}
	
	/**
	 * Deleting every version row before the insert leaves exactly one ShortCodeVersion row after
	 * this call.
	 */
	private void setVersion(DatabaseHelper helper, java.util.Date lastAmended) throws SQLException {
		// Replace the existing short code version; the short codes themselves are kept
		Dao<ShortCodeVersion, Integer> versionDao = helper.getCachedDao(ShortCodeVersion.class);
        List<ShortCodeVersion> versions = versionDao.queryForAll();
        versionDao.delete(versions); 
		ShortCodeVersion nextVer = new ShortCodeVersion();
		nextVer.setNew();
		nextVer.lastAmended = lastAmended;
		int result = versionDao.create(nextVer);
		if(result != 1) {
			throw new SQLException("Creation failed for " + nextVer.toString());
		}
	}
	
			
	private void createOrUpdateSor(DatabaseHelper helper, SorItem item) throws SQLException {
		// Skip items without a short code or SOR
		if(item.shortCode == null || item.sor == null) return;
				
		// Steps: 
		//	1.	See if the code exists in the local database, if not create it
		ShortCode updatedCode = item.shortCode.createIfNotExists(helper);
		//	2.	Create or update the SOR in the local database
		item.sor.createOrUpdate(helper, updatedCode);
	}
}
