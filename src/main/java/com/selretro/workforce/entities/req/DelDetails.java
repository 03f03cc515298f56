/*
 * Stores a delivery against a requisition in the ORMLite table del_details, and the same class
 * maps to and from XML. The static finders and create build rows tied to a ReqDetails. create
 * seeds one zero-quantity item per requisition item inside a transaction. recreateAll replaces all
 * deliveries of a requisition with a received list, matching items by line number and category.
 * populateMessage is the send step: it stamps sentDate, writes delivered quantities back to the
 * requisition items, serialises a DeliveryTransport into the message, and then sets the
 * requisition status from whether every item is complete.
 */
package com.selretro.workforce.entities.req;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.req.staticcodes.ReqStatusCode;
import com.selretro.workforce.entities.req.staticcodes.SupplierCode;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Mapped both as table del_details and as XML root delDetailsList. reqId and compId exist only in
 * XML, and selected exists only in memory.
 */
@DatabaseTable(tableName = "del_details")
@Root(name = "delDetailsList")
public class DelDetails {

    // --------------------------------------------------------
    // Static Variables
    // --------------------------------------------------------

    private static final String ID = "_id";

    /**
     * The field mappings and the query builders below share these column names, so a rename must
     * keep both in step.
     */
    private static final String DELIVERY_NOTE_ID = "delivery_note_id";
    private static final String DELIVERY_DATE   = "delivery_date";
    private static final String SENT_DATE       = "sent_date";

    private static final String REQ_DETAILS_ID = "req_details_id";

    // --------------------------------------------------------
    // Instance Variables
    // --------------------------------------------------------
    /**
     Database entity id.
     */
    @DatabaseField(generatedId = true, columnName = ID)
    public int id;

    /**
     Engineer app transport id (Not used)
     */
    @Element(name = "id")
    private int ignore;

    /**
     * Null until entered. getDeliveryNoteId replaces null with an empty string on the object,
     * which isSendable then counts as set.
     */
    @DatabaseField(canBeNull = true, columnName = DELIVERY_NOTE_ID)
    @Element(name = "delNoteId")
    public String deliveryNoteId;

    @DatabaseField(canBeNull = true, columnName = DELIVERY_DATE, dataType = DataType.DATE)
    @Element(name = "delDate")
    public Date deliveryDate;

    /**
     * Null until populateMessage stamps it; isSent and findUnsent both test for this null.
     */
    @DatabaseField(canBeNull = true, columnName = SENT_DATE, dataType = DataType.DATE)
    @Element(name = "sentDate")
    public Date sentDate;

    /**
     * Owning requisition. The column declares on delete cascade from req_details, and
     * canBeNull=false means reqDetails must be set before any insert.
     */
    @DatabaseField(canBeNull = false, columnName = REQ_DETAILS_ID, foreign = true, foreignAutoRefresh = true, columnDefinition = "integer references req_details(_id) on delete cascade")
    public ReqDetails reqDetails;

    /**
     reqId - Not persisted.
     */
    @Element(name = "reqId")
    private String reqId;

    /**
     compId - Not persisted.
     */
    @Element(name = "compId")
    private int compId;

    /**
     * Lazy ORMLite collection of item rows, also read from XML as inline elements. It is null on a
     * new object or on XML with no items, so callers use getDelItemsDetailsList.
     */
    @ForeignCollectionField(eager = false)
    @ElementList(inline = true, required = false)
    public Collection<DelItemDetails> delItemsList;

    /**
     Application only variable for UI handling of selection status.
     */
    public boolean selected = false;

    // --------------------------------------------------------
    // Static Methods
    // --------------------------------------------------------

    public static DelDetails findForId(DatabaseHelper dbHelper, Integer id) {
        // Loads a row by id, then refreshes the requisition and, through it, the supplier code and
        // job, so their fields are read from the database and not only their ids.
        DelDetails delDetails = null;

        try {
            // Fetch daos
            Dao<DelDetails, Integer> dao = dbHelper.getCachedDao(DelDetails.class);
            Dao<ReqDetails, Integer> reqDetailsDao = dbHelper.getCachedDao(ReqDetails.class);
            Dao<SupplierCode, Integer> supplierCodeDao = dbHelper.getCachedDao(SupplierCode.class);
            Dao<JobDetails, Integer> jobDao = dbHelper.getCachedDao(JobDetails.class);

            // Select from local database
            delDetails = dao.queryForId(id);

            // Refresh intra-object links by hand
            reqDetailsDao.refresh(delDetails.reqDetails);
            // These refreshes read supplierCode and jobDetails from the requisition loaded on the
            // line above, so that line must run first.
            supplierCodeDao.refresh(delDetails.reqDetails.supplierCode);
            jobDao.refresh(delDetails.reqDetails.jobDetails);
        } catch (SQLException e) {
            // SQL failures surface as unchecked RuntimeException here and in the other DAO
            // helpers; recreateAll declares SQLException instead.
            throw new RuntimeException(e);
        }

        return delDetails;

    }

    public static List<DelDetails> findForReq(DatabaseHelper dbHelper, ReqDetails reqDetails) {
        List<DelDetails> delDetails;

        try {
            Dao<DelDetails, Integer> dao = dbHelper.getCachedDao(DelDetails.class);
            QueryBuilder<DelDetails, Integer> qb = dao.queryBuilder();
            // Filters on the foreign-key column by the requisition's id; when nothing matches, the
            // query returns an empty list.
            qb.where().eq(REQ_DETAILS_ID, reqDetails.id);
            delDetails = qb.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return delDetails;
    }

    public static DelDetails create(final DatabaseHelper dbHelper, final ReqDetails reqDetails) {
        DelDetails delDetails = null;
        try {
            // Runs the parent insert and all item inserts in one transaction, so an exception on
            // any item rolls back the parent as well.
            delDetails = TransactionManager.callInTransaction(dbHelper.getConnectionSource(), new Callable<DelDetails>() {

                @Override
                public DelDetails call() throws Exception {
                    DelDetails delDetails;
                    // Create delivery details entity
                    Dao<DelDetails, Integer> delDetailsDao = dbHelper.getCachedDao(DelDetails.class);
                    Dao<DelItemDetails, Integer> delItemDetailsDao = dbHelper.getCachedDao(DelItemDetails.class);

                    delDetails = new DelDetails();
                    delDetails.reqDetails = reqDetails;

                    // The returned object carries the generated id that the item rows below use as
                    // their foreign key.
                    delDetails = delDetailsDao.createIfNotExists(delDetails);

                    // Create delivery item details entities
                    for (ReqItemDetails reqItemDetails: reqDetails.getReqItemDetailsList()) {
                        // Seeds one item per requisition item; for example, a requisition with
                        // three items yields three delivery items at quantity 0.00.
                        DelItemDetails delItem = new DelItemDetails();
                        delItem.delDetails = delDetails;
                        delItem.reqItemDetails = reqItemDetails;
                        // The quantity column is not nullable, so a value must be set before the
                        // insert.
                        delItem.quantity = new BigDecimal("0.00");
                        delItemDetailsDao.createIfNotExists(delItem);
                    }

                    return delDetails;
                }
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return delDetails;
    }

    /**
     * Replaces every delivery of the requisition with the given list. Items are tied to
     * requisition items through their XML-only lineNo and catId. No transaction is opened here, so
     * a caller that needs all-or-nothing must wrap the call.
     */
    public static void recreateAll(DatabaseHelper dbHelper, ReqDetails reqDetails, Collection<DelDetails> newDelDetailsList)
        throws SQLException {
        Dao<DelDetails, Integer> delDetailsDao = dbHelper.getCachedDao(DelDetails.class);
        Dao<DelItemDetails, Integer> delItemDetailsDao = dbHelper.getCachedDao(DelItemDetails.class);

        // Delete all existing del details for requisitions
        QueryBuilder<DelDetails, Integer> qb = delDetailsDao.queryBuilder();
        qb.where().eq(DelDetails.REQ_DETAILS_ID, reqDetails.id);
        // The item rows of the removed deliveries are covered by the on delete cascade declared on
        // del_item_details.
        delDetailsDao.delete(qb.query());

        // Recreate delivery details
        for (DelDetails newDelDetails: newDelDetailsList) {
            // The parent link has no XML mapping, so it is set here to satisfy the non-null
            // foreign key before the insert.
            newDelDetails.reqDetails = reqDetails;
            DelDetails existingNewDelDetails = delDetailsDao.createIfNotExists(newDelDetails);

            // Walks the items that came with the new object; with no items, the getter supplies an
            // empty list.
            for (DelItemDetails newDelItemDetails: existingNewDelDetails.getDelItemsDetailsList()) {
                newDelItemDetails.delDetails = existingNewDelDetails;
                newDelItemDetails.reqItemDetails = ReqItemDetails.findForReqLineNoAndCatId(dbHelper, reqDetails,
                    newDelItemDetails.lineNo, newDelItemDetails.catId);
                // Skip if matching req item not found
                if (newDelItemDetails.reqItemDetails == null) continue;
                // Only matched items are inserted; unmatched items are dropped without an error.
                delItemDetailsDao.createIfNotExists(newDelItemDetails);
            }
        }
    }

    /**
     * Returns the first delivery of the requisition whose sentDate is null, or null when none
     * exists. No ordering is set, so with several unsent deliveries the row order of the database
     * decides which one comes back.
     */
    public static DelDetails findUnsent(DatabaseHelper dbHelper, ReqDetails reqDetails) {
        Dao<DelDetails, Integer> delDetailsDao;
        try {
            delDetailsDao = dbHelper.getCachedDao(DelDetails.class);
            QueryBuilder<DelDetails, Integer> qb = delDetailsDao.queryBuilder();
            Where<DelDetails, Integer> where = qb.where();
            where.eq(REQ_DETAILS_ID, reqDetails.id);
            where.and();
            where.isNull(DelDetails.SENT_DATE);
            List<DelDetails> delDetailsList = where.query();
            return delDetailsList.size() > 0 ? delDetailsList.get(0) : null;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // --------------------------------------------------------
    // Constructors
    // --------------------------------------------------------

    /**
     Constructor.
     */
    public DelDetails() {
    }

    // --------------------------------------------------------
    // Accessors
    // --------------------------------------------------------

    public String getDeliveryNoteId() {
        // Stores the empty string on the field, so later reads of deliveryNoteId no longer see
        // null.
        if (deliveryNoteId == null) {
            deliveryNoteId = "";
        }

        return deliveryNoteId;
    }

    /**
     * Returns an empty string when no delivery date is set, instead of formatting null.
     */
    public String formatDeliveryDate(SimpleDateFormat dateFormat) {
        String formattedDeliveryDate = "";
        if (deliveryDate != null) {
            formattedDeliveryDate = dateFormat.format(deliveryDate);
        }
        return formattedDeliveryDate;
    }

    /**
     * Returns an empty string until the delivery has been sent and sentDate is stamped.
     */
    public String formatSentDate(SimpleDateFormat dateFormat) {
        String formattedSentDate = "";
        if (sentDate != null) {
            formattedSentDate = dateFormat.format(sentDate);
        }
        return formattedSentDate;
    }

    /**
     * Lazily creates an empty list so callers can iterate without null checks. The list is a plain
     * ArrayList, so adding to it inserts no rows.
     */
    public Collection<DelItemDetails> getDelItemsDetailsList() {
        if (delItemsList == null) {
            delItemsList = new ArrayList<DelItemDetails>();
        }
        return delItemsList;
    }

    // --------------------------------------------------------
    // Instance Methods
    // --------------------------------------------------------

    public boolean delete(DatabaseHelper dbHelper) {
        boolean deleted = false;
        try {
            Dao<DelDetails, Integer> dao = dbHelper.getCachedDao(DelDetails.class);
            // True only when exactly one row was removed; a row that is already gone gives false.
            deleted = dao.delete(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return deleted;
    }

    public boolean isSent() {
        return (sentDate != null);
    }

    /**
     * Needs a note id and a delivery date but does not look at the sent state; isSent covers that.
     */
    public boolean isSendable() {
        return (deliveryNoteId != null && deliveryDate != null);
    }

    /**
     Refresh/repopulate list of delivery item details.
     */
    public List<DelItemDetails> refreshDelItems(DatabaseHelper dbHelper) {
        try {
            List<DelItemDetails> refreshedDelItemsDetails = new ArrayList<>();

            Dao<DelDetails, Integer> dao = dbHelper.getCachedDao(DelDetails.class);
            Dao<ReqItemDetails, Integer> reqItemDetailsDao = dbHelper.getCachedDao(ReqItemDetails.class);

            // Re-reads this row from the database before its items are walked.
            dao.refresh(this);

            for (DelItemDetails delItemDetails: getDelItemsDetailsList()) {
                // The item's reqItemDetails link has no auto-refresh and holds only an id after
                // loading; this refresh fills in its other fields.
                reqItemDetailsDao.refresh(delItemDetails.reqItemDetails);
                refreshedDelItemsDetails.add(delItemDetails);
            }

            return refreshedDelItemsDetails;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean update(DatabaseHelper dbHelper) {
        boolean updated;
        try {
            Dao<DelDetails, Integer> dao = dbHelper.getCachedDao(DelDetails.class);
            // True only when exactly one row changed.
            updated = dao.update(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return updated;
    }

    /**
     * Order matters here. sentDate is stored first, then each requisition item's delivered
     * quantity, then the message body is written, and last the requisition status is set, which
     * depends on the item rows already saved. Nothing opens a transaction, so a failure partway
     * leaves the earlier updates in place.
     */
    public void populateMessage(DatabaseHelper dbHelper, Message message) throws Exception {
        // Refresh fields database mapping fields
        reqDetails.refresh(dbHelper);

        // After this, isSent is true and findUnsent no longer returns this delivery.
        sentDate = new Date();
        update(dbHelper);

        // Set message attachment
        DeliveryTransport deliveryTransport = new DeliveryTransport();
        deliveryTransport.companyNo = reqDetails.companyNo;
        deliveryTransport.reqId = reqDetails.reqId;
        deliveryTransport.deliveryNoteId = deliveryNoteId;
        deliveryTransport.deliveryDate = deliveryDate;
        deliveryTransport.sentDate = sentDate;
        // A new list, so the transport holds plain item records and not the entity rows.
        deliveryTransport.delItemsList = new ArrayList<DeliveryItemTransport>();

        // Update requisition item details with delivered quantity
        for (DelItemDetails delItemDetails: this.getDelItemsDetailsList()) {
            DeliveryItemTransport deliveryItem = new DeliveryItemTransport();

            // Both refreshes load full rows: the item's quantity and the requisition item's line,
            // category and id.
            delItemDetails.refresh(dbHelper);
            delItemDetails.reqItemDetails.refresh(dbHelper);

            deliveryItem.lineNo = delItemDetails.reqItemDetails.lineNo;
            deliveryItem.catId = delItemDetails.reqItemDetails.catId;
            deliveryItem.itemId = delItemDetails.reqItemDetails.id;
            // Records this delivery's quantity on the requisition item, which is saved below so
            // the completeness check reads it.
            delItemDetails.reqItemDetails.setDelivered(delItemDetails.quantity);
            deliveryItem.quantity = delItemDetails.quantity;

            delItemDetails.reqItemDetails.update(dbHelper);

            deliveryTransport.delItemsList.add(deliveryItem);
        }

        message.setType("CREATE_DELIVERY");

        // The payload is framed as its byte length written as an int, followed by the XML bytes;
        // for example, 512 bytes of XML write 512 and then those 512 bytes.
        byte[] outputBytes = XMLMarshaller.toXML(deliveryTransport);
        message.writeInt(outputBytes.length);
        message.writeBytes(outputBytes);

        // Update requisition status after delivery locally
        boolean complete = true;
        // Each item is re-read first so the quantities saved above count. A single incomplete item
        // makes the result false.
        for (ReqItemDetails reqItemDetails2: reqDetails.getReqItemDetailsList()) {
            reqItemDetails2.refresh(dbHelper);
            if (!reqItemDetails2.itemComplete()) {
                complete = false;
                break;
            }
        }

        // For example, two items with one complete give PART_DELIVERED and set dateDelivered,
        // while both complete give DELIVERY_CONFIRMED and set dateCompleted. An empty item list
        // leaves complete true.
        reqDetails.reqStatusCode = ReqStatusCode.find(dbHelper,
            complete ? ReqStatus.DELIVERY_CONFIRMED : ReqStatus.PART_DELIVERED);

        if (complete) {
            reqDetails.dateCompleted = new Date();
        } else {
            reqDetails.dateDelivered = new Date();
        }
        reqDetails.update(dbHelper);
    }
}
