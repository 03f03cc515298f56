/*
 * Replaces the whole stored plant type table with the set carried in one message. A UTF string of
 * XML is read and parsed into a version object with its type list before any database work starts.
 * Then, inside one ORMLite transaction, the existing type and version rows are deleted, each new
 * type is linked to the incoming version and inserted, and the version itself is inserted last.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.plant.staticcodes.PlantType;
import com.selretro.workforce.entities.plant.staticcodes.PlantTypeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdatePlantType implements MessageHandler {

	private final String LOG_TAG = getClass().getSimpleName();

	public static final String NAME = "UPDATE_PLANT_TYPE";

	@Override
	public boolean onMessage(
			final Message message,
			final ServiceHelper helper,
			NotificationManager notificationManager
	) throws Exception {

		final DatabaseHelper db = helper.getHelper();

		final String xml = message.readUTF();

		// Parsing happens outside the transaction, so malformed XML throws before any row is
		// touched.
		final PlantTypeVersion plantTypeVersion = XMLMarshaller.loadFromXML(xml, PlantTypeVersion.class);
		return (TransactionManager.callInTransaction(db.getConnectionSource(),
				new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						Dao<PlantTypeVersion, Integer> plantTypeVersionDao = db.getCachedDao(PlantTypeVersion.class);
						Dao<PlantType, Integer> plantTypeDao = db.getCachedDao(PlantType.class);

						// Old versions are read first and then deleted by that list, while types
						// are removed by a delete statement with no where clause, which clears
						// every row.
						List<PlantTypeVersion> plantTypeVersions = plantTypeVersionDao.queryForAll();

						int recordCount = 0;

						recordCount = plantTypeDao.delete(plantTypeDao.deleteBuilder().prepare());
						plantTypeVersionDao.delete(plantTypeVersions);

						for(PlantType pt : plantTypeVersion.getTypeList()) {
							pt.version = plantTypeVersion;
							recordCount = plantTypeDao.create(pt);

							// A create count other than 1 throws, and the transaction rolls back,
							// so the earlier deletes are undone as well.
							if(recordCount != 1)
								throw new SQLException("Creation failed for " + pt.toString());
						}

						recordCount = plantTypeVersionDao.create(plantTypeVersion);
						if(recordCount != 1)
							throw new SQLException("Creation failed for " + plantTypeVersion.toString());

						return true;
					}
				}));
	}
}
