/*
 * Applies an incremental update of SchedOfRate items grouped under short codes. onMessage reads a
 * length-prefixed block, runs it through unpack and parses the XML into an update list. In one
 * transaction it applies each item by its update type, deletes short codes left with no items, and
 * replaces the version row with one dated by the last item.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.App;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

public class UpdateShortCodes implements MessageHandler {

	public static final String NAME = "UPDATE_SHORT_CODE";

	/**
	 * Unzips only when the application reports isVixen(); otherwise the bytes are taken as plain
	 * XML. The cast requires the application context to be an App.
	 */
	protected byte[] unpack(ServiceHelper helper, byte[] packed) throws Exception {
		if (!(((App) (helper.getApplicationContext())).isVixen()))
			return packed;

		return uncompress(packed);
	}

	@Override
	public boolean onMessage(final Message message,
							 final ServiceHelper helper, NotificationManager notificationManager)
			throws Exception {

		final DatabaseHelper db = helper.getHelper();

		final int length = message.readInt();

		byte[] zip = new byte[length];

		message.readBytes(zip);

		final SORUpdateList sorUpdate = XMLMarshaller.loadFromXML(unpack(helper, zip), SORUpdateList.class);

		return (TransactionManager.callInTransaction(db.getConnectionSource(),
				new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						Date lastUpdated = null;
						for (int i = 0; i < sorUpdate.getCodeList().size(); i++) {
							SorItem si = sorUpdate.getCodeList().get(i);
							// lastUpdated ends as the last item's date, not the latest one. With
							// an empty list it stays null, and the version is stored with a null
							// lastAmended.
							lastUpdated = si.lastUpdated;
							// Types 0 and 1 create or update and type 2 deletes; any other value
							// is skipped, though its lastUpdated has already been recorded.
							switch (si.updateType) {
								case 0:
								case 1:
									createOrUpdateSor(db, si);
									break;
								case 2:
									deleteSor(db, si);
							}
						}
						// Runs after all items are applied, so a short code emptied by deletes in
						// this same message is removed too.
						tidyShortCodes(db);

						setVersion(db, lastUpdated);

						return true;
					}
				}));
	}

	private void setVersion(DatabaseHelper helper, Date lastUpdated) throws SQLException {
		Dao<ShortCodeVersion, Integer> shortCodeVersionDao = helper.getCachedDao(ShortCodeVersion.class);
		shortCodeVersionDao.delete(shortCodeVersionDao.queryForAll());
		ShortCodeVersion shortCodeVersion = new ShortCodeVersion();
		shortCodeVersion.setNew();
		shortCodeVersion.lastAmended = lastUpdated;
		int recordCount = shortCodeVersionDao.create(shortCodeVersion);
		if (recordCount != 1)
			throw new SQLException("Creation failed for " + shortCodeVersion.toString());
	}

	private void tidyShortCodes(DatabaseHelper helper) throws SQLException {

		for (ShortCode sc : ShortCode.findAll(helper)) {
			if (sc.getSORList().isEmpty())
				sc.delete(helper);
		}
	}

	private void createOrUpdateSor(DatabaseHelper helper, SorItem si) throws SQLException {
		// Items missing a shortCode or sor are ignored, and the short code is created if it is
		// absent before the sor is attached to it.
		if (si.shortCode == null || si.sor == null)
			return;

		ShortCode sc = si.shortCode.createIfNotExists(helper);
		si.sor.createOrUpdate(helper, sc);
	}

	private void deleteSor(DatabaseHelper helper, SorItem si) throws SQLException {
		if (si.shortCode == null || si.sor == null)
			return;

		// Each lookup returns quietly on null, so deleting an item that is not stored does
		// nothing.
		ShortCode sc = ShortCode.find(helper, si.shortCode);
		if (sc == null)
			return;

		SchedOfRate sor = SchedOfRate.find(helper, sc, si.sor);
		if (sor == null)
			return;

		sor.delete(helper);
	}

	/**
	 * Reads only the first zip entry into a buffer sized to the compressed input, copying until
	 * read returns -1; only the zip stream is closed.
	 */
	protected byte[] uncompress(byte[] compressedData) throws IOException {
		ZipInputStream zis = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(compressedData);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			zis = new ZipInputStream(bis);

			zis.getNextEntry();

			byte[] buffer = new byte[compressedData.length];
			int offset = 0;
			while ((offset = zis.read(buffer)) > 0) {
				baos.write(buffer, 0, offset);
			}
			baos.flush();

			return baos.toByteArray();
		} finally {
			try {
				zis.close();
			} catch (Exception e) {
			}
		}
	}
}
