package com.selretro.workforce.entities.vanstock;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The van stock used on one job: a header per job (company and job number, date made) holding
 * its entries. Submitting sends the unsent entries and marks them sent.
 */
@Root(name = "vanstock")
@DatabaseTable(tableName = "vanstock")
public class Vanstock {

    public static final String ID = "_id";
    private static final String COMPANY_NO = "company_no";
    private static final String JOB_NO = "job_no";
    private static final String CREATE_DATE = "create_date";

    /**
     * Message type written by populateMessage; the receiver tells van stock messages apart by it.
     */
    public static final String MSG_NAME = "CREATE_VANSTOCK";

    @DatabaseField(generatedId = true, columnName = ID)
    public Integer id;

    @DatabaseField(canBeNull = false, columnName = COMPANY_NO)
    @Element
    public Integer companyNo;

    @DatabaseField(canBeNull = false, columnName = JOB_NO)
    @Element
    public String jobNo;

    @DatabaseField(canBeNull = false, columnName = CREATE_DATE, dataType = DataType.DATE)
    @Element
    public Date createDate;

    /**
     * Loaded lazily from the database and not marked for XML, so it is never sent; sendList
     * carries the entries instead.
     */
    @ForeignCollectionField(eager = false)
    private Collection<VanstockEntry> vanstockEntryList;

    /** The entries a message carries: those not yet sent. */
    @ElementList(name = "entries")
    private List<VanstockEntry> sendList;

    /** Application only: ticked in the van stock list for submitting. */
    public boolean selected = false;

    public static Vanstock findForId(DatabaseHelper helper, Integer id) {
        try {
            return helper.getCachedDao(Vanstock.class).queryForId(id);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<Vanstock> findForJob(DatabaseHelper helper, JobDetails job) {
        try {
            QueryBuilder<Vanstock, Integer> qb = helper.getCachedDao(Vanstock.class).queryBuilder();
            // A job is identified by company number and job number together, so both must match.
            qb.where().eq(COMPANY_NO, job.companyNo).and().eq(JOB_NO, job.jobNo);
            return qb.orderBy(CREATE_DATE, true).query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The job's first van stock, or a new one dated now when the job has none.
     */
    public static Vanstock findOrCreate(DatabaseHelper helper, JobDetails job) {
        List<Vanstock> list = findForJob(helper, job);
        // The list is oldest first, so an existing job always gets its earliest van stock.
        if (list.size() > 0) {
            return list.get(0);
        }
        Vanstock vanstock = new Vanstock();
        vanstock.companyNo = job.companyNo;
        vanstock.jobNo = job.jobNo;
        vanstock.createDate = new Date();
        try {
            helper.getCachedDao(Vanstock.class).create(vanstock);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return vanstock;
    }

    /**
     * Newest first; each argument that is null leaves its condition out, so all nulls give every
     * van stock.
     */
    public static List<Vanstock> findWithFilter(DatabaseHelper helper, String jobNo, Date fromDate, Date toDate) {
        try {
            QueryBuilder<Vanstock, Integer> qb = helper.getCachedDao(Vanstock.class).queryBuilder();
            // where() is opened only when at least one condition will be added to it.
            if (jobNo != null || fromDate != null || toDate != null) {
                Where<Vanstock, Integer> where = qb.where();
                int n = 0;
                if (jobNo != null) {
                    where.eq(JOB_NO, jobNo);
                    n++;
                }
                if (fromDate != null) {
                    where.ge(CREATE_DATE, fromDate);
                    n++;
                }
                if (toDate != null) {
                    where.le(CREATE_DATE, toDate);
                    n++;
                }
                // and(n) joins the last n clauses. For example, jobNo and fromDate give n = 2 and
                // job_no = ? AND create_date >= ?. A single clause needs no joining.
                if (n > 1) {
                    where.and(n);
                }
            }
            return qb.orderBy(CREATE_DATE, false).query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A copy of the stored entries; adding to it does not store anything.
     */
    public List<VanstockEntry> getVanstockEntryList() {
        // The collection is null on an object made with new and not read back, which gives an
        // empty list.
        return (vanstockEntryList == null) ? new ArrayList<VanstockEntry>() : new ArrayList<VanstockEntry>(vanstockEntryList);
    }

    /**
     * Counts the entries, only the unsent ones when unsentOnly.
     */
    public int countEntries(boolean unsentOnly) {
        int count = 0;
        for (VanstockEntry entry : getVanstockEntryList()) {
            if (!unsentOnly || !entry.isSent()) {
                count++;
            }
        }
        return count;
    }

    /** True when no entry is left to send. */
    public boolean allSent() {
        return countEntries(true) == 0;
    }

    /** True when at least one entry is left to send. */
    public boolean isSendable() {
        return countEntries(true) > 0;
    }

    /**
     * Deletes the van stock with all its entries, in one transaction.
     */
    public boolean delete(final DatabaseHelper helper) {
        try {
            // Entries go first because each one holds a not-null reference to this header. A
            // SQLException in either step rolls both back.
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    Dao<VanstockEntry, Integer> entryDao = helper.getCachedDao(VanstockEntry.class);
                    entryDao.delete(getVanstockEntryList());
                    // True only when exactly one header row was removed.
                    return helper.getCachedDao(Vanstock.class).delete(Vanstock.this) == 1;
                }
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Makes a new van stock for the same job, dated now, holding unsent copies of these entries.
     */
    public Vanstock copyVanstockInTransaction(final DatabaseHelper helper) {
        try {
            // In one transaction, so a failure part way leaves neither the new header nor any
            // copied entry.
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Vanstock>() {
                public Vanstock call() throws Exception {
                    Vanstock copy = new Vanstock();
                    copy.companyNo = companyNo;
                    copy.jobNo = jobNo;
                    copy.createDate = new Date();
                    // The header is stored first so its generated id exists for the entries'
                    // foreign key.
                    helper.getCachedDao(Vanstock.class).create(copy);
                    for (VanstockEntry entry : getVanstockEntryList()) {
                        // sentDate is not copied, so every copied entry starts unsent.
                        VanstockEntry newEntry = new VanstockEntry();
                        newEntry.vanstock = copy;
                        newEntry.code = entry.code;
                        newEntry.description = entry.description;
                        newEntry.quantity = entry.quantity;
                        newEntry.create(helper);
                    }
                    return copy;
                }
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a CREATE_VANSTOCK message: the XML of this van stock with its unsent entries, framed
     * as its byte length followed by the bytes. The caller marks the entries sent.
     */
    public void populateMessage(DatabaseHelper helper, Message message) throws Exception {
        // Reloads from the database so the sent state of the entries is current before choosing
        // what to send.
        helper.getCachedDao(Vanstock.class).refresh(this);
        sendList = new ArrayList<VanstockEntry>();
        for (VanstockEntry entry : getVanstockEntryList()) {
            if (!entry.isSent()) {
                sendList.add(entry);
            }
        }
        // Only annotated members go into the XML: companyNo, jobNo, createDate and sendList as
        // "entries".
        byte[] outputBytes = XMLMarshaller.toXML(this);
        message.setType(MSG_NAME);
        // The length prefix tells the reader where the XML ends; 512 bytes of XML are written as
        // the int 512 followed by 512 bytes.
        message.writeInt(outputBytes.length);
        message.writeBytes(outputBytes);
    }
}
