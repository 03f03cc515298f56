/*
 * Drives the timesheet screens end to end under Robolectric against a back office that is started
 * for each test, with pay codes, timesheet users, a manual-job property and one job exchanged in
 * setUp. The first test takes one timesheet through time and money entries for a job, an edit, the
 * all-entries list with a manual job and a looked-up job, adding and removing a gang member, and
 * submitting. It ends by reading the CREATE_TIMESHEET message the office received. The second test
 * stores a money entry directly, then checks the sent filter and where new entries go once the
 * timesheet is sent.
 */
package com.selretro.workforce.timesheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.selretro.workforce.timesheet.Screens.idle;
import static com.selretro.workforce.timesheet.Screens.menu;
import static com.selretro.workforce.timesheet.Screens.rows;
import static com.selretro.workforce.timesheet.Screens.select;
import static com.selretro.workforce.timesheet.Screens.setTime;
import static com.selretro.workforce.timesheet.Screens.subAction;
import static com.selretro.workforce.timesheet.Screens.text;
import static com.selretro.workforce.timesheet.Screens.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.timesheet.Timesheet;
import com.selretro.workforce.entities.timesheet.TimesheetEntry;
import com.selretro.workforce.entities.timesheet.TimesheetGang;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOffice;

/** Timesheets: a job's entries, all entries, manual and looked-up jobs, the gang, submitting. */
@RunWith(RobolectricTestRunner.class)
public class TimesheetTest {
    /**
     * Queues replies for the device and records what the device sends back; a new one is started
     * before each test.
     */
    private BackOffice office;
    private DatabaseHelper helper;
    /**
     * Keeps track of the activities it starts, so tearDown can close every one of them.
     */
    private final Screens screens = new Screens();

    @Before
    public void setUp() throws Exception {
        office = StubOffice.start();
        helper = TestSupport.helper();
        // Two pay codes: BAS of type T and EXP of type M. Spinner position 1 later gives a timed
        // entry and position 2 an entry with a value.
        office.queue("eng1", "UPDATE_PAY_CODES", TestSupport.utf("<PayCodesVersion><id>1</id><lastAmended>01022024 10:30:00.000</lastAmended>"
                + "<payCodesList><payCode>BAS</payCode><description>Basic time</description><codeType>T</codeType><vixenCode>B</vixenCode><sequence>1</sequence></payCodesList>"
                + "<payCodesList><payCode>EXP</payCode><description>Expenses</description><codeType>M</codeType><vixenCode>E</vixenCode><sequence>2</sequence></payCodesList>"
                + "</PayCodesVersion>"));
        // eng1 and eng2 are the users the user lookup offers; eng2 is the one added to and then
        // removed from the gang.
        office.queue("eng1", "UPDATE_TIMESHEET_USER_CODES", StubOffice.sized("<TimesheetUserCodeVersion><id>1</id><lastAmended>01022024 10:30:00.000</lastAmended>"
                + "<timesheetUserCodeList><timesheetUserCode>eng1</timesheetUserCode></timesheetUserCodeList>"
                + "<timesheetUserCodeList><timesheetUserCode>eng2</timesheetUserCode></timesheetUserCodeList>"
                + "</TimesheetUserCodeVersion>"));
        // This property turns on manual job input, which the radioManual path in the first test
        // needs.
        office.queue("eng1", "UPDATE_REMOTEJOB_PROPERTIES", TestSupport.utf("<RemoteJobPropertiesVersion><id>1</id><lastAmended>01022024 10:30:00.000</lastAmended>"
                + "<remoteJobPropertiesList><rKey>timesheet.allow.manual.jobid.input</rKey><rValue>true</rValue></remoteJobPropertiesList>"
                + "</RemoteJobPropertiesVersion>"));
        // The only job; its number keeps its leading spaces and is shown unchanged in txtJobNo.
        office.queue("eng1", "NEWJOB_MSG", StubOffice.job(1, "  4711  1C", "Leaking tap", "1 High Street"));
        // Delivers every queued message to the device, so the tests find pay codes, users and the
        // job in the database.
        TestSupport.exchange();
    }

    @After
    public void tearDown() {
        screens.closeAll();
        StubOffice.stop(office);
    }

    @Test
    public void entriesAreAddedEditedListedAndTheTimesheetIsSent() throws Exception {
        // The first job is the one queued in setUp, since no other job exists.
        JobDetails job = JobDetails.findAll(helper).get(0);
        // as the job screen opens the job's entries (AbstractJobActivity.showTimesheetEntries)
        Timesheet timesheet = Timesheet.findOrCreateInTransaction(helper, TimesheetGang.findOrCreateLead(helper, "eng1"));
        // The list screen reads the timesheet and the job from the extras "timesheetId" and
        // "jobDetailsId".
        Intent forJob = new Intent().putExtra("timesheetId", timesheet.id).putExtra("jobDetailsId", job.id);
        TimesheetEntryListForJobActivity list = screens.start(TimesheetEntryListForJobActivity.class, forJob);
        assertEquals("  4711  1C", text(list, R.id.txtJobNo));

        // a time entry: a zero time is refused first
        TimesheetEntryAddForJobActivity add = screens.start(TimesheetEntryAddForJobActivity.class, subAction(list));
        // The add screen shows the list's job address, so the intent built by subAction(list)
        // carries that job.
        assertEquals("1 High Street", text(add, R.id.txtSite));
        select(add, R.id.spnRate, 1);
        type(add, R.id.edtComments, "Washer");
        add.findViewById(R.id.btnSave).performClick();
        // Saving with both time pickers untouched gives a zero duration; the screen shows the
        // toast and stays open.
        assertEquals("TIME CANNOT BE ZERO", ShadowToast.getTextOfLatestToast());
        setTime(add, R.id.timePickerStart, 8, 0);
        setTime(add, R.id.timePickerEnd, 10, 30);
        // 8:00 to 10:30 is shown as hours:minutes, "2:30".
        assertEquals("2:30", text(add, R.id.txtTimeTotal));
        add.findViewById(R.id.btnSave).performClick();
        assertTrue(add.isFinishing());

        // a money entry
        add = screens.start(TimesheetEntryAddForJobActivity.class, subAction(list));
        // Position 2 is the money pay code, so a value is typed and no times are set.
        select(add, R.id.spnRate, 2);
        type(add, R.id.edtValue, "12.5");
        type(add, R.id.edtComments, "Parts");
        add.findViewById(R.id.btnSave).performClick();
        assertTrue(add.isFinishing());

        // Resuming reloads the list, so both saved entries appear.
        screens.resume(list);
        ListView lv = list.findViewById(R.id.listView1);
        assertEquals(2, rows(list));
        // Each total counts one kind of entry: hours come from the time entry, value from the
        // money entry, with two decimals (12.5 shows as 12.50).
        assertEquals("Time: 2:30", ((TextView) list.findViewById(R.id.txtTotalHours)).getText().toString());
        assertEquals("Value: 12.50", ((TextView) list.findViewById(R.id.txtTotalValue)).getText().toString());

        // the time entry edited: ends at 11:00
        int row = ((TimesheetEntry) lv.getItemAtPosition(0)).moneyValue == null ? 0 : 1;
        // The row whose moneyValue is null is the time entry. Clicking it starts the edit screen,
        // and that intent is read from the list's next started activity.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
        TimesheetEntryEditForJobActivity edit = screens.start(TimesheetEntryEditForJobActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("Washer", ((EditText) edit.findViewById(R.id.edtComments)).getText().toString());
        setTime(edit, R.id.timePickerEnd, 11, 0);
        type(edit, R.id.edtComments, "Washer and seat");
        edit.findViewById(R.id.button1).performClick();
        assertTrue(edit.isFinishing());
        // Reloads the entry from the database, so the assertions check what was saved rather than
        // the screen.
        TimesheetEntry edited = TimesheetEntry.findForId(helper, ((TimesheetEntry) lv.getItemAtPosition(row)).id);
        // The comment is stored with "Manual - " in front of the typed text.
        assertEquals("Manual - Washer and seat", edited.comment);
        // The start stays at 8:00 and the end is now 11:00: 3 hours, or 3 × 3600000 ms.
        assertEquals(3 * 3600000L, edited.getTimeDuration());

        // all entries: one for a manual job, one for a job from the lookup
        menu(list, R.id.itemViewAll);
        TimesheetEntryListAllActivity all = screens.start(TimesheetEntryListAllActivity.class, shadowOf(list).getNextStartedActivity());
        add = screens.start(TimesheetEntryAddForJobActivity.class, subAction(all));
        // The radio button starts ManualJobActivity for a result; its intent is kept so the result
        // can be handed back.
        add.<View>findViewById(R.id.radioManual).performClick();
        Intent manualIntent = shadowOf(add).getNextStartedActivity();
        ManualJobActivity manual = screens.start(ManualJobActivity.class, manualIntent);
        type(manual, R.id.edtSub, "7");
        type(manual, R.id.edtDesc, "Fence repair");
        manual.findViewById(R.id.btnConfirm).performClick();
        // Confirm with no job number shows this toast and returns no job.
        assertEquals("PLEASE ENTER JOB NUMBER", ShadowToast.getTextOfLatestToast());
        type(manual, R.id.edtJob, "1234");
        manual.findViewById(R.id.btnConfirm).performClick();
        // Robolectric does not pass results between activities by itself, so the manual screen's
        // result intent is given to the add screen here.
        shadowOf(add).receiveResult(manualIntent, Activity.RESULT_OK, shadowOf(manual).getResultIntent());
        // Job 1234, sub 7 comes back in the same padded form as the queued job, and a manual job's
        // site reads "Indirect Job".
        assertEquals("  1234  7C", text(add, R.id.txtJobNo));
        assertEquals("Indirect Job", text(add, R.id.txtSite));
        select(add, R.id.spnRate, 1);
        setTime(add, R.id.timePickerStart, 13, 0);
        setTime(add, R.id.timePickerEnd, 14, 0);
        type(add, R.id.edtComments, "Panels");
        add.findViewById(R.id.btnSave).performClick();
        assertTrue(add.isFinishing());

        add = screens.start(TimesheetEntryAddForJobActivity.class, subAction(all));
        add.<View>findViewById(R.id.radioRemote).performClick();
        Intent lookupIntent = shadowOf(add).getNextStartedActivity();
        JobLookupActivity lookup = screens.start(JobLookupActivity.class, lookupIntent);
        ListView jobs = lookup.findViewById(R.id.listView1);
        // The lookup lists the one job queued in setUp.
        assertEquals(1, jobs.getAdapter().getCount());
        // Clicking position 0 picks that job as the lookup's result.
        jobs.performItemClick(null, 0, 0);
        shadowOf(add).receiveResult(lookupIntent, Activity.RESULT_OK, shadowOf(lookup).getResultIntent());
        assertEquals("  4711  1C", text(add, R.id.txtJobNo));
        select(add, R.id.spnRate, 2);
        type(add, R.id.edtValue, "3");
        type(add, R.id.edtComments, "Parking");
        add.findViewById(R.id.btnSave).performClick();
        assertTrue(add.isFinishing());

        screens.resume(all);
        // Four entries: the time and money entries for the job, plus the manual-job entry and the
        // looked-up-job entry.
        assertEquals(4, rows(all));
        // 3:00 from the edited entry plus 1:00 from 13:00–14:00 gives 4:00; 12.50 plus 3 gives
        // 15.50.
        assertEquals("Time: 4:00", ((TextView) all.findViewById(R.id.txtTotalHours)).getText().toString());
        assertEquals("Value: 15.50", ((TextView) all.findViewById(R.id.txtTotalValue)).getText().toString());

        // the user lookup adds eng2 to the team, the gang lookup removes them again
        TimesheetListActivity timesheets = screens.start(TimesheetListActivity.class, new Intent());
        // The add-member menu item starts the user lookup for a result.
        menu(timesheets, R.id.itemAddMember);
        Intent usersIntent = shadowOf(timesheets).getNextStartedActivity();
        TimesheetUserLookupActivity users = screens.start(TimesheetUserLookupActivity.class, usersIntent);
        tick(users, "eng2");
        // The confirm button counts ticked rows, one here.
        assertEquals("Add(1)", ((Button) users.findViewById(R.id.btnConfirm)).getText().toString());
        users.findViewById(R.id.btnConfirm).performClick();
        shadowOf(timesheets).receiveResult(usersIntent, Activity.RESULT_OK, shadowOf(users).getResultIntent());
        screens.resume(timesheets);
        assertEquals("USER ENG2 ADDED TO TEAM", ShadowToast.getTextOfLatestToast());
        // The count is 1 after adding eng2, so the lead created for eng1 is not counted as a gang
        // member.
        assertEquals(1, TimesheetGang.getGangMembers(helper).size());

        menu(timesheets, R.id.itemDeleteMember);
        Intent gangIntent = shadowOf(timesheets).getNextStartedActivity();
        // The gang lookup lists current gang members; ticking eng2 there marks them for removal.
        TimesheetGangLookupActivity gang = screens.start(TimesheetGangLookupActivity.class, gangIntent);
        tick(gang, "eng2");
        assertEquals("Delete(1)", ((Button) gang.findViewById(R.id.btnConfirm)).getText().toString());
        gang.findViewById(R.id.btnConfirm).performClick();
        shadowOf(timesheets).receiveResult(gangIntent, Activity.RESULT_OK, shadowOf(gang).getResultIntent());
        screens.resume(timesheets);
        assertEquals("USER ENG2 REMOVED FROM TEAM", ShadowToast.getTextOfLatestToast());
        assertEquals(0, TimesheetGang.getGangMembers(helper).size());

        // the timesheet is ticked and submitted; the back office receives it
        ListView tsList = timesheets.findViewById(R.id.listView1);
        // All entries so far belong to one timesheet.
        assertEquals(1, rows(timesheets));
        ((CheckBox) tsList.getChildAt(0).findViewById(R.id.checkBox1)).setChecked(true);
        // Ticking the row's checkbox updates the count on the submit button.
        assertEquals("Submit (1)", ((Button) timesheets.findViewById(R.id.btnSubmit)).getText().toString());
        timesheets.findViewById(R.id.btnSubmit).performClick();
        assertEquals("SUBMITTED 1 TIME SHEET", ShadowToast.getTextOfLatestToast());
        // Submitting sets the timesheet's sentDate locally before anything is exchanged.
        assertNotNull(Timesheet.findForId(helper, timesheet.id).sentDate);
        // The second exchange sends the submitted timesheet to the office.
        TestSupport.exchange();
        BackOffice.Received sent = null;
        // Keeps the last CREATE_TIMESHEET message received.
        for (BackOffice.Received r : office.received()) if (r.type.equals("CREATE_TIMESHEET")) sent = r;
        assertNotNull(sent);
        String xml = StubOffice.sizedText(sent);
        // The message holds the manual job number, the money entry's prefixed comment and the lead
        // user; the XML is the failure message.
        assertTrue(xml, xml.contains("  1234  7C") && xml.contains("Manual - Parking") && xml.contains("eng1"));
    }

    @Test
    public void allEntriesOfOneTimesheetFollowTheSentFilter() throws Exception {
        // Uses the same lead and the same find-or-create call as the first test, giving one unsent
        // timesheet.
        Timesheet timesheet = Timesheet.findOrCreateInTransaction(helper, TimesheetGang.findOrCreateLead(helper, "eng1"));
        TimesheetEntry entry = new TimesheetEntry();
        entry.timesheet = timesheet;
        entry.companyNo = 1;
        entry.jobNo = "J1";
        entry.description = "Survey";
        entry.address = "Site";
        entry.comment = "Manual - Survey";
        // The second pay code in use is paired with a money value, which makes this a money entry.
        entry.payCode = com.selretro.workforce.entities.timesheet.staticcodes.PayCode.findAllInUse(helper).get(1);
        entry.moneyValue = new java.math.BigDecimal("5.00");
        entry.userCreated = true;
        // The returned flag is true when the entry is stored.
        assertTrue(entry.createInTransaction(helper, false));

        // With a timesheetId extra, the list shows only that timesheet's entries.
        TimesheetEntryListAllActivity all = screens.start(TimesheetEntryListAllActivity.class, new Intent().putExtra("timesheetId", timesheet.id));
        assertEquals(1, rows(all));
        // Position 1 is Sent; the entry's timesheet is not sent yet, so no rows remain and the
        // value total is 0.00.
        select(all, R.id.spnStatus, 1); // Sent
        assertEquals(0, rows(all));
        assertEquals("Value: 0.00", ((TextView) all.findViewById(R.id.txtTotalValue)).getText().toString());

        // a sent timesheet's entries stay listed under Sent, and new entries go to a new timesheet
        timesheet.sentDate = new java.util.Date();
        // Stores the sentDate, and refresh reloads the list without restarting the screen.
        timesheet.update(helper);
        all.refresh();
        assertEquals(1, rows(all));
        // Once its timesheet is sent, adding from this list no longer targets it.
        Intent addIntent = subAction(all);
        // -1 means no job. The default of 0 separates a missing extra from -1.
        assertEquals(-1, addIntent.getIntExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", 0));
        // Defaulting to timesheet.id makes a missing extra fail this check.
        assertTrue(timesheet.id != addIntent.getIntExtra("com.selretro.workforce.intent.extra.TIMESHEET_ID", timesheet.id));
        // The timesheet named in the intent exists and is unsent.
        assertNull(Timesheet.findForId(helper, addIntent.getIntExtra("com.selretro.workforce.intent.extra.TIMESHEET_ID", 0)).sentDate);

        // the money entry made a time entry: its times fall on the timesheet's day
        TimesheetEntryEditForJobActivity edit = screens.start(TimesheetEntryEditForJobActivity.class, new Intent().putExtra("timesheetEntryId", entry.id));
        // Position 0 switches the entry to a timed pay code, so times are needed.
        select(edit, R.id.spnRate, 0);
        setTime(edit, R.id.timePickerStart, 13, 0);
        setTime(edit, R.id.timePickerEnd, 14, 0);
        edit.findViewById(R.id.button1).performClick();
        assertTrue(edit.isFinishing());
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The expected start is the timesheet's date with 00:00 replaced by 13:00, so it holds
        // only when timesheetDate falls at midnight.
        assertEquals(day.format(timesheet.timesheetDate).replace("00:00", "13:00"), day.format(TimesheetEntry.findForId(helper, entry.id).startTime));
    }

    /** Ticks the lookup row of the user. */
    private static void tick(Activity a, String user) {
        // Only rows that have views (the list's children) are searched.
        ListView lv = a.findViewById(R.id.listView1);
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            if (((TextView) row.findViewById(R.id.txtUser)).getText().toString().equals(user)) {
                ((CheckBox) row.findViewById(R.id.checkBox1)).setChecked(true);
                // Idling lets the checkbox listener run, for example to update the button count,
                // before the caller checks it.
                idle();
                return;
            }
        }
        // Fails the test when no row shows that user.
        fail("no row " + user);
    }
}
