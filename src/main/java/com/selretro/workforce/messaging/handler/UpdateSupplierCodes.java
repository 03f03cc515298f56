/*
 * Merges an incoming supplier list into the stored suppliers and records the list's version
 * number, all in one transaction. The message carries the version int, then a byte count and that
 * many XML bytes. Stored suppliers missing from the list are first deleted or, if a REQ still
 * refers to them, kept with inUse false; the Head Office supplier is never touched by this step.
 * Each incoming supplier is then created or updated, and the version table is reset to one row
 * holding the received number.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.req.DefaultSupplier;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.req.staticcodes.SupplierCode;
import com.selretro.workforce.entities.req.staticcodes.SupplierCodeUpdateList;
import com.selretro.workforce.entities.req.staticcodes.SupplierCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class UpdateSupplierCodes implements MessageHandler {
	public static final String NAME = "UPDATE_SUPPLIERS";

	@Override
	public boolean onMessage(final Message message, final ServiceHelper serviceHelper, NotificationManager notificationManager) throws Exception {
		final DatabaseHelper databaseHelper = serviceHelper.getHelper();
		final int supplierVersion = message.readInt();
		final int byteLength = message.readInt();
		final byte[] bytes = new byte[byteLength];
		message.readBytes(bytes);

		final SupplierCodeUpdateList updateList = XMLMarshaller.loadFromXML(bytes, SupplierCodeUpdateList.class);

		// do it all in one transaction
		return TransactionManager.callInTransaction(databaseHelper.getConnectionSource(), new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				tidySuppliers(databaseHelper, updateList);
				for(SupplierCode code : updateList.getCodeList()) {
					code.createOrUpdate(databaseHelper);
				}

				setVersion(databaseHelper, supplierVersion);
				return true;
			}
		});
	}

	/**
	 * Example: stored A, B and Head Office with incoming A and C. A matches by SupplierCode.equals
	 * and stays. Head Office is skipped. B is deleted, or set inUse false if it is on a REQ. C is
	 * created afterwards by the caller's createOrUpdate loop.
	 */
	private void tidySuppliers(DatabaseHelper databaseHelper, SupplierCodeUpdateList updateList) throws SQLException {
		List<SupplierCode> existing = SupplierCode.findAll(databaseHelper);

		for (SupplierCode existingSupplier : existing) {
			if (existingSupplier.supplierName.equals(DefaultSupplier.getValue(DefaultSupplier.HEAD_OFFICE))) {
				// don't remove Head Office
				continue;
			}

			// is the supplier still in the incoming list
			for (SupplierCode code : updateList.getCodeList()) {
				if (existingSupplier.equals(code)) {
					// still in the incoming list so leave it alone
					existingSupplier = null;
					break;
				}
			}

			if (existingSupplier != null) {
				// not found in incoming list
				if (ReqDetails.supplierCodeFoundOnReq(databaseHelper, existingSupplier)) {
					// it's used on a REQ so keep it but mark as not in use
					existingSupplier.inUse = false;
					existingSupplier.update(databaseHelper);
				} else {
					// remove the supplier as it's not used on any REQ
					existingSupplier.delete(databaseHelper);
				}
			}
		}

	}


	private void setVersion(DatabaseHelper databaseHelper, int supplierVersion) throws SQLException {
		Dao<SupplierCodeVersion, Integer> dao = databaseHelper.getCachedDao(SupplierCodeVersion.class);
		dao.delete(dao.queryForAll());

		SupplierCodeVersion version = new SupplierCodeVersion();
		version.setNew();
		// The id is set after setNew, so the received number is what gets stored whatever setNew
		// assigns.
		version.id = supplierVersion;

		int numRows = dao.create(version);
		if (numRows != 1) {
			throw new SQLException("Creation failed for " + version.toString());
		}
	}
}
