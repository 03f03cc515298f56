/*
 * Swaps the stored plant locations for the list carried by a message. A UTF string body is parsed
 * from XML into a version object whose location list replaces the old one. In a single ORMLite
 * transaction every location row is deleted and the previous version rows are removed. Each new
 * location is then created before the version row. If any create reports a count other than one,
 * an SQLException rolls the transaction back and the earlier locations stay.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.plant.staticcodes.PlantLocation;
import com.selretro.workforce.entities.plant.staticcodes.PlantLocationVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdatePlantLocation implements MessageHandler {

	public static final String NAME = "UPDATE_PLANT_LOCATION";
	private final String LOG_TAG = this.getClass().getSimpleName();

	@Override
	public boolean onMessage(final Message message, final ServiceHelper helper, NotificationManager notifMgr) throws Exception {
		final DatabaseHelper dbHelper = helper.getHelper();
		
		// UTF-decode the string, then reconstruct the object from the XML data
		final String xml = message.readUTF();
		final PlantLocationVersion update = XMLMarshaller.loadFromXML(xml, PlantLocationVersion.class);

		return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
			
			@Override
			public Boolean call() throws Exception {

				Dao<PlantLocationVersion, Integer> versionDao = dbHelper.getCachedDao(PlantLocationVersion.class);
				Dao<PlantLocation, Integer> locationDao = dbHelper.getCachedDao(PlantLocation.class);

		        // Captures the current version rows before the deletes, since they are removed by
		        // this list afterwards.
		        List<PlantLocationVersion> vs = versionDao.queryForAll();
		        // delete all base locations and version from the db	        
		        locationDao.delete(locationDao.deleteBuilder().prepare());
		        versionDao.delete(vs);
		        
		        // add the new XML data to the database
				for (PlantLocation location : update.getLocationList()) {
					// Each location is linked to the parsed update, which is inserted as the
					// version row once the loop ends.
					location.version = update;
					if (locationDao.create(location)!=1) {
						throw new SQLException("Creation failed for "+location.toString());
					}
				}
				
				if (versionDao.create(update)!=1) {
					throw new SQLException("Creation failed for "+update.toString());
				}
				
				return true;
			}
		});
	}

}
