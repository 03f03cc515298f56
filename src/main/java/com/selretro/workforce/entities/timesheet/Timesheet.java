package com.selretro.workforce.entities.timesheet;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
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
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One day's timesheet of one gang member (the lead is the user of the device). It is sent once,
 * with all its entries, and sentDate marks it sent; until then entries may be added and changed.
 */
@Root(name = "timesheet")
@DatabaseTable(tableName = "timesheet")
public class Timesheet {

    public static final String ID = "_id";
    private static final String TIMESHEET_GANG_ID = "timesheet_gang_id";
    private static final String TIMESHEET_DATE = "timesheet_date";
    private static final String SENT_DATE = "sent_date";

    /**
     * Message type written by populateMessage.
     */
    public static final String MSG_NAME = "CREATE_TIMESHEET";

    @DatabaseField(generatedId = true, columnName = ID)
    public Integer id;

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = TIMESHEET_GANG_ID)
    @Element
    public TimesheetGang timesheetGang;

    /** The day, at midnight. */
    @DatabaseField(canBeNull = false, columnName = TIMESHEET_DATE, dataType = DataType.DATE)
    @Element
    public Date timesheetDate;

    @DatabaseField(columnName = SENT_DATE, dataType = DataType.DATE)
    @Element(required = false)
    public Date sentDate;

    /**
     * Loaded lazily. It is read only through getTimesheetEntryList, which returns a copy.
     */
    @ForeignCollectionField(eager = false)
    private Collection<TimesheetEntry> timesheetEntryList;

    /** The entries a message carries. */
    @ElementList(name = "entries")
    private List<TimesheetEntry> sendList;

    /** Application only: ticked in the timesheet list for submitting. */
    public boolean selected = false;

    /** Set by findAll: time of the entries without a money value (ms) and sum of money values. */
    public Long totalTimeDuration = 0L;
    /**
     * Both totals are only filled in by findAll; elsewhere they stay at their start values.
     */
    public BigDecimal totalMoneyValue = BigDecimal.ZERO;

    public static Timesheet findForId(DatabaseHelper helper, Integer id) {
        try {
            return helper.getCachedDao(Timesheet.class).queryForId(id);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The unsent timesheet of the gang member for the day of date, or null.
     */
    public static Timesheet findForUserAndDate(DatabaseHelper helper, int timesheetGangId, Date date) {
        try {
            QueryBuilder<Timesheet, Integer> qb = helper.getCachedDao(Timesheet.class).queryBuilder();
            // Stored days are at midnight, so the date is cut to its start of day before the
            // equality match. Sent timesheets never match.
            qb.where().eq(TIMESHEET_GANG_ID, timesheetGangId)
                    .and().eq(TIMESHEET_DATE, startOfDay(date))
                    .and().isNull(SENT_DATE);
            List<Timesheet> list = qb.query();
            // When several match, the first one returned is used.
            return list.size() > 0 ? list.get(0) : null;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Today's unsent timesheet of the gang member, made when there is none.
     */
    public static Timesheet findOrCreate(DatabaseHelper helper, TimesheetGang timesheetGang) {
        return findOrCreate(helper, timesheetGang, new Date());
    }

    static Timesheet findOrCreate(DatabaseHelper helper, TimesheetGang timesheetGang, Date date) {
        // Finding and creating are two separate statements. findOrCreateInTransaction runs them
        // inside one transaction.
        Timesheet timesheet = findForUserAndDate(helper, timesheetGang.id, date);
        if (timesheet == null) {
            timesheet = new Timesheet();
            timesheet.timesheetGang = timesheetGang;
            // Stored at midnight so that findForUserAndDate finds it again.
            timesheet.timesheetDate = startOfDay(date);
            try {
                helper.getCachedDao(Timesheet.class).create(timesheet);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return timesheet;
    }

    public static Timesheet findOrCreateInTransaction(final DatabaseHelper helper, final TimesheetGang timesheetGang) {
        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Timesheet>() {
                public Timesheet call() {
                    return findOrCreate(helper, timesheetGang);
                }
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<Timesheet> findUnsentTimesheetGangMember(DatabaseHelper helper, TimesheetGang timesheetGang) {
        try {
            QueryBuilder<Timesheet, Integer> qb = helper.getCachedDao(Timesheet.class).queryBuilder();
            qb.where().eq(TIMESHEET_GANG_ID, timesheetGang.id).and().isNull(SENT_DATE);
            return qb.query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Newest day first, with their totals. A null gang id gives every member's; status 1 gives
     * the unsent, 2 the sent and 0 all.
     */
    public static List<Timesheet> findAll(DatabaseHelper helper, Integer timesheetGangId, Integer status) {
        try {
            QueryBuilder<Timesheet, Integer> qb = helper.getCachedDao(Timesheet.class).queryBuilder();
            // A where clause is only opened when there is a condition. A status other than 1 or 2
            // adds no condition.
            if (timesheetGangId != null || status == 1 || status == 2) {
                Where<Timesheet, Integer> where = qb.where();
                if (timesheetGangId != null) {
                    where.eq(TIMESHEET_GANG_ID, timesheetGangId);
                }
                if (status == 1 || status == 2) {
                    // and() joins the conditions only when the gang condition was written first.
                    if (timesheetGangId != null) {
                        where.and();
                    }
                    if (status == 1) {
                        where.isNull(SENT_DATE);
                    } else {
                        where.isNotNull(SENT_DATE);
                    }
                }
            }
            List<Timesheet> list = qb.orderBy(TIMESHEET_DATE, false).query();
            for (Timesheet timesheet : list) {
                // Totals are reset before summing, so a timesheet object that is returned again
                // does not add up twice.
                timesheet.totalTimeDuration = 0L;
                timesheet.totalMoneyValue = BigDecimal.ZERO;
                for (TimesheetEntry entry : timesheet.getTimesheetEntryList()) {
                    // A money entry adds only to the money total and never to the time.
                    if (entry.moneyValue != null) {
                        timesheet.totalMoneyValue = timesheet.totalMoneyValue.add(entry.moneyValue);
                    } else {
                        timesheet.totalTimeDuration += entry.getTimeDuration();
                    }
                }
            }
            return list;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Midnight in the device's time zone; for example, 14:35:12.250 becomes 00:00:00.000 of the
     * same day.
     */
    static Date startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * A copy of the stored entries; adding to it does not store anything.
     */
    public List<TimesheetEntry> getTimesheetEntryList() {
        return (timesheetEntryList == null) ? new ArrayList<TimesheetEntry>() : new ArrayList<TimesheetEntry>(timesheetEntryList);
    }

    public boolean isSent() {
        return sentDate != null;
    }

    public String formatSentTime(SimpleDateFormat sdf) {
        return (sentDate == null) ? "" : sdf.format(sentDate);
    }

    /** The total time as hours and minutes, e.g. 5400000 ms gives "1:30". */
    public String formatTime() {
        // Integer division drops the seconds: 5459999 ms is 90 minutes and gives "1:30".
        long minutes = totalTimeDuration / 60000;
        return String.format("%d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * True when it has entries and each of them can be sent, zero times counting only when the
     * timesheet.allow.zero.entries property is "true".
     */
    public boolean canBeSent(DatabaseHelper helper) {
        // Only the exact string "true" allows zero-time entries; when the property is missing, the
        // default "false" applies.
        boolean allowZero = JobPropertyCode.getProperty(helper, "timesheet.allow.zero.entries", "false").equals("true");
        List<TimesheetEntry> entries = getTimesheetEntryList();
        for (TimesheetEntry entry : entries) {
            if (!entry.canBeSent(allowZero)) {
                return false;
            }
        }
        // An empty timesheet passes the loop but cannot be sent.
        return entries.size() > 0;
    }

    public boolean update(DatabaseHelper helper) {
        try {
            // True only when exactly one row was updated.
            return helper.getCachedDao(Timesheet.class).update(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes this timesheet and its entries and, when withGang and this is the lead's, the gang
     * members' unsent timesheets of the same day; all in one transaction.
     */
    public boolean delete(final DatabaseHelper helper, final boolean withGang) {
        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    if (withGang) {
                        // Only the members' unsent timesheets of this day are found. Everything
                        // runs in the one transaction, so a failure deletes nothing.
                        for (TimesheetGang member : timesheetGang.getGang(helper)) {
                            Timesheet other = findForUserAndDate(helper, member.id, timesheetDate);
                            if (other != null) {
                                other.deleteWithEntries(helper);
                            }
                        }
                    }
                    return deleteWithEntries(helper);
                }
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean deleteWithEntries(DatabaseHelper helper) throws SQLException {
        // The entries go first, then the timesheet row that they refer to.
        helper.getCachedDao(TimesheetEntry.class).delete(getTimesheetEntryList());
        return helper.getCachedDao(Timesheet.class).delete(this) == 1;
    }

    /**
     * Copies every entry onto the gang member's unsent timesheet of the same day, made when
     * there is none.
     */
    public boolean copyTimesheetToGangMemberInTransaction(final DatabaseHelper helper, final int timesheetGangId) {
        try {
            return TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // The target is the gang member's timesheet for this timesheet's day, not
                    // today's.
                    Timesheet target = findOrCreate(helper, TimesheetGang.findForId(helper, timesheetGangId), timesheetDate);
                    for (TimesheetEntry entry : getTimesheetEntryList()) {
                        entry.copyTo(helper, target);
                    }
                    return true;
                }
            });
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes a CREATE_TIMESHEET message: the XML of this timesheet with its gang member and all
     * its entries, framed as its byte length followed by the bytes.
     */
    public void populateMessage(DatabaseHelper helper, Message message) {
        try {
            // Reloads from the database so the message carries the stored fields and the current
            // entries.
            helper.getCachedDao(Timesheet.class).refresh(this);
            sendList = getTimesheetEntryList();
            for (TimesheetEntry entry : sendList) {
                // payCode itself is not an XML element; its code travels as payCodeValue.
                entry.payCodeValue = entry.payCode.code;
            }
            byte[] outputBytes = XMLMarshaller.toXML(this);
            message.setType(MSG_NAME);
            // Length prefix first, so the reader knows how many XML bytes follow.
            message.writeInt(outputBytes.length);
            message.writeBytes(outputBytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
