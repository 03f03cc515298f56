/*
 * Merges a new set of req status codes into the stored ones instead of replacing them. The message
 * carries a length-prefixed XML block, which is parsed with adapters for Boolean and Date fields.
 * In one transaction, tidyStatusCodes first handles local codes that are absent from the new list.
 * Then the single local version row is created or has its lastAmended refreshed, and each incoming
 * code is linked to that row and created or updated.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.req.BooleanAdapter;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.req.staticcodes.ReqStatusCode;
import com.selretro.workforce.entities.req.staticcodes.ReqStatusCodeVersion;
import com.selretro.workforce.entities.xml.DateAdapter;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.Callable;

import org.simpleframework.xml.transform.RegistryMatcher;

public class UpdateReqStatusCodes implements MessageHandler {

	private final String LOG_TAG = getClass().getSimpleName();

	public static final String NAME = "UPDATE_REQ_STATUS_CODES";

	@Override
	public boolean onMessage(final Message message,
			final ServiceHelper helper, NotificationManager notificationManager)
			throws Exception {

		final DatabaseHelper db = helper.getHelper();

		final int length = message.readInt();

		byte[] zip = new byte[length];

		message.readBytes(zip);

		// The matcher makes Simple XML convert Boolean and Date values through these adapters
		// instead of its default transforms.
		RegistryMatcher m = new RegistryMatcher();
		m.bind(Boolean.class, BooleanAdapter.class);
		m.bind(Date.class, DateAdapter.class);

		final ReqStatusCodeVersion statusVersion = XMLMarshaller.loadFromXML(zip,
				ReqStatusCodeVersion.class, m);

		return (TransactionManager.callInTransaction(db.getConnectionSource(),
				new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						tidyStatusCodes(db, statusVersion);

						Dao<ReqStatusCodeVersion, Integer> statusCodeVersionDao = db
								.getCachedDao(ReqStatusCodeVersion.class);
						Dao<ReqStatusCode, Integer> statusCodeDao = db
								.getCachedDao(ReqStatusCode.class);

						ReqStatusCodeVersion localCodeVersion = null;

						Collection<ReqStatusCodeVersion> localCodeVersions = statusCodeVersionDao
								.queryForAll();
						// With no local version, the incoming one is stored; otherwise the first
						// local row is kept and only its lastAmended changes, so its id is reused.
						if (localCodeVersions.size() == 0) {
							localCodeVersion = statusCodeVersionDao
									.createIfNotExists(statusVersion);
						} else {
							localCodeVersion = localCodeVersions.iterator()
									.next();
							localCodeVersion.lastAmended = statusVersion.lastAmended;
							int recordCount = statusCodeVersionDao.update(localCodeVersion);
							if (recordCount != 1)
								throw new SQLException("Update failed for "
										+ localCodeVersion.toString());
						}

						for (ReqStatusCode rc : statusVersion.getCodeList()) {
							// Codes point at the local version row rather than the parsed one,
							// because the parsed object is not saved when a local version already
							// exists.
							rc.version = localCodeVersion;
							rc.createOrUpdate(statusCodeDao);
						}

						return true;
					}
				}));

	}

	// Local codes missing from the new list are deleted, or marked unused when a req still refers to them.
	private void tidyStatusCodes(final DatabaseHelper helper,
			final ReqStatusCodeVersion newStatusVersion) throws SQLException {
		// Fixed codes are nulled and skipped, and the others are compared with the new list by
		// equals, so only unmatched ones reach the last step. Example: local code 40 is missing
		// from the new list; if reqStatusCodeFoundOnReq reports it on a req, it gets inUse false
		// and is updated, and otherwise it is deleted.
		for (ReqStatusCode rc : ReqStatusCode.findAll(helper)) {
			// these codes are always kept
			switch (rc.code) {
			case 0:
			case 10:
			case 20:
			case 25:
			case 30:
			case 60:
			case 90:
			case 95:
			case 100:
				rc = null;
				break;
			}

			if (rc == null)
				continue;

			boolean found = false;

			for (ReqStatusCode rc2 : newStatusVersion.getCodeList()) {
				if (rc.equals(rc2)) {
					found = true;
					break;
				}
			}

			if (found)
				rc = null;

			if (rc == null)
				continue;

			if (ReqDetails.reqStatusCodeFoundOnReq(helper, rc)) {
				rc.inUse = false;
				rc.update(helper);
			} else {
				rc.delete(helper);
			}
		}

	}
}
