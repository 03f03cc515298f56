/*
 * Replaces the whole stored set of specific codes with the set in an incoming message, read as one
 * UTF string of XML. Parsing happens before the transaction, so malformed XML fails with nothing
 * touched. Inside one ORMLite transaction every code row and every version row is deleted, each
 * incoming code is created pointing at the new version, and the version row is written last. Any
 * create not affecting exactly one row throws, which rolls back the deletes too.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.plant.staticcodes.SpecificCode;
import com.selretro.workforce.entities.plant.staticcodes.SpecificCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateSpecificCodes implements MessageHandler {
	private final String LOG_TAG = getClass().getSimpleName();
	public static final String NAME = "UPDATE_SPECIFIC_CODES";

	@Override
	public boolean onMessage(final Message message, final ServiceHelper serviceHelper, NotificationManager notificationManager) throws Exception {
		final DatabaseHelper databaseHelper = serviceHelper.getHelper();
		String xml = message.readUTF();
		final SpecificCodeVersion version = XMLMarshaller.loadFromXML(xml, SpecificCodeVersion.class);

		// callInTransaction commits when the callable returns and rolls back when it throws, so a
		// failed create on, say, the third of five codes leaves the old codes in place.
		return TransactionManager.callInTransaction(databaseHelper.getConnectionSource(), new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Dao<SpecificCodeVersion, Integer> versionDao = databaseHelper.getCachedDao(SpecificCodeVersion.class);
				Dao<SpecificCode, Integer> codeDao = databaseHelper.getCachedDao(SpecificCode.class);

				// delete existing codes
				List<SpecificCodeVersion> versions = versionDao.queryForAll();
				DeleteBuilder<SpecificCode, Integer> builder = codeDao.deleteBuilder();
				PreparedDelete<SpecificCode> deleteQuery = builder.prepare();
				codeDao.delete(deleteQuery);
				versionDao.delete(versions);

				// write the new codes to the database
				for(SpecificCode code : version.getCodeList()) {
					code.version = version;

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
