/*
 * Holds one line item of a requisition: it is stored in the req_item_details table through ORMLite
 * and read from or written to XML through Simple. Each row points to a parent ReqDetails row, and
 * the column definition deletes item rows when their parent is deleted. Static finders look items
 * up by id, or by parent, line number and catalogue id. Instance methods wrap single DAO calls and
 * mostly rethrow SQLException as RuntimeException. The quantity helpers replace null amounts with
 * zero on the object itself before formatting them or working out outstanding quantities, and
 * createOrUpdate inserts or overwrites a row matched on parent and trimmed catalogue id.
 */
package com.selretro.workforce.entities.req;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;

@DatabaseTable(tableName = "req_item_details")
@Root(name = "itemDetailsList")
public class ReqItemDetails {

    public static final String ID = "_id";
    private static final String REQ_DETAILS_ID = "req_details_id";
    private static final String LINE_NO = "line_no";
    private static final String CAT_ID = "cat_id";
    private static final String DESCRIPTION = "description";
    private static final String QUANTITY = "quantity";
    private static final String DELIVERED = "delivered";
    private static final String COST_CODE = "code_code";
    private static final String PRICE = "price";
    private static final String ORDERED = "ordered";
    private static final String DISCOUNT = "discount";
    private static final String MEASURE = "measure";
    private static final String UNIT_MEASURE = "unit_measure";
    private static final String SPECIAL = "special";

    /**
     * The database generates this key, and it travels in XML under the element name itemId.
     */
    @Element(name = "itemId")
    @DatabaseField(generatedId = true, columnName = ID)
    public Integer id;

    /**
     * Marked Transient, so the parent link never appears in XML and must be set in code before
     * saving, because the column cannot be null.
     */
    @DatabaseField(canBeNull = false, columnDefinition = "integer references req_details(_id) on delete cascade",
            columnName = REQ_DETAILS_ID, foreign = true, foreignAutoRefresh = true)
    @Transient
    public ReqDetails reqDetails;

    @DatabaseField(canBeNull = true, columnName = LINE_NO)
    @Element(required = false)
    public Integer lineNo;

    @DatabaseField(canBeNull = false, columnName = CAT_ID)
    @Element
    public String catId;

    @DatabaseField(canBeNull = false, columnName = DESCRIPTION)
    @Element
    public String description;

    @DatabaseField(canBeNull = false, columnName = QUANTITY, dataType = DataType.BIG_DECIMAL)
    @Element
    public BigDecimal quantity;

    /**
     * Stored with a default of 0.00; setDelivered adds to this total rather than replacing it.
     */
    @DatabaseField(canBeNull = false, columnName = DELIVERED, dataType = DataType.BIG_DECIMAL, defaultValue = "0.00")
    @Element(required = false)
    public BigDecimal delivered;

    /**
     * These XML-only elements have no database column, so their values are lost once the item is
     * saved and read back.
     */
    @Element(required = false, name = "installed")
    private String ignore;

    @Element(required = false, name = "stockDepot")
    private String ignore1;

    @Element(required = false, name = "lineTotal")
    public String ignore2;

    @DatabaseField(canBeNull = false, columnName = COST_CODE, defaultValue = "0")
    @Element(required = false)
    public Integer costCode;

    @DatabaseField(canBeNull = false, columnName = PRICE, dataType = DataType.BIG_DECIMAL, defaultValue = "0.00")
    @Element(required = false)
    public BigDecimal price;

    @Element(required = false, name = "dataType")
    public String ignore3;

    @DatabaseField(canBeNull = false, columnName = ORDERED, dataType = DataType.BIG_DECIMAL, defaultValue = "0.00")
    @Element(required = false)
    public BigDecimal ordered;

    @DatabaseField(canBeNull = false, columnName = DISCOUNT, dataType = DataType.BIG_DECIMAL, defaultValue = "0.00")
    @Element(required = false)
    public BigDecimal discount;

    @DatabaseField(canBeNull = false, columnName = MEASURE, defaultValue = "EACH")
    @Element(required = false)
    public String measure;

    /**
     * Appears in XML as unitM and defaults to 1 in the database.
     */
    @DatabaseField(canBeNull = false, columnName = UNIT_MEASURE, defaultValue = "1")
    @Element(required = false, name = "unitM")
    public Integer unitMeasure;

    @DatabaseField(canBeNull = false, columnName = SPECIAL, dataType = DataType.BOOLEAN_OBJ, defaultValue = "false")
    @Element
    public Boolean special;

    /**
     * Returns null when no row has this id; in that case the parent refresh is skipped because
     * there is no reqDetails to refresh.
     */
    public static ReqItemDetails findForId(DatabaseHelper databaseHelper, Integer itemId) {
        try {
            Dao<ReqItemDetails, Integer> reqItemDetailsDao = databaseHelper.getCachedDao(ReqItemDetails.class);
            Dao<ReqDetails, Integer> reqDetailsDao = databaseHelper.getCachedDao(ReqDetails.class);
            ReqItemDetails itemDetails = reqItemDetailsDao.queryForId(itemId);
            if ( itemDetails != null ) {
                // Reloads the parent through its own DAO so the returned item carries the parent's
                // stored fields.
                reqDetailsDao.refresh(itemDetails.reqDetails);
            }
            return itemDetails;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Matches on parent id, line number and the trimmed product code; returns the first match or
     * null, and lets SQLException propagate.
     */
    public static ReqItemDetails findForReqLineNoAndCatId(DatabaseHelper databaseHelper, ReqDetails reqDetails,
                                                          int lineNo, String productCode) throws SQLException {
        Where where = databaseHelper.getCachedDao(ReqItemDetails.class).queryBuilder().where();
            where.eq(REQ_DETAILS_ID, reqDetails.id).and().eq(LINE_NO, lineNo).and().eq(CAT_ID, productCode.trim());
        List<ReqItemDetails> list = where.query();
        if (list.size() == 0) {
            return null;
        }
        return list.get(0);
    }

    /**
     * A null quantity is set to zero permanently on this object, so a later update writes 0 to the
     * column.
     */
    public String formatQuantity(DecimalFormat decimalFormat) {
        if ( quantity == null ) {
            quantity = new BigDecimal(0);
        }
        return decimalFormat.format(quantity);
    }

    public String formatOrdered(DecimalFormat decimalFormat) {
        if ( ordered == null ) {
            ordered = new BigDecimal(0);
        }
        return decimalFormat.format(ordered);
    }

    public String formatDelivered(DecimalFormat decimalFormat) {
        if ( delivered == null ) {
            delivered = new BigDecimal(0);
        }
        return decimalFormat.format(delivered);
    }

    /**
     * Returns true only when exactly one row was removed, for example false if this item was never
     * saved.
     */
    public boolean delete(DatabaseHelper databaseHelper) {
        Dao<ReqItemDetails, Integer> reqItemDetailsDao;
        try {
            reqItemDetailsDao = databaseHelper.getCachedDao(ReqItemDetails.class);
            return reqItemDetailsDao.delete(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    public boolean update(DatabaseHelper databaseHelper) {
        Dao<ReqItemDetails, Integer> reqItemDetailsDao;
        try {
            reqItemDetailsDao = databaseHelper.getCachedDao(ReqItemDetails.class);
            return reqItemDetailsDao.update(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * The DAO result is discarded, so callers cannot tell from here whether a row was inserted.
     */
    public void create(DatabaseHelper databaseHelper) {
        try {
            databaseHelper.getCachedDao(ReqItemDetails.class).createIfNotExists(this);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean refresh(DatabaseHelper databaseHelper) {
        try {
            return databaseHelper.getCachedDao(ReqItemDetails.class).refresh(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds to the running total: with delivered at 2, setDelivered(3) leaves 5.
     */
    public void setDelivered(BigDecimal delivered) {
        if ( this.delivered == null ) {
            this.delivered = BigDecimal.ZERO;
        }
        this.delivered = this.delivered.add(delivered);
    }

    /**
     * intValue drops any fraction, so ordered 5.00 and delivered 2.50 gives 2, and over-delivery
     * gives a negative number, such as 3 ordered and 5 delivered giving -2.
     */
    public Integer getOutstandingQty() {
        if ( delivered == null ) {
            delivered = BigDecimal.ZERO;
        }
        if ( ordered == null ) {
            ordered = BigDecimal.ZERO;
        }
        return ordered.subtract(delivered).intValue();
    }

    /**
     * Uses the truncated figure, so 0.5 outstanding counts as complete while -2 does not.
     */
    public boolean itemComplete() {
        Integer outstandingQty = getOutstandingQty();
        return outstandingQty.equals(0);
    }

    /**
     * The match ignores line number, so a second line with the same catalogue id under the same
     * parent overwrites the first row rather than adding a new one.
     */
    public ReqItemDetails createOrUpdate(DatabaseHelper databaseHelper) throws SQLException {
        Where<ReqItemDetails, Integer> where;
        List<ReqItemDetails> list;
        Dao<ReqItemDetails, Integer> reqItemDetailsDao = databaseHelper.getCachedDao(ReqItemDetails.class);
        where = reqItemDetailsDao.queryBuilder().where();
        where.eq(REQ_DETAILS_ID, this.reqDetails.id).and().eq(CAT_ID, this.catId.trim());
        list = where.query();
        if (list.size() == 0) {
            return reqItemDetailsDao.createIfNotExists(this);
        }
        // Copies the stored key onto this object so that update rewrites that row with every
        // column from this object.
        this.id = list.get(0).id;
        reqItemDetailsDao.update(this);
        return this;
    }
}
