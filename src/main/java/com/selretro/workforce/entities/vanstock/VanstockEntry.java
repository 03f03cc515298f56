/*
 * Maps one row of the vanstock_entry table to its parent Vanstock through the vanstock_id foreign
 * key, and wraps each ORMLite call so that a SQLException comes out as a RuntimeException.
 * findEntriesForJob reads entries one van stock at a time, applying the sent filter. create,
 * update and deleteEntry each report whether exactly one row changed. An entry counts as sent once
 * sentDate is set. Only code, description and quantity go into the XML, so sentDate and the parent
 * link stay local.
 */
package com.selretro.workforce.entities.vanstock;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One van stock item used on a job: a van stock code, its description and the quantity. It is
 * sent once, with its van stock, and sentDate marks it sent.
 */
@Root(name = "vanstockEntry")
@DatabaseTable(tableName = "vanstock_entry")
public class VanstockEntry {

    /**
     * Column names used both by the field annotations and by the queries below, so a column rename
     * needs changing only here.
     */
    public static final String ID = "_id";
    private static final String VANSTOCK_ID = "vanstock_id";
    private static final String CODE = "code";
    private static final String DESCRIPTION = "description";
    private static final String QUANTITY = "quantity";
    private static final String SENT_DATE = "sent_date";

    /** Values of the entry filter: all entries, unsent ones, sent ones. */
    public static final int ALL = 0;
    /**
     * Compared by findEntriesForJob; ALL, and any other value, adds no sent condition.
     */
    public static final int UNSENT = 1;
    public static final int SENT = 2;

    @DatabaseField(generatedId = true, columnName = ID)
    public Integer id;

    /**
     * foreignAutoRefresh loads the parent row whenever an entry is read, so vanstock has its job
     * fields and not only its id. Because the column can't be null, vanstock must be set before
     * create.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = VANSTOCK_ID)
    public Vanstock vanstock;

    @DatabaseField(canBeNull = false, columnName = CODE)
    @Element
    public String code;

    @DatabaseField(canBeNull = false, columnName = DESCRIPTION)
    @Element
    public String description;

    @DatabaseField(canBeNull = false, columnName = QUANTITY, dataType = DataType.BIG_DECIMAL)
    @Element
    public BigDecimal quantity;

    /**
     * Null until the entry is sent. isSent and the UNSENT and SENT filters test only for null.
     */
    @DatabaseField(columnName = SENT_DATE, dataType = DataType.DATE)
    public Date sentDate;

    /**
     * Null when no row has this id, as ORMLite's queryForId returns.
     */
    public static VanstockEntry findForId(DatabaseHelper helper, int id) {
        try {
            return helper.getCachedDao(VanstockEntry.class).queryForId(id);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Entries of every van stock of the job, or of one van stock when vanstock is given; filter
     * is ALL, UNSENT or SENT. Ordered by id, so in the order they were added.
     */
    public static List<VanstockEntry> findEntriesForJob(DatabaseHelper helper, JobDetails job, Vanstock vanstock, int filter) {
        List<VanstockEntry> result = new ArrayList<VanstockEntry>();
        // When no van stock is given, job must not be null. The van stocks come oldest first,
        // because findForJob sorts by create date ascending.
        for (Vanstock vs : (vanstock != null) ? Collections.singletonList(vanstock) : Vanstock.findForJob(helper, job)) {
            try {
                QueryBuilder<VanstockEntry, Integer> qb = helper.getCachedDao(VanstockEntry.class).queryBuilder();
                Where<VanstockEntry, Integer> where = qb.where();
                where.eq(VANSTOCK_ID, vs.id);
                // With UNSENT the query becomes vanstock_id = id AND sent_date IS NULL.
                if (filter == UNSENT) {
                    where.and().isNull(SENT_DATE);
                } else if (filter == SENT) {
                    where.and().isNotNull(SENT_DATE);
                }
                // Each van stock's rows are appended in turn, so id order holds only within one
                // van stock: entries 7 and 9 of the older van stock come before entry 5 of a newer
                // one.
                result.addAll(qb.orderBy(ID, true).query());
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    public boolean isSent() {
        return sentDate != null;
    }

    public String formatQuantity(DecimalFormat df) {
        // Gives blank text for a null quantity instead of handing null to the formatter.
        return (quantity == null) ? "" : df.format(quantity);
    }

    public boolean create(DatabaseHelper helper) {
        try {
            // ORMLite's create returns the number of rows inserted and fills the generated id into
            // this object.
            return helper.getCachedDao(VanstockEntry.class).create(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean update(DatabaseHelper helper) {
        try {
            // Matches the row by id; false when no row has that id.
            return helper.getCachedDao(VanstockEntry.class).update(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True when exactly one row was deleted.
     */
    public boolean deleteEntry(DatabaseHelper helper) {
        try {
            Dao<VanstockEntry, Integer> dao = helper.getCachedDao(VanstockEntry.class);
            return dao.delete(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
