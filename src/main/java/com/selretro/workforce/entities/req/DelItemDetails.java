/*
 * Stores one line of a delivery, the quantity received against one requisition item, in the
 * ORMLite table del_item_details, and reads the same object from XML. The delivery and requisition
 * item links are database-only and marked transient for XML. lineNo, catId and itemId are XML-only
 * and let a received item be matched to a requisition item before it is saved. The lookup, update
 * and refresh helpers use the cached DAO from the database helper and turn SQL errors into
 * unchecked exceptions.
 */
package com.selretro.workforce.entities.req;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Transient;

@DatabaseTable(tableName = "del_item_details")
@Root(name = "deliveryItemsList")
public class DelItemDetails {

    // --------------------------------------------------------
    // Static Variables
    // --------------------------------------------------------

    public static final String ID = "_id";
    private static final String QUANTITY = "quantity";

    /**
     * Foreign key to the requisition item. Unlike the delivery link, it has no auto-refresh, so
     * loaded rows hold only its id.
     */
    private static final String REQ_ITEM_DETAILS_ID = "req_item_details_id";

    private static final String DEL_DETAILS_ID = "del_details_id";

    // --------------------------------------------------------
    // Instance Variables
    // --------------------------------------------------------
    /**
     * Database entity id.
     */
    @DatabaseField(generatedId = true, columnName = ID)
    public int id;

    /**
     * Engineer app transport id (Not used)
     */
    @Element(name = "id")
    public int ignore;

    /**
     * lineNo - Used to match automatically to req item details. Not persisted.
     */
    @Element(name = "lineNo")
    public int lineNo;

    /**
     * catId - Used to match automatically to req item details. Not persisted.
     */
    @Element(name = "catId")
    public String catId;

    /**
     * itemId - Not persisted.
     */
    @Element(name = "itemId")
    public int itemId;

    /**
     * Database entity foreign delDetails.
     */
    @Transient
    @DatabaseField(canBeNull = false, foreign = true, columnName = DEL_DETAILS_ID, foreignAutoRefresh = true, columnDefinition = "integer references del_details(_id) on delete cascade")
    public DelDetails delDetails;

    /**
     * Database entity foreign req item details.
     */
    @Transient
    @DatabaseField(canBeNull = false, foreign = true, columnName = REQ_ITEM_DETAILS_ID)
    public ReqItemDetails reqItemDetails;

    /**
     * Not nullable in the table, so it must be set before insert; formatDelivered fills a null
     * with zero.
     */
    @DatabaseField(canBeNull = false, columnName = QUANTITY, dataType = DataType.BIG_DECIMAL)
    @Element(name = "quantity")
    public BigDecimal quantity;

    // --------------------------------------------------------
    // Static Methods
    // --------------------------------------------------------

    public static DelItemDetails findForId(DatabaseHelper dbHelper, Integer id) {
        // A missing id returns null and skips the refreshes.
        DelItemDetails delItemDetails = null;

        try {
            // Fetch daos
            Dao<DelItemDetails, Integer> dao = dbHelper.getCachedDao(DelItemDetails.class);
            Dao<DelDetails, Integer> delDetailsDao = dbHelper.getCachedDao(DelDetails.class);
            Dao<ReqItemDetails, Integer> reqItemDetailsDao = dbHelper.getCachedDao(ReqItemDetails.class);

            // Select from local database
            delItemDetails = dao.queryForId(id);

            // Refresh intra-object links by hand
            if (delItemDetails != null) {
                delDetailsDao.refresh(delItemDetails.delDetails);
                // Needed because reqItemDetails holds only its id after the query.
                reqItemDetailsDao.refresh(delItemDetails.reqItemDetails);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return delItemDetails;
    }

    // --------------------------------------------------------
    // Constructors
    // --------------------------------------------------------

    /**
     * Constructor.
     */
    public DelItemDetails() {
    }

    // --------------------------------------------------------
    // Accessors
    // --------------------------------------------------------

    /**
     * <p>
     * formatted
     * 
     * @param format a {@link java.text.DecimalFormat} object.
     * @return a {@link java.lang.String} object.
     */
    public String formatDelivered(DecimalFormat format) {
        // The null is replaced by zero on the object itself, not only for display; for example, a
        // format with pattern 0.00 then prints 0.00.
        if (quantity == null) {
            quantity = BigDecimal.ZERO;
        }

        return format.format(quantity);
    }

    public boolean update(DatabaseHelper dbHelper) {
        boolean updated;
        try {
            Dao<DelItemDetails, Integer> dao = dbHelper.getCachedDao(DelItemDetails.class);
            // True only when exactly one row changed.
            updated = dao.update(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return updated;
    }

    public boolean refresh(DatabaseHelper dbHelper) {
        boolean refreshed;
        try {
            Dao<DelItemDetails, Integer> dao = dbHelper.getCachedDao(DelItemDetails.class);
            // dao.refresh returns the number of rows read, so false means the row is no longer
            // stored.
            refreshed = dao.refresh(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return refreshed;
    }

}
