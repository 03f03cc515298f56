package com.selretro.workforce.vanstock;

import static com.selretro.workforce.timesheet.Screens.rows;
import static com.selretro.workforce.timesheet.Screens.select;
import static com.selretro.workforce.timesheet.Screens.subAction;
import static com.selretro.workforce.timesheet.Screens.text;
import static com.selretro.workforce.timesheet.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.selretro.workforce.R;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.vanstock.Vanstock;
import com.selretro.workforce.entities.vanstock.VanstockEntry;
import com.selretro.workforce.timesheet.Screens;
import com.selretro.workforce.timesheet.StubOffice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.List;

import backoffice.BackOffice;

/** Van stock: a job's entries from the code lookup, editing, the status filters, submitting. */
@RunWith(RobolectricTestRunner.class)
public class VanstockTest {
    /**
     * Extra key under which screens pass the van stock id.
     */
    private static final String VS_ID = "com.selretro.workforce.intent.extra.VANSTOCK_ID";
    private BackOffice office;
    private DatabaseHelper helper;
    private final Screens screens = new Screens();
    private JobDetails job;

    @Before
    public void setUp() throws Exception {
        office = StubOffice.start();
        helper = TestSupport.helper();
        // Two of the three codes start with "P", which the lookup filter below relies on.
        office.queue("eng1", "UPDATE_VANSTOCK_PRODUCTS", StubOffice.sized("<VanStockProductsVersion><id>1</id><lastAmended>01022024 10:30:00.000</lastAmended>"
                + "<vanStockProductsList><vanStockProduct>P100</vanStockProduct><description>Tap washer</description></vanStockProductsList>"
                + "<vanStockProductsList><vanStockProduct>P200</vanStockProduct><description>Copper pipe 15mm</description></vanStockProductsList>"
                + "<vanStockProductsList><vanStockProduct>Q300</vanStockProduct><description>Fuse</description></vanStockProductsList>"
                + "</VanStockProductsVersion>"));
        office.queue("eng1", "NEWJOB_MSG", StubOffice.job(1, "  4711  1C", "Leaking tap", "1 High Street"));
        TestSupport.exchange();
        job = JobDetails.findAll(helper).get(0);
    }

    @After
    public void tearDown() {
        screens.closeAll();
        StubOffice.stop(office);
    }

    @Test
    public void entriesAreAddedFromTheLookupEditedFilteredAndSent() throws Exception {
        // as the job screen opens its van stock (AbstractJobActivity.showVanstockEntries)
        Vanstock vanstock = Vanstock.findOrCreate(helper, job);
        Intent forJob = new Intent().putExtra(VS_ID, vanstock.id)
                .putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", job.id);
        VanstockEntryListForJobActivity list = screens.start(VanstockEntryListForJobActivity.class, forJob);
        assertEquals("  4711  1C", text(list, R.id.txtJobNo));
        // The buttons are hidden while the job has no entries.
        assertEquals(View.GONE, list.findViewById(R.id.rlButtons).getVisibility());

        // P-codes looked up; a zero quantity is refused
        VanstockCodeLookupActivity lookup = screens.start(VanstockCodeLookupActivity.class, subAction(list));
        type(lookup, R.id.edtCodeStarts, "P");
        assertEquals(2, rows(lookup));
        ListView codes = lookup.findViewById(R.id.listView1);
        // Row 0 is P100 (Tap washer) and row 1 is P200.
        codes.performItemClick(null, 0, 0);
        VanstockEntryEditActivity edit = screens.start(VanstockEntryEditActivity.class, shadowOf(lookup).getNextStartedActivity());
        assertEquals("Tap washer", text(edit, R.id.txtDesc1));
        // A new entry starts at quantity 0.00, which save refuses.
        assertEquals("0.00", text(edit, R.id.edtQty));
        edit.findViewById(R.id.btnSave).performClick();
        assertEquals("PLEASE ENTER THE QUANTITY REQUIRED", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.edtQty, "2");
        edit.findViewById(R.id.btnSave).performClick();
        assertTrue(edit.isFinishing());

        // The lookup screen stays open, so its list picks the second code.
        codes.performItemClick(null, 1, 1);
        edit = screens.start(VanstockEntryEditActivity.class, shadowOf(lookup).getNextStartedActivity());
        // The quantity is kept to two places: 3.456 gives 3.46.
        type(edit, R.id.edtQty, "3.456");
        edit.findViewById(R.id.btnSave).performClick();

        screens.resume(list);
        assertEquals(2, rows(list));
        assertEquals("Submit (2)", ((Button) list.findViewById(R.id.btnSubmit)).getText().toString());

        // the first entry edited
        ListView lv = list.findViewById(R.id.listView1);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        edit = screens.start(VanstockEntryEditActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("2.00", text(edit, R.id.edtQty));
        type(edit, R.id.edtQty, "5");
        edit.findViewById(R.id.btnSave).performClick();
        screens.resume(list);
        List<VanstockEntry> entries = VanstockEntry.findEntriesForJob(helper, job, null, VanstockEntry.ALL);
        assertEquals(new BigDecimal("5.00"), entries.get(0).quantity);
        assertEquals(new BigDecimal("3.46"), entries.get(1).quantity);

        // submitted: the unsent list empties, the sent one holds both and offers no edit
        list.findViewById(R.id.btnSubmit).performClick();
        // Submitting asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals("SUBMITTED 2 VAN STOCK ENTRIES", ShadowToast.getTextOfLatestToast());
        // The list shows unsent entries by default, so it is empty after submit.
        assertEquals(0, rows(list));
        // Position 1 is Sent on this screen. On the van stock list below, 1 is unsent and 2 is
        // sent.
        select(list, R.id.spnStatus, 1);
        assertEquals(2, rows(list));
        // The buttons are hidden under Sent as well.
        assertEquals(View.GONE, list.findViewById(R.id.rlButtons).getVisibility());
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        // A sent entry opens no edit screen.
        assertNull(shadowOf(list).getNextStartedActivity());

        TestSupport.exchange();
        BackOffice.Received sent = null;
        for (BackOffice.Received r : office.received()) if (r.type.equals("CREATE_VANSTOCK")) sent = r;
        assertNotNull(sent);
        String xml = StubOffice.sizedText(sent);
        // The quantity is sent with two places, and the job number keeps its spaces.
        assertTrue(xml, xml.contains("P100") && xml.contains("5.00") && xml.contains("P200") && xml.contains("  4711  1C"));

        // the van stock list filters by status: all, unsent, sent
        VanstockListActivity all = screens.start(VanstockListActivity.class, new Intent());
        // The job has one van stock, which is sent, so it is listed under All and Sent but not
        // unsent.
        assertEquals(1, rows(all));
        select(all, R.id.spnStatus, 1);
        assertEquals(0, rows(all));
        select(all, R.id.spnStatus, 2);
        assertEquals(1, rows(all));
    }

    @Test
    public void aDeletedVanstockIsMadeAgainForTheJobOnAdd() throws Exception {
        Vanstock vanstock = Vanstock.findOrCreate(helper, job);
        VanstockEntryListForJobActivity list = screens.start(VanstockEntryListForJobActivity.class, new Intent()
                .putExtra(VS_ID, vanstock.id).putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", job.id));
        assertTrue(vanstock.delete(helper));
        // The list is re-queried after the delete, so it shows no rows.
        list.refresh();
        assertEquals(0, rows(list));
        // Adding makes a new van stock for the job, because the one the screen was given is gone.
        Intent lookup = subAction(list);
        Vanstock made = Vanstock.findForId(helper, lookup.getIntExtra(VS_ID, 0));
        assertEquals(job.jobNo, made.jobNo);
        // The ids are compared as int values, since != on two Integer objects compares references.
        assertTrue(made.id.intValue() != vanstock.id.intValue());
    }
}
