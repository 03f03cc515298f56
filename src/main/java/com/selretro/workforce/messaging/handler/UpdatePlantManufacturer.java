/*
 * Replaces all plant manufacturers and their models with the set carried by a message. The body is
 * an int length followed by that many bytes, which are decoded into XML text and parsed into a
 * version object. One ORMLite transaction then clears the manufacturer, version and model tables,
 * inserts each manufacturer with its models, and inserts the version last. Any create that does
 * not report exactly one row throws and rolls everything back.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.plant.staticcodes.PlantManufacturer;
import com.selretro.workforce.entities.plant.staticcodes.PlantManufacturerVersion;
import com.selretro.workforce.entities.plant.staticcodes.PlantModel;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdatePlantManufacturer implements MessageHandler {

	public static final String NAME = "UPDATE_PLANT_MANUFACTURER";
	private final String LOG_TAG = this.getClass().getSimpleName();

	@Override
	public boolean onMessage(final Message message, final ServiceHelper helper, NotificationManager notifMgr) throws Exception {

		final DatabaseHelper dbHelper = helper.getHelper();
		
		// the string UTF8 codes will be passed as a byte array
		int length = message.readInt();
		byte[] buffer = new byte[length];
		message.readBytes(buffer);
		String xml = new String(buffer);
		
		// reconstruct the object from the XML data
		final PlantManufacturerVersion update = XMLMarshaller.loadFromXML(xml, PlantManufacturerVersion.class);

		return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
			
			@Override
			public Boolean call() throws Exception {

				Dao<PlantManufacturerVersion, Integer> versionDao = dbHelper.getCachedDao(PlantManufacturerVersion.class);
				Dao<PlantManufacturer, Integer> manuDao = dbHelper.getCachedDao(PlantManufacturer.class);
				Dao<PlantModel, Integer> modelDao = dbHelper.getCachedDao(PlantModel.class);
        
		        List<PlantManufacturerVersion> vs = versionDao.queryForAll();
		        // delete all static makes and version from the db	        
		        manuDao.delete(manuDao.deleteBuilder().prepare());
		        versionDao.delete(vs);
		        
		        List<PlantManufacturer> ms = manuDao.queryForAll();
		        // delete all models before manufacturers are deleted
		        modelDao.delete(modelDao.deleteBuilder().prepare());
		        manuDao.delete(ms);

				List<PlantModel>modelList;
		        
		      
				for (PlantManufacturer manufacturer : update.getManufacturerList()) {
		        
			        // add the new XML data to the database
					manufacturer.version = update;
					// Each manufacturer is created before its models, so it is already stored when
					// they are linked to it.
					if (manuDao.create(manufacturer)!=1) {
						throw new SQLException("Creation failed for "+manufacturer.toString());
					}
					modelList = (List<PlantModel>) manufacturer.getPlantModelList();
					// A null or empty model list simply adds no models for that manufacturer.
					if (modelList!=null && modelList.size()>0) {
						for (PlantModel model : modelList) {
							model.setManufacturer(manufacturer);
							if (modelDao.create(model)!=1) {
								throw new SQLException("Creation failed for "+model.toString());
							}
						}
					}
				}
				
				// The version row is inserted only after every manufacturer and model has been
				// created.
				if (versionDao.create(update)!=1) {
					throw new SQLException("Creation failed for "+update.toString());
				}
				
				return true;
			}
		});
	}

}
