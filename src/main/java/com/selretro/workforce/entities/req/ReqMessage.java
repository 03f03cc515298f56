/*
 * Stores text messages attached to a requisition in the req_message table, and the parent's
 * deletion cascades to them. The database keeps the id, the parent link and the receive time, none
 * of which go into XML. In the other direction, companyNo and reqId are XML-only and are never
 * stored. findForReq lists the messages for one parent, and create stamps the current time before
 * inserting.
 */
package com.selretro.workforce.entities.req;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;

@DatabaseTable(tableName = "req_message")
@Root(name = "ReqMessage")
public class ReqMessage {

    public static final String ID = "_id";
    private static final String REQ_DETAILS_ID = "req_details_id";
    private static final String FROM = "from";
    private static final String MESSAGE = "message";
    private static final String DATE_RECEIVED = "date_received";

    @DatabaseField(generatedId = true, columnName = ID)
    @Transient
    public Integer id;

    @DatabaseField(canBeNull = false, columnDefinition = "integer references req_details(_id) on delete cascade",
            columnName = REQ_DETAILS_ID, foreign = true, foreignAutoRefresh = true)
    @Transient
    public ReqDetails reqDetails;

    @DatabaseField(canBeNull = false, columnName = FROM)
    @Element
    public String from;

    @DatabaseField(canBeNull = false, columnName = MESSAGE)
    @Element
    public String message;

    @DatabaseField(canBeNull = true, columnName = DATE_RECEIVED, dataType = DataType.DATE)
    @Transient
    public Date dateReceievd;

    /**
     * companyNo and reqId have no database column, so messages loaded from the database have them
     * null.
     */
    @Element
    public Integer companyNo;


    @Element
    public String reqId;

    /**
     * Returns every message with this parent's id, or an empty list when none exist.
     */
    public static List<ReqMessage> findForReq(DatabaseHelper reqDatabase, ReqDetails reqDetails) {
        try {
            Where<ReqMessage, Integer> where = reqDatabase.getCachedDao(ReqMessage.class).queryBuilder().where();
                where.eq(REQ_DETAILS_ID, reqDetails.id);
            return where.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public ReqMessage create(DatabaseHelper reqReqDatabase) {
        try {
            Dao<ReqMessage, Integer> reqMessageDao = reqReqDatabase.getCachedDao(ReqMessage.class);
            // Overwrites any existing receive time with the moment of insertion.
            this.dateReceievd = new Date();
            return reqMessageDao.createIfNotExists(this);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
