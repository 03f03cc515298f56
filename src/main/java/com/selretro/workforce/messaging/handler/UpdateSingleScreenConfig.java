/*
 * Merges one screen configuration, sent as a byte count followed by that many XML bytes, into the
 * stored screen-config version instead of replacing the whole set. When a version row exists, the
 * incoming screen is matched by screen type against that version's screens. A match with inUse "Y"
 * overwrites the stored row under its id, and any other inUse value deletes it. An unmatched
 * screen is created only when in use. With no version row, a new version is created first and the
 * screen is attached to it.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;
import android.util.Log;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.screenconfig.staticcodes.ScreenConfig;
import com.selretro.workforce.entities.screenconfig.staticcodes.ScreenConfigVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

public class UpdateSingleScreenConfig implements MessageHandler {
	private final String TAG = this.getClass().getSimpleName();
	public static final String NAME = "UPDATE_SINGLE_SCREEN_CONFIG";
	/**
	 * Holds the screen parsed by the latest onMessage call; each call overwrites it before it is
	 * used.
	 */
	private ScreenConfig newScreen;

	@Override
	public boolean onMessage(Message message, ServiceHelper serviceHelper, NotificationManager notificationManager) throws Exception {
		DatabaseHelper databaseHelper = serviceHelper.getHelper();
		int byteLength = message.readInt();
		byte[] bytes = new byte[byteLength];
		message.readBytes(bytes);
		newScreen = XMLMarshaller.loadFromXML(bytes, ScreenConfig.class);

		Dao<ScreenConfigVersion, Integer> screenConfigVersionDao = databaseHelper.getCachedDao(ScreenConfigVersion.class);
		Dao<ScreenConfig, Integer> screenConfigDao = databaseHelper.getCachedDao(ScreenConfig.class);

		List<ScreenConfigVersion> versions = screenConfigVersionDao.queryForAll();
		if(versions.size() != 0) {
			// check screen exists
			ScreenConfigVersion existingVersion = versions.get(0);
			Collection<ScreenConfig> screens = existingVersion.getConfigList();

			// loop through each screen config and check the screen type
			boolean found = false;
			for(ScreenConfig screen : screens) {
				if(screen.screenType.equals(newScreen.screenType)) {
					found = true;
					// Copying the stored id makes the update or delete below act on the existing
					// row, since ORMLite updates and deletes by id.
					newScreen.version = existingVersion;
					newScreen.id = screen.id;
					if(newScreen.inUse.equals("Y")) {
						screenConfigDao.update(newScreen);
					} else {
						screenConfigDao.delete(newScreen);
						Log.i(TAG, "INFO: " + newScreen.screenType + " is no longer in use so removed from database.");
					}

					break;
				}
			}

			if(!found) {
				// new screen so set version and create if in use
				newScreen.version = existingVersion;
				if(newScreen.inUse.equals("Y")) {
					screenConfigDao.createOrUpdate(newScreen);
				} else {
					Log.i(TAG, "INFO: incoming screen " + newScreen.screenType + " is not in use so not saved to database.");
				}
			}
			// Returns false when the screen type was not among the stored screens, even if it was
			// then created; a match returns true.
			return found;
		} else {
			// create
			ScreenConfigVersion screenConfigVersion = new ScreenConfigVersion();
			screenConfigVersion.setNew();

			// createIfNotExists returns the stored instance, which becomes the foreign version of
			// the incoming screen.
			ScreenConfigVersion returnVersion = screenConfigVersionDao.createIfNotExists(screenConfigVersion);
			newScreen.version = returnVersion;

			if(newScreen.inUse.equals("Y")) {
				int numRows = screenConfigDao.create(newScreen);
				if (numRows != 1) {
					throw new SQLException("Creation failed for " + newScreen.toString());
				}
			} else {
				Log.i(TAG, "INFO: incoming screen " + newScreen.screenType + " is not in use so not saved to database.");
			}
		}

		return true;
	}
}
