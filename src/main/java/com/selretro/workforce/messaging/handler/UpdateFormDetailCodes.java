package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateFormDetailCodes implements MessageHandler {
	public static final String NAME = "UPDATE_FORM_DETAIL_CODES";
	private final String TAG = this.getClass().getSimpleName();
	
	/**
	 * Carries the outcome out of the transaction; success is set only once every step has
	 * finished.
	 */
	class FormUpgrade {
		boolean success = false;
		boolean formUpgradeRequired = false;
	}
	@Override
	public boolean onMessage(Message message, ServiceHelper helper, NotificationManager notifyManager)	throws Exception {
		final DatabaseHelper databaseHelper = helper.getHelper();

		// Unlike the UTF-string handlers, this payload is a length prefix followed by that many
		// bytes, e.g. a length of 512 means a 512-byte XML buffer.
		int length = message.readInt();
		byte[] incomingBuffer = new byte[length];
		
		message.readBytes(incomingBuffer);
		
		final FormDetailCodeVersion incoming = XMLMarshaller.loadFromXML(incomingBuffer, FormDetailCodeVersion.class);
		FormUpgrade result = TransactionManager.callInTransaction(databaseHelper.getConnectionSource(),  
		        new Callable<FormUpgrade>() {
		public FormUpgrade call() throws Exception {
			FormUpgrade result = new FormUpgrade();
			Dao<FormDetailCodeVersion, Integer> versionDao = databaseHelper.getCachedDao(FormDetailCodeVersion.class);
            Dao<FormDetailCode, Integer> codeDao = databaseHelper.getCachedDao(FormDetailCode.class);
            List<FormDetailCodeVersion> versions = versionDao.queryForAll();
            // With no stored version, the incoming version and all its codes are inserted as they
            // are.
            if(versions.size() == 0) {
            	// No pre-existing version. Simple case - take the incoming data and store it
                FormDetailCodeVersion version = versionDao.createIfNotExists(incoming);
				for(FormDetailCode code : incoming.getCodeList()) { 
					// Patch the FK
					code.version = version;

					// This is an insert-only list of form detail codes
					int res = codeDao.create(code);
					if(res != 1) {
						throw new SQLException("Creation failed for " + code.toString());
					}
				}
            } else {
            	// Only the first stored version row is updated, and only its lastAmended is copied
            	// from the message.
            	FormDetailCodeVersion version = versions.get(0);
            	// Perform an update
				version.lastAmended = incoming.lastAmended;
				int changed = versionDao.update(version);
				if(changed != 1) {
					throw new SQLException("Update failed for " + version.toString());
				}
				
				// Codes are matched by name. Stored codes whose name is missing from the message
				// are deleted; names still present keep their row.
				CollectionLoop: 
				// Already existing form detail codes that no longer are in the incoming set
				// of form detail codes need to be purged from the database
				for(FormDetailCode existing : version.getCodeList()) {
					for(FormDetailCode inbound : incoming.getCodeList()) {
						if(inbound.name.equals(existing.name)) {
							// Found the code in the incoming message, re-use
							existing = null;
							continue CollectionLoop;
						}
					}
					// Code not found, delete it
					if(existing != null) codeDao.delete(existing);
				}

				// Incoming codes take primacy over the stored ones
				for(FormDetailCode inbound : incoming.getCodeList()) {
					boolean foundIt = false;

					// This code already exists in which case we update it.
					for(FormDetailCode processed : version.getCodeList()) {
						if(inbound.name.equals(processed.name)) {
							// Taking the stored row's id makes the update overwrite that row
							// instead of inserting a duplicate name.
							inbound.id = processed.id;
							foundIt = true;
							break;
						}
					}

					// Set parent version
					inbound.version = version;
					// Each update or create must touch exactly one row, or the throw rolls back
					// everything, including the deletions above.
					if(foundIt) {
						int updated = codeDao.update(inbound);
						if(updated != 1) {
							throw new SQLException("Update failed for " + inbound.toString());
						} 
					} else {
						// This is a new form code combination we need to store for the first time
						int created = codeDao.create(inbound);
						if(created != 1) {
							throw new SQLException("Creation failed for " + inbound.toString());
						}
					}
				}
            }
            
    		result.success = true;
    		return result;
		 }    
	});

	// A failure inside the transaction propagates as an exception, so false is never returned from
	// here.
	return result.success;
	}
}
