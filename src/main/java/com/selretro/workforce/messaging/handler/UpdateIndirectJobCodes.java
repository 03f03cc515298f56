package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.timesheet.TimesheetEntry;
import com.selretro.workforce.entities.timesheet.staticcodes.IndirectJobCode;
import com.selretro.workforce.entities.timesheet.staticcodes.IndirectJobCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.Callable;

public class UpdateIndirectJobCodes implements MessageHandler {
	public static final String NAME = "UPDATE_INDIRECT_JOBS";
	private final String LOG_TAG = this.getClass().getSimpleName();

	@Override
	public boolean onMessage(Message message, ServiceHelper helper, NotificationManager notifyManager)	throws Exception {
		final DatabaseHelper databaseHelper = helper.getHelper();
		
		// The payload is one UTF string, parsed before the transaction starts.
		final IndirectJobCodeVersion incoming = XMLMarshaller.loadFromXML(message.readUTF(), IndirectJobCodeVersion.class);
		
		return TransactionManager.callInTransaction(databaseHelper.getConnectionSource(),  
					        new Callable<Boolean>() {
					public Boolean call() throws Exception {
						Dao<IndirectJobCodeVersion, Integer> versionDao = databaseHelper.getCachedDao(IndirectJobCodeVersion.class);
			            Dao<IndirectJobCode, Integer> codeDao = databaseHelper.getCachedDao(IndirectJobCode.class);
			            Collection<IndirectJobCodeVersion> versions = versionDao.queryForAll();
			            // With no stored version, the incoming version is inserted, and each code
			            // is created or updated under it.
			            if(versions.size() == 0) {
			            	// No pre-existing version. Simple case - take the incoming data and store it
			                IndirectJobCodeVersion version = (IndirectJobCodeVersion) versionDao.createIfNotExists(incoming);
							for(IndirectJobCode code : incoming.getCodeList()) { 
								// Patch the FK
								code.version = version;
								// Use the ormlite helper method create or update (via code)
								code.createOrUpdate(codeDao);
							} 
			            } else {
			            	// Perform an update
			            	IndirectJobCodeVersion existingVersion = versions.iterator().next();
			            	existingVersion.lastAmended = incoming.lastAmended;
							int changed = versionDao.update(existingVersion);
							if(changed != 1) {
								throw new SQLException("Update failed for " + existingVersion.toString());
							}
							// Codes are matched by jobNo. A stored code whose jobNo is absent from
							// the message is no longer offered.
							CollectionLoop: 
			            	// Already existing indirect job codes that no longer are in the incoming set
			            	// of indirect job codes need to be purged from the database
			            	for(IndirectJobCode existing : existingVersion.getCodeList()) {
								for(IndirectJobCode inbound : incoming.getCodeList()) {
									if(inbound.jobNo.equals(existing.jobNo)) {
										// Found the indirect job code in the incoming message, re-use
										existing = null;
										continue CollectionLoop;
									}
								}
								// Code not found: discontinue it if a timesheet entry uses it, otherwise delete it
								if(existing != null) {
									// A code still referenced by a timesheet entry is kept and
									// flagged discontinued rather than deleted, so the entry does
									// not lose its code.
									if(TimesheetEntry.indirectJobFoundOnEntry(databaseHelper, existing)) {
										existing.discontinued = true;
										// This update's row count is not checked, unlike the
										// version update above.
										codeDao.update(existing);
									} else {
										codeDao.delete(existing);
									}
								}
							}
			            	// Use the ormlite helper method create or update and store in current version
			            	for(IndirectJobCode inbound : incoming.getCodeList()) {
			            		// No stored id is copied onto inbound codes here; createOrUpdate
			            		// alone decides between insert and update.
			            		inbound.version = existingVersion;
			            		inbound.createOrUpdate(codeDao);
			            	}
			            }
						// All failures are thrown, so only true is ever returned.
						return true;
		            }    
			        });
	}

}
