/*
 * Replaces the schedule of rates for one short code from a message whose body is a
 * length-prefixed, ZIP-compressed XML document. onMessage reads the int length and that many
 * bytes, unzips them with uncompress and parses an NDRPriceList. Then, in one ORMLite transaction,
 * it finds or creates the ShortCode for the list's company number and code, removes that short
 * code's existing rates and inserts one SchedOfRate per price. Any exception rolls the transaction
 * back, leaving the earlier rates in place.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.staticcodes.SchedOfRate;
import com.selretro.workforce.entities.job.staticcodes.ShortCode;
import com.selretro.workforce.entities.xml.NDRPrice;
import com.selretro.workforce.entities.xml.NDRPriceList;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

// This message is for updating schedules of rates
public class UpdateNDRPriceList implements MessageHandler {

	public static final String NAME = "UPDATE_NDR_PRICE_LIST";

	@Override
	public boolean onMessage(final Message message, final ServiceHelper helper, NotificationManager notifMgr) throws Exception {
		final DatabaseHelper dbHelper = helper.getHelper();
		byte [] compressedData, xmlBytes;
				
		// we will get a byte array as the body.  Size in bytes is in the int32. And it's compressed!
		// so we must decompress it...
		compressedData = new byte[message.readInt()];
		message.readBytes(compressedData);
		xmlBytes = uncompress(compressedData);
		
		// reconstruct the object from the XML data
		final NDRPriceList update = XMLMarshaller.loadFromXML(xmlBytes, NDRPriceList.class);

		return TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<Boolean>() {
			
			@Override
			public Boolean call() throws Exception {

				Dao<ShortCode, Integer> scDao = dbHelper.getCachedDao(ShortCode.class);
				Dao<SchedOfRate, Integer> rateDao = dbHelper.getCachedDao(SchedOfRate.class);
				DeleteBuilder<SchedOfRate, Integer> deleter;
				QueryBuilder<ShortCode, Integer> queryBuilder;
				Where<ShortCode, Integer> where;
				List<ShortCode> results;
				ShortCode shortCode;

				// get or create a new ShortCode
				queryBuilder = scDao.queryBuilder();
				where = queryBuilder.where();
				where.eq("company_no", update.companyNo).and().eq("code", update.code);
				results = where.query();
				// The lookup matches on both company_no and code; if several rows match, only the
				// first is used.
				if (results.size()>0) {
					// ShortCode already exists. Get it; and delete all associated rates
					shortCode = results.get(0);
					// delete all the rates associated with it - then re-insert
					deleter = rateDao.deleteBuilder();
					// Deleting every rate of this short code first means prices left out of the
					// new list do not survive the update.
					deleter.where().eq("short_code_id", shortCode.id); 
					rateDao.delete(deleter.prepare());
				} else {
					// no such shortCode. need to create one
					ShortCode newCode = new ShortCode();
					newCode.companyNo = update.companyNo;
					newCode.code = update.code;
					shortCode = scDao.createIfNotExists(newCode);
				}
				
				// now create NDRPrice objects and insert them
				for (NDRPrice price : update.getCodeList()) {
					SchedOfRate rate = new SchedOfRate();
					rate.shortCode = shortCode; rate.code = price.code;
					// Null optional text fields become empty strings and null amounts become zero
					// before storing; desc1 is copied as it is.
					rate.desc1 = price.desc1; rate.desc2 = price.desc2 != null ? price.desc2 : "";
					rate.desc3 = price.desc3 != null ? price.desc3 : ""; rate.desc4 = price.desc4 != null ? price.desc4 : "";
					rate.aValue = price.value != null ? price.value : BigDecimal.ZERO;
					rate.markupValue = price.markedupValue != null ? price.markedupValue : BigDecimal.ZERO;
					rate.setFitTime(price.fitTime != null ? price.fitTime : BigDecimal.ZERO);
					rate.vanstockCode = price.vanstockCode!=null ? price.vanstockCode : "";
					rate.createOrUpdate(dbHelper, shortCode);
				}

				return true;
			}
		});
	}
	
	/**
	 * Returns the bytes of the first entry of a ZIP archive. The read buffer is only a chunk whose
	 * size equals the compressed length, so the loop repeats until read reports the end of the
	 * entry. For example, 2,000 compressed bytes that expand to 9,000 take at least five reads
	 * into the output stream.
	 */
	private byte[] uncompress(byte[] compressed) throws IOException {
		ByteArrayInputStream bais = null;
		ZipInputStream zis = null;
		ByteArrayOutputStream baos = null;
		byte[] buf = null, output = null;
		try {
			bais = new ByteArrayInputStream(compressed);
			baos = new ByteArrayOutputStream();
			zis = new ZipInputStream(bais);
			zis.getNextEntry();
			buf = new byte[compressed.length];
			int count;
			while((count=zis.read(buf))>0) {
				baos.write(buf, 0, count);
			}
			baos.flush();
			output = baos.toByteArray();
		} finally {
			try {bais.close();} catch(Exception e) {}
			try {baos.close();} catch(Exception e) {}
		}
		return output;
	}

}
