/*
 * Maps a requisition to both an ORMLite table and a Simple XML element, so one object is stored
 * locally and exchanged as XML messages. Static finders query the table and then refresh the
 * linked status and supplier rows, which ORMLite loads holding only their ids. The id generators
 * read the highest stored value, add one and format the result. populateMessage fills the XML-only
 * fields from the linked job, supplier and status before serializing. translate does the reverse
 * after XML is read, building unsaved link objects from those fields. The status predicates read
 * the linked status code, so that row must be loaded first.
 */
package com.selretro.workforce.entities.req;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.req.staticcodes.ReqStatusCode;
import com.selretro.workforce.entities.req.staticcodes.SupplierCode;
import com.selretro.workforce.entities.xml.DateAdapter;
import com.selretro.workforce.entities.xml.EmptyStringConvertor;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;
import org.simpleframework.xml.convert.Convert;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;

/**
 * Unknown XML elements are ignored (strict = false), so incoming documents may carry extra fields
 * without failing to parse.
 */
@DatabaseTable(tableName = ReqDetails.REQ_DETAILS_TABLE)
@Root(name = "ReqDetails", strict = false)
public class ReqDetails {

    public static final String ID = "_id";
    public static final String REQ_DETAILS_TABLE = "req_details";
    private static final String JOB_DETAILS_ID = "job_details_id";
    private static final String SUPPLIER_CODE_ID = "supplier_code_id";
    private static final String REQ_STATUS_CODE_ID = "req_status_code_id";

    private static final String REQ_ID = "req_id";
    private static final String COMPANY_NO = "company_no";
    private static final String TEMP_ID = "temp_id";
    private static final String ENG_CODE = "eng_code";
    private static final String DATE_REQUIRED = "date_required";
    private static final String DATE_AVAILABLE = "date_available";
    private static final String DATE_RAISED = "date_raised";
    private static final String DATE_ORDERED = "date_ordered";
    private static final String DELIVERY_ADDRESS1 = "delivery_address1";
    private static final String DELIVERY_ADDRESS2 = "delivery_address2";
    private static final String DELIVERY_ADDRESS3 = "delivery_address3";
    private static final String DELIVERY_ADDRESS4 = "delivery_address4";
    private static final String DELIVERY_POSTCODE = "delivery_postcode";
    private static final String DELIVERY_INSTRUCTIONS = "delivery_instructions";
    private static final String SPECIAL_INSTRUCTIONS = "special_instructions";
    private static final String NOTES = "notes";
    private static final String DATE_SUBMITTED = "date_submitted";
    private static final String PURCHASER = "purchaser";
    private static final String ALT_CONTACT = "alt_contact";
    private static final String ALT_PHONE_NO = "alt_phone_no";
    private static final String ORDER_NUMBER = "order_number";
    private static final String ALT_ORDER_NUMBER = "alt_order_number";
    private static final String DATE_DELIVERED = "dateDelivered";
    private static final String DATE_COMPLETED = "dateCompleted";

    /**
     * Database-generated key. It is kept out of XML because ids are local to each store;
     * createOrUpdate copies it from the stored row before updating.
     */
    @DatabaseField(columnName = ID, generatedId = true)
    @Transient
    public int id;

    /**
     * This column and reqId share uniqueIndexName, which forms one composite unique index, so a
     * company can hold each reqId only once.
     */
    @DatabaseField(columnName = COMPANY_NO, canBeNull = false, uniqueIndexName="idx_req_details_1")
    @Element(name="companyId")
    public int companyNo;

    @DatabaseField(columnName = TEMP_ID, canBeNull = false)
    @Element
    public String tempId;

    @DatabaseField(columnName = REQ_ID, canBeNull = false, uniqueIndexName="idx_req_details_1")
    @Element
    public String reqId;

    @DatabaseField(columnName = ENG_CODE, canBeNull = false)
    @Element(name="engId")
    public String engCode;

    @DatabaseField(columnName = DATE_REQUIRED, canBeNull = false, dataType = DataType.DATE)
    @Element
    public Date dateRequired;

    @DatabaseField(columnName = DATE_AVAILABLE, canBeNull = true, dataType = DataType.DATE)
    @Element(required = false)
    public Date dateAvailable;

    @DatabaseField(columnName = DATE_RAISED, canBeNull = true, dataType = DataType.DATE)
    @Element(required = false)
    public Date dateRaised;

    @DatabaseField(columnName = DATE_ORDERED, canBeNull = true, dataType = DataType.DATE)
    @Element(required = false)
    public Date dateOrdered;

    /**
     * The delivery address columns reject null even though XML may omit them. createNew fills all
     * five from the job's address.
     */
    @DatabaseField(columnName = DELIVERY_ADDRESS1, canBeNull = false)
    @Element(required = false)
    @Convert(EmptyStringConvertor.class)
    public String deliveryAddress1;

    @DatabaseField(columnName = DELIVERY_ADDRESS2, canBeNull = false)
    @Element(required = false)
    @Convert(EmptyStringConvertor.class)
    public String deliveryAddress2;

    @DatabaseField(columnName = DELIVERY_ADDRESS3, canBeNull = false)
    @Element(required = false)
    @Convert(EmptyStringConvertor.class)
    public String deliveryAddress3;

    @DatabaseField(columnName = DELIVERY_ADDRESS4, canBeNull = false)
    @Element(required = false)
    @Convert(EmptyStringConvertor.class)
    public String deliveryAddress4;

    @DatabaseField(columnName = DELIVERY_POSTCODE, canBeNull = false)
    @Element(required = false)
    @Convert(EmptyStringConvertor.class)
    public String deliveryPostcode;

    @DatabaseField(columnName = DELIVERY_INSTRUCTIONS)
    @Element(required = false)
    public String deliveryInstructions;

    @DatabaseField(columnName = SPECIAL_INSTRUCTIONS)
    @Element(required = false)
    public String specialInstructions;

    @DatabaseField(columnName = NOTES)
    @Element(required = false)
    public String notes;

    @DatabaseField(columnName = DATE_SUBMITTED, dataType = DataType.DATE, canBeNull = true)
    @Element
    public Date dateSubmitted;

    @DatabaseField(columnName = PURCHASER, canBeNull = true)
    @Element(required = false)
    public String purchaser;

    @DatabaseField(columnName = ALT_CONTACT, canBeNull = true)
    @Element(name = "alternateContact", required = false)
    public String altContact;

    @DatabaseField(columnName = ALT_PHONE_NO, canBeNull = true)
    @Element(name = "alternatePhone", required = false)
    public String altPhoneNo;

    /**
     * The XML names are crossed: this field travels as vixenOrderNumber, while altOrderNumber
     * travels as orderNumber.
     */
    @DatabaseField(columnName = ORDER_NUMBER, canBeNull = true)
    @Element(name = "vixenOrderNumber", required = false)
    public String orderNumber;

    @DatabaseField(columnName = ALT_ORDER_NUMBER, canBeNull = true)
    @Element(name="orderNumber", required = false)
    public String altOrderNumber;

    @DatabaseField(columnName = DATE_DELIVERED, canBeNull = true, dataType = DataType.DATE)
    @Element(required = false)
    public Date dateDelivered;

    @DatabaseField(columnName = DATE_COMPLETED, canBeNull = true, dataType = DataType.DATE)
    @Element(required = false)
    public Date dateCompleted;

    /**
     * The item and delivery collections are lazy, so ORMLite queries the child rows each time they
     * are iterated. A fresh object has null here until getReqItemDetailsList or getDelDetailsList
     * replaces it.
     */
    @ForeignCollectionField(eager = false)
    @ElementList(inline = true, required = false)
    private Collection<ReqItemDetails> reqItemDetailsList;

    @ForeignCollectionField(eager = false)
    @ElementList(inline = true, required = false)
    private Collection<DelDetails> delDetailsList;

    /**
     * This is a foreign field without auto-refresh, so after a query it holds only the id until a
     * DAO refresh loads code and other columns.
     */
    @DatabaseField(columnName = SUPPLIER_CODE_ID, foreign = true, canBeNull = false)
    @Transient
    public SupplierCode supplierCode;

    /**
     * Auto-refreshed when the row is read. The column definition makes the database delete
     * requisitions along with their job.
     */
    @DatabaseField(foreignAutoRefresh = true,
            canBeNull = false,
            columnDefinition = "integer references job_details(_id) on delete cascade",
            columnName = "job_details_id",
            foreign = true)
    @Transient
    public JobDetails jobDetails;

    @DatabaseField(columnName = REQ_STATUS_CODE_ID, foreign = true, canBeNull = false)
    @Transient
    public ReqStatusCode reqStatusCode;

    /**
     * The fields from here down to itemCount have no database column; they exist only in XML.
     * populateMessage sets them and translate reads them.
     */
    @Element(name="jobId")
    private String jobNo;

    @Element
    public String jobType;

    @Element
    private Integer supplierId;

    @Element
    private Integer branchId;

    @Element
    private Status status;

    @Element(name="itemcount")
    private Integer itemCount;

    /**
     * Held only in memory; it is neither stored nor serialized.
     */
    @Transient
    public boolean selected = false;

    /**
     * A no-argument constructor is needed because ORMLite and Simple XML build instances by
     * reflection.
     */
    public ReqDetails() {
    }

    /**
     * Returns the row with its status and supplier loaded. If no row has that id, queryForId
     * returns null and the refresh calls then fail.
     */
    public static ReqDetails findForId(DatabaseHelper helper, Integer id) {
        try {
            Dao<ReqDetails, Integer> reqDAO = helper.getCachedDao(ReqDetails.class);
            Dao<ReqStatusCode, Integer> rscDAO = helper.getCachedDao(ReqStatusCode.class);
            Dao<SupplierCode, Integer> scDAO = helper.getCachedDao(SupplierCode.class);
            ReqDetails req = reqDAO.queryForId(id);
            // Without these refreshes the status predicates would see only the foreign id, and
            // code would not be loaded.
            rscDAO.refresh(req.reqStatusCode);
            scDAO.refresh(req.supplierCode);
            return req;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Either filter may be null. With both non-null they are ANDed; with both null no where clause
     * is added, so every requisition is returned.
     */
    public static List<ReqDetails> findForStatusAndJob(DatabaseHelper helper,
                                                       ReqStatusCode reqStatus, JobDetails jobDetails) {
        try {
            Dao<ReqDetails, Integer> reqDAO = helper.getCachedDao(ReqDetails.class);
            Dao<JobDetails, Integer> jobDetailsDAO = helper.getCachedDao(JobDetails.class);
            Dao<ReqStatusCode, Integer> rscDAO = helper.getCachedDao(ReqStatusCode.class);
            Dao<SupplierCode, Integer> scDAO = helper.getCachedDao(SupplierCode.class);
            QueryBuilder<ReqDetails, Integer> builder = reqDAO.queryBuilder();
            if(reqStatus != null) {
                Where<ReqDetails, Integer> where = builder.where();
                where.eq(REQ_STATUS_CODE_ID, reqStatus.id);
                if(jobDetails != null) {
                    where.and();
                    where.eq(JOB_DETAILS_ID, jobDetails.id);
                }
            }
            else if(jobDetails != null) {
                builder.where().eq(JOB_DETAILS_ID, jobDetails.id);
            }
            List<ReqDetails> results = builder.query();
            // jobDetails is auto-refreshed already, but status and supplier need explicit
            // refreshes on every result so the list can drive the status checks.
            for(ReqDetails details : results) {
                jobDetailsDAO.refresh(details.jobDetails);
                rscDAO.refresh(details.reqStatusCode);
                scDAO.refresh(details.supplierCode);
            }
            return results;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike findForStatusAndJob, this does not refresh status or supplier, so those links hold
     * only ids.
     */
    public static List<ReqDetails> findForJob(DatabaseHelper helper, JobDetails jobDetails) {
        try {
            Dao<ReqDetails, Integer> reqDAO = helper.getCachedDao(ReqDetails.class);
            Where<ReqDetails, Integer> where = reqDAO.queryBuilder().where();
            where.eq(JOB_DETAILS_ID, jobDetails.id);
            return where.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The composite unique index allows at most one match, so the first result is the only one;
     * null means not found.
     */
    public static ReqDetails findForCompanyAndReqId(DatabaseHelper helper, Integer companyId, String reqId) {
        try {
            Dao<ReqDetails, Integer> reqDAO = helper.getCachedDao(ReqDetails.class);
            QueryBuilder<ReqDetails, Integer> builder = reqDAO.queryBuilder();
            builder.where().eq(COMPANY_NO, companyId)
                    .and().eq(REQ_ID, reqId);
            List<ReqDetails> results = builder.query();

            if (results.size() > 0) {
                return results.get(0);
            }

            return null;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean deleteForCompanyAndReqId(DatabaseHelper helper, Integer companyId, String reqId) {
        try {
            Dao<ReqDetails, Integer> reqDAO = helper.getCachedDao(ReqDetails.class);
            DeleteBuilder<ReqDetails, Integer> builder = reqDAO.deleteBuilder();
            builder.where().eq(COMPANY_NO, companyId)
                    .and().eq(REQ_ID, reqId);
            // True only when exactly one row was removed; no match returns false.
            return reqDAO.delete(builder.prepare()) == 1;

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds and inserts a requisition in CREATED status for the job. It is addressed to the job's
     * site and due today, and uses the company's head-office default supplier. It returns null
     * without inserting when no default supplier exists.
     */
    public static ReqDetails createNew(DatabaseHelper helper, JobDetails jobDetails) {
        try {
            Dao<ReqDetails, Integer> reqDAO = helper.getCachedDao(ReqDetails.class);

            ReqDetails details = new ReqDetails();
            // reqId and tempId start equal; removeByTempId relies on this to find the row by
            // tempId.
            details.reqId = getNextTempId(reqDAO);
            details.tempId = details.reqId;
            details.companyNo = jobDetails.companyNo;
            details.jobDetails = jobDetails;
            details.engCode = jobDetails.engCode;
            details.dateRequired = new Date();
            details.deliveryAddress1 = jobDetails.address1;
            details.deliveryAddress2 = jobDetails.address2;
            details.deliveryAddress3 = jobDetails.address3;
            details.deliveryAddress4 = jobDetails.address4;
            details.deliveryPostcode = jobDetails.postcode;
            details.reqStatusCode = ReqStatusCode.find(helper, ReqStatus.CREATED);
            details.supplierCode = SupplierCode.findDefault(helper, jobDetails.companyNo,
                    DefaultSupplier.HEAD_OFFICE);
            if (details.supplierCode == null) {
                return null;
            }
            // createIfNotExists returns the stored object, which carries the generated id.
            return reqDAO.createIfNotExists(details);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Produces the next temporary id in the form ___ plus three digits. With no such ids stored it
     * returns ___000.
     */
    private static String getNextTempId(Dao<ReqDetails, Integer> dao) {
        try {
            GenericRawResults<String[]> rawResults =
                    dao.queryRaw("SELECT r.req_id FROM req_details r WHERE r.req_id LIKE '___%' ORDER BY r.req_id DESC");
            List<String[]> results = rawResults.getResults();

            // The results are fully copied into the list above, so the cursor can be closed before
            // parsing.
            rawResults.close();

            String tempId = "___000";
            if (results.size() > 0) {
                for (int i = 0; i < results.size(); i++) {
                    String lastTempId = results.get(i)[0];

                    // This skips rows matched only by the wildcard. The first genuine ___ id in
                    // descending order is taken as the highest.
                    if (!lastTempId.startsWith("___")) {
                        continue;
                    }
                    // Example: ___007 gives parseInt of 007 plus one, which is 8, and that formats
                    // as ___008.
                    int lastTempNo = Integer.parseInt(lastTempId.substring(3)) + 1;
                    tempId = String.format("___%03d", lastTempNo);
                    break;
                }
            }
            return tempId;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True when any requisition references a supplier code with the same company and account
     * number. Matching is on those values, not on the id of the supplier passed in. SQLException
     * propagates instead of being wrapped.
     */
    public static boolean supplierCodeFoundOnReq(DatabaseHelper helper, SupplierCode supplierCode)
            throws SQLException {

        Dao<ReqDetails, Integer> reqDAO = helper.getCachedDao(ReqDetails.class);

        // Values go in as bound parameters, so the integer companyNo is passed as its string form.
        GenericRawResults<String[]> rawResults =
                reqDAO.queryRaw("SELECT sc._id FROM supplier_code sc JOIN req_details r on r.supplier_code_id = sc._id" +
                        " where sc.company_no = ? and sc.account_no = ?",
                        supplierCode.companyNo.toString(), supplierCode.accountNo);
        List<String[]> results = rawResults.getResults();

        rawResults.close();

        return results.size() > 0;
    }

    /**
     * True when any requisition references a status code whose code equals the given status's
     * code.
     */
    public static boolean reqStatusCodeFoundOnReq(DatabaseHelper helper, ReqStatusCode reqStatus)
            throws SQLException {

        Dao<ReqDetails, Integer> reqDAO = helper.getCachedDao(ReqDetails.class);

        GenericRawResults<String[]> rawResults =
                reqDAO.queryRaw("SELECT rsc._id FROM req_status_code rsc JOIN req_details r on r.req_status_code_id = rsc._id" +
                        " where rsc.code = ?",
                        reqStatus.code.toString());
        List<String[]> results = rawResults.getResults();

        rawResults.close();

        return results.size() > 0;
    }

    /**
     * Produces the next request id in the form FFF plus six digits, from the highest stored FFF
     * id. Example: FFF000041 becomes 42 and formats as FFF000042. With none stored it returns
     * FFF000001.
     */
    public static String getNextReqId(DatabaseHelper helper) {
        try {
            Dao<ReqDetails, Integer> dao = helper.getCachedDao(ReqDetails.class);
            GenericRawResults<String[]> rawResults =
                    dao.queryRaw("SELECT r.req_id FROM req_details r WHERE r.req_id LIKE 'FFF%' ORDER BY r.req_id DESC");
            List<String[]> results = rawResults.getResults();

            rawResults.close();

            String reqId = "FFF000001";
            int lastTempNo = 0;
            if (results.size() > 0) {
                String lastTempReqId = results.get(0)[0];
                lastTempNo = Integer.parseInt(lastTempReqId.substring(3)) + 1;
                reqId = String.format("FFF%06d", lastTempNo);
            }
            return reqId;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the highest non-null order number, adds one and zero-pads it to six digits. Example:
     * 000123 becomes 000124. With none stored it returns 000001. The order is by column text, and
     * parseInt requires the value to be purely numeric.
     */
    public static String getNextOrderNo(DatabaseHelper helper) {
        try {
            Dao<ReqDetails, Integer> dao = helper.getCachedDao(ReqDetails.class);
            GenericRawResults<String[]> rawResults =
                    dao.queryRaw("SELECT r.order_number FROM req_details r where r.order_number is not null ORDER BY r.order_number DESC");
            List<String[]> results = rawResults.getResults();

            rawResults.close();

            String orderNo = "000001";
            int lastOrderNumber = 0;
            if (results.size() > 0) {
                String lastOrderNo = results.get(0)[0];
                lastOrderNumber = Integer.parseInt(lastOrderNo) + 1;
                orderNo = String.format("%06d", lastOrderNumber);
            }
            return orderNo;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * If the collection is null, it is replaced with a plain in-memory list, so callers never
     * receive null.
     */
    public Collection<ReqItemDetails> getReqItemDetailsList() {
        if (reqItemDetailsList == null) {
            reqItemDetailsList = new ArrayList<ReqItemDetails>();
        }
        return reqItemDetailsList;
    }

    public Collection<DelDetails> getDelDetailsList() {
        if (delDetailsList == null) {
            delDetailsList = new ArrayList<DelDetails>();
        }
        return delDetailsList;
    }

    /**
     * Gives display text when no order number is set; the field itself stays null.
     */
    public String getOrderNo() {
        return orderNumber == null ? "Not Set" : orderNumber;
    }

    /**
     * Iterating the lazy collection reads the child rows. Each item is then refreshed and copied
     * into a detached list, so the caller can use it without holding the collection open.
     */
    public List<ReqItemDetails> refreshItems(DatabaseHelper helper) {
        try {
            List<ReqItemDetails> itemDetailsList = new ArrayList<ReqItemDetails>();
            Dao<ReqItemDetails, Integer> dao = helper.getCachedDao(ReqItemDetails.class);
            for (ReqItemDetails itemDetails : getReqItemDetailsList()) {
                dao.refresh(itemDetails);
                itemDetailsList.add(itemDetails);
            }
            return itemDetailsList;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deliveries may be added from ORDERED up to but not including DELIVERY_CONFIRMED. Unlike
     * viewableDeliveries, which includes it, confirmed requisitions are read-only. The
     * reqStatusCode code must be loaded.
     */
    public boolean allowDeliveries() {
        return (this.reqStatusCode.code >= ReqStatus.getValue(ReqStatus.ORDERED) &&
                this.reqStatusCode.code < ReqStatus.getValue(ReqStatus.DELIVERY_CONFIRMED));
    }

    public boolean viewableDeliveries() {
        return (this.reqStatusCode.code >= ReqStatus.getValue(ReqStatus.ORDERED) &&
                this.reqStatusCode.code <= ReqStatus.getValue(ReqStatus.DELIVERY_CONFIRMED));
    }

    public boolean isEntering() {
        switch (ReqStatus.getValue(this.reqStatusCode.code)) {
            case CREATED:
                return true;
            default:
                return false;
        }
    }

    public boolean isRecieved() {
        switch (ReqStatus.getValue(this.reqStatusCode.code)) {
            case RECEIVED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Reloads this object's columns from its row by id; true when exactly one row was read.
     */
    public boolean refresh(DatabaseHelper helper) {
        try {
            Dao<ReqDetails, Integer> dao = helper.getCachedDao(ReqDetails.class);
            return dao.refresh(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes by id; true when exactly one row was deleted.
     */
    public boolean delete(DatabaseHelper helper) {
        try {
            Dao<ReqDetails, Integer> dao = helper.getCachedDao(ReqDetails.class);
            return dao.delete(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes every column to the row with this id; true when exactly one row was updated.
     */
    public boolean update(DatabaseHelper helper) {
        try {
            Dao<ReqDetails, Integer> dao = helper.getCachedDao(ReqDetails.class);
            return dao.update(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * First reloads this row so the item collection reflects the database, then refreshes each
     * item and returns the first whose catId matches. It returns null when no item matches.
     */
    public ReqItemDetails catIdExists(DatabaseHelper helper, String catId) {
        try {
            Dao<ReqDetails, Integer> dao = helper.getCachedDao(ReqDetails.class);
            Dao<ReqItemDetails, Integer> dao2 = helper.getCachedDao(ReqItemDetails.class);
            dao.refresh(this);
            for (ReqItemDetails itemDetails : getReqItemDetailsList()) {
                dao2.refresh(itemDetails);
                if (itemDetails.catId.equals(catId)) {
                    return itemDetails;
                }
            }
            return null;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Complete means the status is exactly DELIVERY_CONFIRMED.
     */
    public boolean isComplete() {
        return (ReqStatus.getValue(this.reqStatusCode.code) == ReqStatus.DELIVERY_CONFIRMED);
    }

    /**
     * Deletes the row whose req_id equals this tempId within the same job. It needs jobDetails to
     * be set and returns true only for a single deletion.
     */
    public boolean removeByTempId(DatabaseHelper helper) {
        try {
            Dao<ReqDetails, Integer> dao = helper.getCachedDao(ReqDetails.class);
            DeleteBuilder<ReqDetails, Integer> builder = dao.deleteBuilder();
            builder.where().eq(REQ_ID, this.tempId)
                    .and().eq(JOB_DETAILS_ID, this.jobDetails.id);
            return dao.delete(builder.prepare()) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up the stored row sharing this object's company and reqId. It returns null when absent
     * and does not change this object.
     */
    public ReqDetails findForCompanyAndReq(DatabaseHelper helper) throws SQLException {
        Dao<ReqDetails, Integer> reqDAO = helper.getCachedDao(ReqDetails.class);
        Where<ReqDetails, Integer> where = reqDAO.queryBuilder().where();
        where.eq(COMPANY_NO, this.companyNo);
        where.and();
        where.eq(REQ_ID, this.reqId);

        List<ReqDetails> list = where.query();
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Upserts on the company and reqId key. A new key is inserted as is. An existing key is
     * overwritten with this object's values, and the stored object is not returned; this is.
     */
    public ReqDetails createOrUpdate(DatabaseHelper helper) throws SQLException {
        Dao<ReqDetails, Integer> reqDAO = helper.getCachedDao(ReqDetails.class);
        Where<ReqDetails, Integer> where = reqDAO.queryBuilder().where();
        where.eq(COMPANY_NO, this.companyNo);
        where.and();
        where.eq(REQ_ID, this.reqId);

        List<ReqDetails> list = where.query();
        if (list.size() == 0) {
            return reqDAO.createIfNotExists(this);
        }
        else {
            ReqDetails orig = list.get(0);
            //Preserve ID from original requisition for 'reqDAO.update()' to work correctly
            this.id = orig.id; 
            // The delivery and completion dates are taken from the stored row, so local values
            // survive an update built from incoming data.
            this.dateDelivered = orig.dateDelivered; 
            this.dateCompleted = orig.dateCompleted; 
            reqDAO.update(this);
            return this;
        }
    }

    /**
     * Call after reading XML. It builds new, unsaved job, supplier and status objects holding only
     * the values the message carried, which the caller must resolve against stored rows. jobNo
     * must be at least ten characters and status must be present.
     */
    public void translate() {
        this.jobDetails = new JobDetails();
        jobDetails.companyNo = this.companyNo;
        // Drops the slash and appends the type. Example: jobNo 123456/789 with jobType A gives
        // 123456789A, the reverse of populateMessage.
        jobDetails.jobNo = this.jobNo.substring(0, 6) + this.jobNo.substring(7,10) +
                this.jobType;

        this.supplierCode = new SupplierCode();
        supplierCode.companyNo = this.companyNo;
        supplierCode.supplierId = this.supplierId;
        supplierCode.branchId = this.branchId;
        this.reqStatusCode = new ReqStatusCode();
        reqStatusCode.code = this.status.statusId;
        // NOT SET is the placeholder populateMessage sends, so it reads back as no order number.
        if(this.orderNumber != null && this.orderNumber.equals("NOT SET")) {
            this.orderNumber = null;
        }
    }

    /**
     * Fills the XML-only fields from the linked job, supplier and status, serializes this object,
     * and writes a length prefix followed by the XML bytes under type CREATE_REQUISITION. Any
     * failure is rethrown unchecked.
     */
    public void populateMessage(Message message) {
        try {
            // The registry makes Boolean and Date values serialize through the given adapters
            // instead of the defaults.
            RegistryMatcher matcher = new RegistryMatcher();
            matcher.bind(Boolean.class, BooleanAdapter.class);
            matcher.bind(Date.class, DateAdapter.class);
            Persister serializer = new Persister(matcher);

            // Splits the stored job number. Example: 123456789A gives jobNo 123456/789 and jobType
            // A.
            this.jobNo = jobDetails.jobNo.substring(0, 6) + "/" + jobDetails.jobNo.substring(6, 9);
            this.jobType = jobDetails.jobNo.substring(9,10);
            // This overwrites the in-memory order number with the placeholder. The database row
            // changes only if this object is saved afterwards.
            this.orderNumber = "NOT SET";
            this.supplierId = supplierCode.supplierId;
            this.branchId = supplierCode.branchId;
            this.status = new Status();
            status.statusId = reqStatusCode.code;
            // Counting the lazy collection queries the child rows.
            this.itemCount = getReqItemDetailsList().size();

            byte[] serializedDetails = XMLMarshaller.toXML(serializer, this);
            message.setType("CREATE_REQUISITION");
            message.writeInt(serializedDetails.length);
            message.writeBytes(serializedDetails);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Requisitions still being created or just submitted are never shareable. In any other status,
     * the result depends on whether the job was uploaded.
     */
    public boolean isShareable() {
        switch (ReqStatus.getValue(this.reqStatusCode.code)) {
        case CREATED:
        case SUBMITTED: return false;
        default:
            return jobDetails.isUploadedJob(); 
        }
    }

    /**
     * Messages are allowed in every status except CREATED and SUBMITTED.
     */
    public boolean allowMessages() {
        switch (ReqStatus.getValue(this.reqStatusCode.code)) {
        case CREATED:
        case SUBMITTED: return false;
        default:
            return true;
        }
    }

}
