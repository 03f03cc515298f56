/*
 * Applies an incremental update of product codes sent as a zipped XML file. onMessage reads a
 * fixed header and a length-prefixed byte block, unzips the first entry with uncompress and parses
 * it into an update list. In one transaction it applies each entry by its update type and then
 * replaces the stored version row with the sent major and minor ids. Rows not named in the list
 * are left as they are.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.req.staticcodes.ProductCode;
import com.selretro.workforce.entities.req.staticcodes.ProductCodeUpdateList;
import com.selretro.workforce.entities.req.staticcodes.ProductCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

public class UpdateProductCodes implements MessageHandler {

	/**
	 * Values of ProductCode.updateType, where INSERT and UPDATE are handled the same way.
	 */
	private static final int UPDATE = 2;
	private static final int DELETE = 1;
	private static final int INSERT = 0;
	public static final String NAME = "UpdateProductDB";

	@Override
	public boolean onMessage(final Message message, final ServiceHelper helper,
			NotificationManager notificationManager) throws Exception {

		final DatabaseHelper db = helper.getHelper();

		// header fields; only the version ids are used
		@SuppressWarnings("unused")
		String type = message.readUTF();
		final int majorId = message.readInt();
		final int minorId = message.readInt();
		@SuppressWarnings("unused")
		String changedDate = message.readUTF();
		@SuppressWarnings("unused")
		String filename = message.readUTF();
		@SuppressWarnings("unused")
		int zipped = message.readInt();

		// The message is read in order, so every header field must be read even when unused; the
		// length then sizes the buffer that readBytes fills.
		final int length = message.readInt();

		byte[] zip = new byte[length];

		message.readBytes(zip);

		byte[] xml = uncompress(zip);


		final ProductCodeUpdateList productUpdate = XMLMarshaller.loadFromXML(xml, ProductCodeUpdateList.class);

		return (TransactionManager.callInTransaction(db.getConnectionSource(),
				new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						for (int i=0; i < productUpdate.getCodeList().size(); i++)
						{
							ProductCode pc = productUpdate.getCodeList().get(i);
							// An update type other than 0, 1 or 2 matches no case, so that entry
							// is skipped.
							switch (pc.updateType)
							{
							case INSERT:
							case UPDATE:
								createOrUpdateProductCode(db,pc);
								break;
							case DELETE:
								deleteProductCode(db,pc);
								break;
							}
						}
						// The version is written only after every entry has been applied, and any
						// exception rolls back the whole transaction, entries included.
						setVersion(db, majorId, minorId);

						return true;
					}
				}));
	}

	/**
	 * Deletes every version row and inserts a single new one, so one version row remains after a
	 * successful call; a create count other than 1 throws.
	 */
	private void setVersion(DatabaseHelper helper, int majorId, int minorId) throws SQLException {

		Dao<ProductCodeVersion, Integer> prodCodeVersion = helper.getCachedDao(ProductCodeVersion.class);

		prodCodeVersion.delete(prodCodeVersion.queryForAll());
		ProductCodeVersion pcVersion = new ProductCodeVersion();
		pcVersion.setNew();
		pcVersion.majorId = majorId;
		pcVersion.minorId = minorId;
		pcVersion.updatedRequested = false;
		int recordCount = prodCodeVersion.create(pcVersion);
		if (recordCount != 1)
			throw new SQLException("Creation failed for " + pcVersion.toString());

	}

	private void createOrUpdateProductCode(DatabaseHelper helper, ProductCode pc) throws SQLException {
		pc.createOrUpdate(helper);
	}

	/**
	 * The stored code is matched by catId alone, and if none is stored the entry is ignored rather
	 * than raising an error.
	 */
	private void deleteProductCode(DatabaseHelper helper, ProductCode pc) throws SQLException {
		ProductCode found = ProductCode.findForCatId(helper, pc.catId);

		if (found == null)
			return;

		found.delete(helper);
	}

	/**
	 * Reads only the first zip entry into a buffer as large as the compressed input, copying
	 * chunks until read returns -1 at the end of the entry.
	 */
	private byte[] uncompress(byte[] compressedData) throws Exception {
		ByteArrayInputStream bis = null;
		ByteArrayOutputStream baos = null;
		try {
			bis = new ByteArrayInputStream(compressedData);
			baos = new ByteArrayOutputStream();

			ZipInputStream zis = new ZipInputStream(bis);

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
				bis.close();
			} catch (Exception e) {
			}

			try {
				baos.close();
			} catch (Exception e) {
			}
		}
	}
}
