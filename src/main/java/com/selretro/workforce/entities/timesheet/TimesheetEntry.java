/*
 * Stores time or money booked to a job on a timesheet through ORMLite, with static finders by job,
 * pay code and indirect job code. Duration, sendability and display text are worked out from
 * startTime, endTime, userDuration and moneyValue. create, update, deleteEntry and copyEntry can
 * act on the gang too: new copies are made by copyTo, and existing copies are found by
 * gangEntries, which matches on job, pay code, times and money value. The transactional wrappers
 * run through inTransaction, which rolls back on failure and rethrows SQLException as
 * RuntimeException.
 */
package com.selretro.workforce.entities.timesheet;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.timesheet.staticcodes.IndirectJobCode;
import com.selretro.workforce.entities.timesheet.staticcodes.PayCode;
import com.selretro.workforce.timesheet.Job;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTable;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Time (start to end, or a duration the user gave) or a money value booked to a job under a pay
 * code on a timesheet. Entries made by job progress stay open (no end time) until concluded.
 * <p>
 * The methods taking withGang, called for the lead's entry, do the same to the matching entries
 * (same job, pay code and times) on the gang members' timesheets of the same day.
 */
@Root(name = "timesheetEntry")
@DatabaseTable(tableName = "timesheet_entry")
public class TimesheetEntry {

    /**
     * Column names, also used by the queries below.
     */
    public static final String ID = "_id";
    private static final String TIMESHEET_ID = "timesheet_id";
    private static final String COMPANY_NO = "company_no";
    private static final String JOB_NO = "job_no";
    private static final String DESCRIPTION = "description";
    private static final String ADDRESS = "address";
    private static final String COMMENT = "comment";
    private static final String PAY_CODE_ID = "pay_code_id";
    private static final String START_TIME = "start_time";
    private static final String END_TIME = "end_time";
    private static final String USER_DURATION = "user_duration";
    private static final String MONEY_VALUE = "money_value";
    private static final String GAP_IN_MINUTES = "gap_in_minutes";
    private static final String USER_CREATED = "user_created";
    private static final String USER_EDITED = "user_edited";
    private static final String IS_TRAVEL = "is_travel";

    @DatabaseField(generatedId = true, columnName = ID)
    public Integer id;

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = TIMESHEET_ID)
    public Timesheet timesheet;

    @DatabaseField(canBeNull = false, columnName = COMPANY_NO)
    @Element
    public Integer companyNo;

    @DatabaseField(canBeNull = false, columnName = JOB_NO)
    @Element
    public String jobNo;

    @DatabaseField(columnName = DESCRIPTION)
    @Element(required = false)
    public String description;

    /**
     * A row inserted without an address stores "" rather than null.
     */
    @DatabaseField(columnName = ADDRESS, defaultValue = "")
    @Element(required = false)
    public String address;

    @DatabaseField(columnName = COMMENT)
    @Element(required = false)
    public String comment;

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, columnName = PAY_CODE_ID)
    public PayCode payCode;

    /** The pay code's code, set for sending. */
    @Element(name = "payCode", required = false)
    String payCodeValue;

    @DatabaseField(columnName = START_TIME, dataType = DataType.DATE)
    @Element(required = false)
    public Date startTime;

    @DatabaseField(columnName = END_TIME, dataType = DataType.DATE)
    @Element(required = false)
    public Date endTime;

    /** A duration in ms that counts instead of end less start. */
    @DatabaseField(columnName = USER_DURATION)
    @Element(required = false)
    public Long userDuration;

    @DatabaseField(columnName = MONEY_VALUE, dataType = DataType.BIG_DECIMAL)
    @Element(required = false)
    public BigDecimal moneyValue;

    /** Minutes the start was moved back to close a gap after the previous entry. */
    @DatabaseField(columnName = GAP_IN_MINUTES, defaultValue = "0")
    @Element
    public int gapInMinutes;

    @DatabaseField(canBeNull = false, columnName = USER_CREATED, dataType = DataType.BOOLEAN, defaultValue = "false")
    @Element
    public boolean userCreated;

    @DatabaseField(canBeNull = false, columnName = USER_EDITED, dataType = DataType.BOOLEAN, defaultValue = "false")
    @Element
    public boolean userEdited;

    /**
     * A Boolean object defaulting to false on both the Java and the database side.
     */
    @DatabaseField(canBeNull = false, columnName = IS_TRAVEL, dataType = DataType.BOOLEAN_OBJ, defaultValue = "false")
    @Element
    public Boolean isTravel = false;

    public static TimesheetEntry findForId(DatabaseHelper helper, int id) {
        try {
            return helper.getCachedDao(TimesheetEntry.class).queryForId(id);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Every member's entries for the job, earliest start first. */
    public static List<TimesheetEntry> findEntriesForJob(DatabaseHelper helper, JobDetails job) {
        try {
            // Matches on company and job number together, across every timesheet, sent or not.
            return helper.getCachedDao(TimesheetEntry.class).queryBuilder().orderBy(START_TIME, true)
                    .where().eq(COMPANY_NO, job.companyNo).and().eq(JOB_NO, job.jobNo).query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The lead's open time entry (no end time) for the job on an unsent timesheet, or null.
     */
    public static TimesheetEntry getCurrentTimeSheetEntryForJob(DatabaseHelper helper, Job job) {
        try {
            // Open means no end time and no money value; the sent and lead tests run in Java on
            // the foreign objects that auto-refresh loads.
            List<TimesheetEntry> list = helper.getCachedDao(TimesheetEntry.class).queryBuilder()
                    .where().eq(COMPANY_NO, job.getCompanyNo()).and().eq(JOB_NO, job.getJobNo())
                    .and().isNull(END_TIME).and().isNull(MONEY_VALUE).query();
            for (TimesheetEntry entry : list) {
                if (!entry.timesheet.isSent() && entry.timesheet.timesheetGang.isLead) {
                    // The first match in query order is returned.
                    return entry;
                }
            }
            return null;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static List<Integer> getIdsForUnsentEntriesForJob(DatabaseHelper helper, String jobNo) {
        try {
            List<Integer> ids = new ArrayList<Integer>();
            // Matched on job number alone, so entries of a job number under another company are
            // included.
            for (TimesheetEntry entry : helper.getCachedDao(TimesheetEntry.class).queryForEq(JOB_NO, jobNo)) {
                if (!entry.timesheet.isSent()) {
                    ids.add(entry.id);
                }
            }
            return ids;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean payCodeFoundOnEntry(DatabaseHelper helper, PayCode payCode) {
        try {
            // Counts entries on every timesheet, sent ones included.
            return helper.getCachedDao(TimesheetEntry.class).queryBuilder()
                    .where().eq(PAY_CODE_ID, payCode.id).countOf() > 0;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Entries store an indirect job under its getJobNo() form, as job progress books it. */
    public static boolean indirectJobFoundOnEntry(DatabaseHelper helper, IndirectJobCode code) {
        try {
            return helper.getCachedDao(TimesheetEntry.class).queryBuilder()
                    .where().eq(COMPANY_NO, code.getCompanyNo()).and().eq(JOB_NO, code.getJobNo()).countOf() > 0;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** A money entry, or a time entry with its end time. */
    public boolean isComplete() {
        return moneyValue != null || endTime != null;
    }

    /** In ms: the user's duration when given, else end less start, else 0. */
    public long getTimeDuration() {
        // A user duration wins even when both times are set: 9:00 to 10:00 with 1800000 gives
        // 1800000.
        if (userDuration != null) {
            return userDuration;
        }
        if (startTime != null && endTime != null) {
            // Negative when the end is before the start; getProblem reports that case.
            return endTime.getTime() - startTime.getTime();
        }
        return 0;
    }

    /**
     * Complete, with a non-zero money value or a time above zero (zero too when allowZero).
     */
    public boolean canBeSent(boolean allowZero) {
        if (!isComplete()) {
            return false;
        }
        if (moneyValue != null) {
            // Any non-zero amount, negative included; 0.00 has signum 0 and is refused.
            return moneyValue.signum() != 0;
        }
        long duration = getTimeDuration();
        // A zero duration passes only with allowZero; a negative one never does.
        return allowZero ? duration >= 0 : duration > 0;
    }

    /** Why the entry cannot be sent, or "". */
    public String getProblem() {
        if (!isComplete()) {
            return "Not Concluded";
        }
        // A money entry is never reported for its times.
        if (moneyValue == null && getTimeDuration() < 0) {
            return "End Before Start";
        }
        return "";
    }

    public String formatStartTime(SimpleDateFormat sdf) {
        return (startTime == null) ? "" : sdf.format(startTime);
    }

    public String formatEndTime(SimpleDateFormat sdf) {
        return (endTime == null) ? "" : sdf.format(endTime);
    }

    /** Hours and minutes of a complete time entry, e.g. "1:30"; "" otherwise. */
    public String formatTime() {
        if (moneyValue != null || !isComplete()) {
            return "";
        }
        // Integer division drops seconds: 5459000 ms is 90 minutes, giving "1:30".
        long minutes = getTimeDuration() / 60000;
        return String.format("%d:%02d", minutes / 60, minutes % 60);
    }

    public String formatMoneyValue(DecimalFormat df) {
        return (moneyValue == null) ? "" : df.format(moneyValue);
    }

    public boolean create(DatabaseHelper helper, boolean withGang) throws SQLException {
        // The result covers only this row; copies made for the gang do not change it, and their
        // SQLException propagates.
        boolean ok = helper.getCachedDao(TimesheetEntry.class).create(this) == 1;
        if (withGang) {
            for (TimesheetGang member : timesheet.timesheetGang.getGang(helper)) {
                // Each member's copy goes on that member's unsent timesheet of the same day, made
                // when there is none.
                copyTo(helper, Timesheet.findOrCreate(helper, member, timesheet.timesheetDate));
            }
        }
        return ok;
    }

    public boolean createInTransaction(final DatabaseHelper helper, final boolean withGang) {
        // The entry and all its gang copies are stored together or not at all.
        return inTransaction(helper, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return create(helper, withGang);
            }
        });
    }

    public boolean update(DatabaseHelper helper, boolean withGang) {
        try {
            Dao<TimesheetEntry, Integer> dao = helper.getCachedDao(TimesheetEntry.class);
            if (withGang) {
                // Re-read from the database so that gang entries are matched on the values before
                // this edit; matching on the edited times would miss them. id must be that of a
                // stored entry.
                TimesheetEntry stored = dao.queryForId(id);
                for (TimesheetEntry other : stored.gangEntries(helper)) {
                    // Only these fields are carried over; job, description, gap and travel flag
                    // stay as they were.
                    other.payCode = payCode;
                    other.startTime = startTime;
                    other.endTime = endTime;
                    other.userDuration = userDuration;
                    other.moneyValue = moneyValue;
                    other.comment = comment;
                    other.address = address;
                    other.userCreated = userCreated;
                    other.userEdited = userEdited;
                    dao.update(other);
                }
            }
            // Saved after the gang copies, so a failure on them inside a transaction rolls this
            // back too.
            return dao.update(this) == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean updateInTransaction(final DatabaseHelper helper, final boolean withGang) {
        return inTransaction(helper, new Callable<Boolean>() {
            public Boolean call() {
                return update(helper, withGang);
            }
        });
    }

    /** Stores the end time the caller set, on the gang's matching entries too when withGang. */
    public boolean concludeInTransaction(DatabaseHelper helper, boolean withGang) {
        return updateInTransaction(helper, withGang);
    }

    public boolean deleteEntry(final DatabaseHelper helper, final boolean withGang) {
        return inTransaction(helper, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Dao<TimesheetEntry, Integer> dao = helper.getCachedDao(TimesheetEntry.class);
                if (withGang) {
                    // The gang's matches are found from the stored row and deleted before this
                    // entry.
                    dao.delete(dao.queryForId(id).gangEntries(helper));
                }
                // TimesheetEntry.this is needed because plain this is the Callable here.
                return dao.delete(TimesheetEntry.this) == 1;
            }
        });
    }

    /**
     * Copies the entry onto today's unsent timesheet of its member (and of each gang member when
     * withGang), at the same times of day.
     */
    public boolean copyEntry(final DatabaseHelper helper, final boolean withGang) {
        return inTransaction(helper, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                List<TimesheetGang> members = new ArrayList<TimesheetGang>();
                // The entry's own member always gets a copy; the gang is added only with withGang.
                members.add(timesheet.timesheetGang);
                if (withGang) {
                    members.addAll(timesheet.timesheetGang.getGang(helper));
                }
                for (TimesheetGang member : members) {
                    // The no-date findOrCreate uses the current date, so copies land on today
                    // whatever day this entry is on.
                    copyTo(helper, Timesheet.findOrCreate(helper, member));
                }
                return true;
            }
        });
    }

    /** Stores a copy of this entry on the target timesheet, its times moved to that day. */
    TimesheetEntry copyTo(DatabaseHelper helper, Timesheet target) throws SQLException {
        TimesheetEntry copy = new TimesheetEntry();
        copy.timesheet = target;
        copy.companyNo = companyNo;
        copy.jobNo = jobNo;
        copy.description = description;
        copy.address = address;
        copy.comment = comment;
        copy.payCode = payCode;
        // Keeps the time of day and takes the day from the target timesheet.
        copy.startTime = atDay(startTime, target.timesheetDate);
        // End is start plus the original span, so 22:00 to 01:00 stays three hours and ends the
        // next day; atDay on the end alone would put 01:00 before the start.
        copy.endTime = (startTime != null && endTime != null)
                ? new Date(copy.startTime.getTime() + (endTime.getTime() - startTime.getTime()))
                : atDay(endTime, target.timesheetDate);
        copy.userDuration = userDuration;
        copy.moneyValue = moneyValue;
        copy.gapInMinutes = gapInMinutes;
        copy.userCreated = userCreated;
        copy.userEdited = userEdited;
        copy.isTravel = isTravel;
        // The copy has no id yet, so create generates a new row.
        helper.getCachedDao(TimesheetEntry.class).create(copy);
        return copy;
    }

    private static Date atDay(Date time, Date day) {
        if (time == null) {
            return null;
        }
        Calendar t = Calendar.getInstance();
        t.setTime(time);
        Calendar d = Calendar.getInstance();
        d.setTime(day);
        // Sets only year, month and day, leaving hour, minute, second and ms of time unchanged.
        t.set(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH));
        return t.getTime();
    }

    /**
     * On each gang member's unsent timesheet of this entry's day, the first entry that matches it:
     * same job, pay code, start and end time and money value.
     */
    private List<TimesheetEntry> gangEntries(DatabaseHelper helper) {
        List<TimesheetEntry> found = new ArrayList<TimesheetEntry>();
        for (TimesheetGang member : timesheet.timesheetGang.getGang(helper)) {
            Timesheet other = Timesheet.findForUserAndDate(helper, member.id, timesheet.timesheetDate);
            if (other == null) {
                continue;
            }
            for (TimesheetEntry entry : other.getTimesheetEntryList()) {
                // Pay codes are compared by id, dates to the ms; BigDecimal equals also compares
                // scale, so 1.0 and 1.00 do not match.
                if (same(entry.companyNo, companyNo) && same(entry.jobNo, jobNo)
                        && same(entry.payCode.id, payCode.id) && same(entry.startTime, startTime)
                        && same(entry.endTime, endTime) && same(entry.moneyValue, moneyValue)) {
                    found.add(entry);
                    // Only the first match per member is taken, so one duplicate on a member's
                    // sheet is left alone.
                    break;
                }
            }
        }
        return found;
    }

    private static boolean same(Object a, Object b) {
        // Null-safe equality; two nulls count as the same.
        return (a == null) ? b == null : a.equals(b);
    }

    private static boolean inTransaction(DatabaseHelper helper, Callable<Boolean> work) {
        try {
            // Commits when work returns and rolls back when it throws.
            return TransactionManager.callInTransaction(helper.getConnectionSource(), work);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
