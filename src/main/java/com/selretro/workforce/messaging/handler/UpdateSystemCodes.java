/*
 * Replaces all stored system codes with the set from an incoming message carrying a byte count,
 * then that many XML bytes. The XML is parsed before the transaction opens, so a parse failure
 * leaves the tables as they were. Within one transaction every code and version row is deleted,
 * each incoming code is linked to the parsed version and created, and the version row is created
 * last.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.SystemCode;
import com.selretro.workforce.entities.SystemCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateSystemCodes implements MessageHandler {
	private final String LOG_TAG = getClass().getSimpleName();
	public static final String NAME = "UPDATE_SYSTEM_CODES";

	@Override
	public boolean onMessage(final Message message, final ServiceHelper serviceHelper, NotificationManager notificationManager) throws Exception {
		final DatabaseHelper databaseHelper = serviceHelper.getHelper();
		int byteLength = message.readInt();
		byte[] bytes = new byte[byteLength];
		message.readBytes(bytes);
		final SystemCodeVersion version = XMLMarshaller.loadFromXML(bytes, SystemCodeVersion.class);

		return TransactionManager.callInTransaction(databaseHelper.getConnectionSource(), new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Dao<SystemCodeVersion, Integer> versionDao = databaseHelper.getCachedDao(SystemCodeVersion.class);
				Dao<SystemCode, Integer> codeDao = databaseHelper.getCachedDao(SystemCode.class);

				// delete existing codes
				List<SystemCodeVersion> versions = versionDao.queryForAll();
				DeleteBuilder<SystemCode, Integer> builder = codeDao.deleteBuilder();
				PreparedDelete<SystemCode> deleteQuery = builder.prepare();
				// A delete built with no where clause clears the whole code table.
				codeDao.delete(deleteQuery);
				versionDao.delete(versions);

				// write the new codes to the database
				for(SystemCode code : version.getCodeList()) {
					code.version = version;

					// Each create must report exactly one row; any other count throws
					// SQLException, and the transaction rolls back the deletes along with any
					// codes already created.
					int numRows = codeDao.create(code);
					if(numRows != 1) {
						throw new SQLException("Creation failed for " + code.toString());
					}
				}

				// write the new version to the database
				int rows = versionDao.create(version);
				if(rows != 1) {
					throw new SQLException("Creation failed for " + version.toString());
				}

				return true;
			}
		});
	}
}
