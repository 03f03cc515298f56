/*
 * Exercises timesheets for a lead engineer and their gang through the entity finders. It creates
 * the lead's timesheet, a default pay code, and entries on unsaved jobs, then checks the totals,
 * when a timesheet can be sent, the state change on sending, and deletion. When the withGang flag
 * is true on create, conclude, copy and delete, the change is also applied to the gang members'
 * timesheets. Each test releases the shared helper afterwards.
 */
package com.selretro.workforce.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.timesheet.Timesheet;
import com.selretro.workforce.entities.timesheet.TimesheetEntry;
import com.selretro.workforce.entities.timesheet.TimesheetGang;
import com.selretro.workforce.entities.timesheet.staticcodes.PayCode;
import com.selretro.workforce.messaging.MessageImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimesheetTest {

    /**
     * One hour in milliseconds; entry times are offsets from the timesheet's date.
     */
    private static final long HOUR = 3600000L;

    private final DatabaseHelper helper = TestSupport.helper();

    @After
    public void release() {
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void entriesAreSavedTotalledSentAndDeletedThroughTheFinders() throws Exception {
        TimesheetGang lead = TimesheetGang.findOrCreateLead(helper, "eng1");
        Timesheet timesheet = Timesheet.findOrCreateInTransaction(helper, lead);
        // A second lookup returns the same timesheet, so the lead has only one for the day.
        assertEquals(timesheet.id, Timesheet.findOrCreate(helper, lead).id);
        PayCode pay = PayCode.createDefaultPayCode(helper);
        JobDetails job = job("J100");
        JobDetails other = job("J200");

        // Start time is 8 hours past timesheetDate. The entries made below are: worked, 2 hours
        // and closed, on J100; an expense with no times, on J100; and travel on J200, started 3
        // hours later with no end, so still open.
        long start = timesheet.timesheetDate.getTime() + 8 * HOUR;
        TimesheetEntry worked = entry(timesheet, job, pay, start, start + 2 * HOUR, false);
        TimesheetEntry expense = entry(timesheet, job, pay, null, null, false);
        expense.moneyValue = new BigDecimal("40.00");
        // The money value only reaches the stored row through update.
        expense.update(helper, false);
        TimesheetEntry travel = entry(timesheet, other, pay, start + 3 * HOUR, null, false);

        assertEquals(2, TimesheetEntry.findEntriesForJob(helper, job).size());
        // No J100 entry is open: worked has an end and expense has no start. The travel entry,
        // started with no end, is J200's current entry.
        assertNull(TimesheetEntry.getCurrentTimeSheetEntryForJob(helper, job));
        assertEquals(travel.id, TimesheetEntry.getCurrentTimeSheetEntryForJob(helper, other).id);
        assertEquals(2, TimesheetEntry.getIdsForUnsentEntriesForJob(helper, "J100").size());
        assertTrue(TimesheetEntry.payCodeFoundOnEntry(helper, pay));
        // formatTime gives hours:minutes, so a 2-hour entry shows as "2:00".
        assertEquals("2:00", TimesheetEntry.findForId(helper, worked.id).formatTime());

        // The third argument picks the state. Here 1 returns the unsent timesheet; once sentDate
        // is stored below, 2 returns it instead.
        List<Timesheet> unsent = Timesheet.findAll(helper, lead.id, 1);
        assertEquals(1, unsent.size());
        // Only the closed 2-hour entry counts toward the time total; the 40.00 comes from the
        // expense.
        assertEquals(2 * HOUR, unsent.get(0).totalTimeDuration.longValue());
        assertEquals(new BigDecimal("40.00"), unsent.get(0).totalMoneyValue);
        // the open travel entry keeps the timesheet from being sent until it is concluded
        assertFalse(unsent.get(0).canBeSent(helper));
        assertEquals("Not Concluded", travel.getProblem());
        // Ending travel at start + 4 hours adds its one hour, so the total becomes 3:00.
        travel.endTime = new Date(start + 4 * HOUR);
        assertTrue(travel.concludeInTransaction(helper, false));
        // Reloading picks up the totals recomputed by the conclusion.
        timesheet = Timesheet.findAll(helper, null, 0).get(0);
        assertTrue(timesheet.canBeSent(helper));
        assertEquals("3:00", timesheet.formatTime());

        // the submit of the timesheet list: sent date stored, then the message
        timesheet.sentDate = new Date();
        timesheet.update(helper);
        MessageImpl message = new MessageImpl();
        timesheet.populateMessage(helper, message);
        assertEquals(Timesheet.MSG_NAME, message.getType());
        // The payload is an int length followed by that many bytes of XML.
        byte[] xml = new byte[message.readInt()];
        message.readBytes(xml);
        String text = new String(xml);
        // The XML carries the user, the default pay code BAS, the J200 entry and the expense
        // amount.
        assertTrue(text, text.contains("<userName>eng1</userName>") && text.contains("<payCode>BAS</payCode>")
                && text.contains("<jobNo>J200</jobNo>") && text.contains("<moneyValue>40.00</moneyValue>"));
        // Storing sentDate moves the timesheet from state 1 to state 2 and leaves no unsent J100
        // entries.
        assertEquals(0, Timesheet.findAll(helper, lead.id, 1).size());
        assertEquals(1, Timesheet.findAll(helper, lead.id, 2).size());
        assertEquals(0, TimesheetEntry.getIdsForUnsentEntriesForJob(helper, "J100").size());

        // Deleting the expense leaves only the worked entry on J100.
        assertTrue(expense.deleteEntry(helper, false));
        assertEquals(1, TimesheetEntry.findEntriesForJob(helper, job).size());
        // Deleting the timesheet also removes its entries, so the J200 travel entry is gone.
        assertTrue(timesheet.delete(helper, false));
        assertNull(Timesheet.findForId(helper, timesheet.id));
        assertEquals(0, TimesheetEntry.findEntriesForJob(helper, other).size());
    }

    @Test
    public void theLeadsEntriesAreMadeConcludedAndDeletedForTheGangToo() throws Exception {
        TimesheetGang lead = TimesheetGang.findOrCreateLead(helper, "eng1");
        // eng2 joins the gang as a member alongside the lead.
        TimesheetGang member = TimesheetGang.addMember(helper, "eng2");
        Timesheet timesheet = Timesheet.findOrCreate(helper, lead);
        JobDetails job = job("J100");
        long start = timesheet.timesheetDate.getTime() + 9 * HOUR;
        // Creating with the gang flag also copies the entry into the member's timesheet for that
        // date.
        TimesheetEntry entry = entry(timesheet, job, PayCode.createDefaultPayCode(helper), start, null, true);

        // The member's timesheet is found by the member's id and the entry's date.
        Timesheet memberSheet = Timesheet.findForUserAndDate(helper, member.id, new Date(start));
        assertEquals(1, Timesheet.findUnsentTimesheetGangMember(helper, member).size());
        assertEquals(1, memberSheet.getTimesheetEntryList().size());
        // the member's copy is not the lead's current entry
        assertEquals(entry.id, TimesheetEntry.getCurrentTimeSheetEntryForJob(helper, job).id);

        entry.endTime = new Date(start + HOUR);
        // Concluding with the gang flag copies the end time to the member's copy, and leaves the
        // job with no current entry.
        assertTrue(entry.concludeInTransaction(helper, true));
        TimesheetEntry copy = Timesheet.findForId(helper, memberSheet.id).getTimesheetEntryList().get(0);
        assertEquals(entry.endTime, copy.endTime);
        assertNull(TimesheetEntry.getCurrentTimeSheetEntryForJob(helper, job));

        // Copying with the gang flag adds an entry to the member's timesheet as well, so it now
        // holds two.
        assertTrue(entry.copyEntry(helper, true));
        assertEquals(2, Timesheet.findForId(helper, memberSheet.id).getTimesheetEntryList().size());
        // Deleting with the gang flag removes the matching entry from the member's timesheet,
        // leaving one.
        assertTrue(entry.deleteEntry(helper, true));
        assertEquals(1, Timesheet.findForId(helper, memberSheet.id).getTimesheetEntryList().size());

        // Deleting the lead's timesheet with the gang flag also removes the member's unsent
        // timesheet, along with every entry for the job.
        assertTrue(Timesheet.findForId(helper, timesheet.id).delete(helper, true));
        assertEquals(0, Timesheet.findUnsentTimesheetGangMember(helper, member).size());
        assertEquals(0, TimesheetEntry.findEntriesForJob(helper, job).size());
    }

    /**
     * Builds an unsaved job with only the company and job numbers, which are the two fields entry
     * copies from it.
     */
    private static JobDetails job(String jobNo) {
        JobDetails job = new JobDetails();
        job.companyNo = 1;
        job.jobNo = jobNo;
        return job;
    }

    /**
     * A null start or end leaves that time unset, as the expense entry needs. create must report
     * success.
     */
    private TimesheetEntry entry(Timesheet timesheet, JobDetails job, PayCode pay, Long start, Long end,
                                 boolean withGang) throws Exception {
        TimesheetEntry entry = new TimesheetEntry();
        entry.timesheet = timesheet;
        entry.companyNo = job.companyNo;
        entry.jobNo = job.jobNo;
        entry.description = "Boiler service";
        entry.comment = "Work hours:";
        entry.payCode = pay;
        entry.startTime = (start == null) ? null : new Date(start);
        entry.endTime = (end == null) ? null : new Date(end);
        assertTrue(entry.create(helper, withGang));
        return entry;
    }
}
