/*
 * Persists message_tracker rows, each holding a message type, keyword, send time and a status that
 * the constants mark as sent or received. The static finder returns rows matching type, keyword
 * and status together, oldest send time first. create and delete insert or remove the instance
 * through the helper's DAO. The send time is kept as formatted text, and its fixed-width pattern
 * makes text order match time order.
 */
package com.selretro.workforce.entities.messaging;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "message_tracker")
public class MessageTracker implements Serializable {
	private static final String LOG_TAG = "MessageTracker";	

	private static final long serialVersionUID = 1L;
	
	public static final int STATUS_SENT=1;
	public static final int STATUS_RECEIVED=2;
	
	@DatabaseField(columnName = ID, generatedId=true) 
	public int id;
	
	@DatabaseField(columnName = MSG_TYPE, canBeNull=false) 
	public String msgType;
	
	@DatabaseField(columnName = KEYWORD, canBeNull=false) 
	public String keyword;
	
	@DatabaseField(columnName = SENT_DATE, canBeNull=false) 
	public String sentDate;
	
	@DatabaseField(columnName = STATUS, canBeNull=false) 
	public int status;
	
	/**
	 * Zero-padded 24-hour fields: for example, 9 am is written as 09 and sorts before 14.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static List<MessageTracker> findForMsgTypeKeywordAndStatus(DatabaseHelper dbh, String msgType, String keyword, int status) {
		try {
			Dao<MessageTracker, Integer> dao = dbh.getCachedDao(MessageTracker.class);
    		QueryBuilder<MessageTracker, Integer> queryBuilder = dao.queryBuilder();
    		queryBuilder.where().eq(MSG_TYPE, msgType).and().eq(KEYWORD, keyword).and().eq(STATUS, status);
    		// Ascending text order on sent_date is chronological only because every value comes
    		// from the same fixed-width pattern.
    		queryBuilder.orderBy(SENT_DATE, true);
    		List<MessageTracker> rawmttlist = queryBuilder.query();
    		List<MessageTracker> mttlist = new ArrayList<MessageTracker>();
    		for (MessageTracker mtt: rawmttlist) mttlist.add(mtt);
			return mttlist;
    	} catch (SQLException e) {
    		// SQL errors are rethrown unchecked, so callers need no try block.
    		throw new RuntimeException(e);
    	}
	}
	
	public void create(DatabaseHelper dbh) throws SQLException {
		Dao<MessageTracker, Integer> mtdao = dbh.getCachedDao(MessageTracker.class);
		// The id is generated on insert, and msgType, keyword and sentDate must be set first
		// because their columns are declared non-null.
		mtdao.create(this);
	}

	public void delete(DatabaseHelper dbh) throws SQLException {
		Dao<MessageTracker, Integer> mtdao = dbh.getCachedDao(MessageTracker.class);
		// Deletes by this instance's id, so it needs an id from create or from a query.
		mtdao.delete(this);
	}	

	//	SETTERS
	public void setSentDate(Timestamp sdate) {
		// The pattern has no fraction field, so the Timestamp's milliseconds and nanoseconds are
		// dropped.
		this.sentDate = sdf.format(sdate);
	}

	
	//	PRIVATE CONSTANTS
	private static final String ID = "_id";
	private static final String MSG_TYPE = "msg_type";
	private static final String KEYWORD = "keyword";
	private static final String SENT_DATE = "sent_date";
	private static final String STATUS = "status";
	
	
}
