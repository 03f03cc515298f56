/*
 * Drives the job SOR screens end to end under Robolectric. setUp stores a user, a work-in-progress
 * job and three schedule-of-rate codes under the job's short code. The test then opens the job's
 * SOR list, follows its lookup intent into SorListActivity, picks codes there and saves quantities
 * in JobSorEditActivity. Each screen runs in its own try-with-resources controller, and the intent
 * one screen starts is captured from its shadow and used to build the next, so the list must be
 * opened before the lookup, and the lookup before the editor. Results are checked through freshly
 * built list rows and through JobSchedOfRate.findForJob.
 */
package com.selretro.workforce.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobSchedOfRate;
import com.selretro.workforce.entities.job.JobStage;
import com.selretro.workforce.entities.job.staticcodes.SchedOfRate;
import com.selretro.workforce.job.sors.JobSorEditActivity;
import com.selretro.workforce.job.sors.JobSorListActivity;
import com.selretro.workforce.job.sors.SorListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A job's SORs listed, two added from the SOR list with quantities, one edited. */
@RunWith(RobolectricTestRunner.class)
public class SorJobTest {
    /**
     * Set in setUp; sor() stores codes through it and the test reads the job's rates back through
     * it after the screens close.
     */
    private DatabaseHelper helper;
    /**
     * Every SOR hangs off this job: its shortCode is copied onto each stored SchedOfRate, and its
     * id is used to read the job's rates back.
     */
    private JobDetails job;

    @Before
    public void setUp() throws Exception {
        // The user is stored before the helper is fetched and the job is created, the same order
        // the other fixtures in these tests use.
        TestSupport.storeUser(1);
        helper = TestSupport.helper();
        job = PhotoJobTest.storeJob(helper, "123456001", JobStage.WIP);
        // Two of the three codes start with "PLB", so the "PLB" search in addFromSorList must list
        // exactly two rows; ELE001 is the code the filter leaves out.
        sor("PLB001", "Renew tap washer");
        sor("PLB002", "Clear blocked waste");
        sor("ELE001", "Renew socket");
    }

    /**
     * Stores one SchedOfRate under the job's short code with the given code and first description
     * line, which the job's SOR list later shows as txtCode and txtDesc.
     */
    private void sor(String code, String desc) throws Exception {
        SchedOfRate sor = new SchedOfRate();
        sor.shortCode = job.shortCode;
        sor.code = code;
        sor.desc1 = desc;
        helper.getCachedDao(SchedOfRate.class).create(sor);
    }

    /** Looks up codes starting with "PLB", taps the one at position and answers its editor. */
    private void addFromSorList(Intent lookup, int position, String required, String done) {
        // The same lookup intent is reused on every call, so each call builds a fresh
        // SorListActivity and closes it when the block ends.
        try (ActivityController<SorListActivity> c = Robolectric.buildActivity(SorListActivity.class, lookup).setup()) {
            ((EditText) c.get().findViewById(R.id.edtCodeStarts)).setText("PLB");
            // Go runs the search on the typed prefix; the count check that follows proves ELE001
            // was excluded.
            c.get().findViewById(R.id.btnGo).performClick();
            ListView list = c.get().findViewById(R.id.listView1);
            assertEquals(2, list.getAdapter().getCount());
            // Tapping a row either starts the editor for that code or, for a code already on the
            // job, starts nothing and shows a toast.
            list.performItemClick(null, position, position);
            Intent edit = shadowOf(c.get()).getNextStartedActivity();
            // A null required quantity means the caller expects the tap to be refused, so no
            // started activity may be recorded.
            if (required == null) {
                assertEquals(null, edit);
                return;
            }
            save(edit, required, done);
        }
    }

    /**
     * Fills both quantity fields, presses Save and returns the activity so the caller can check
     * isFinishing(): a refused save leaves it open with a toast, an accepted one finishes it.
     */
    private JobSorEditActivity save(Intent edit, String required, String done) {
        try (ActivityController<JobSorEditActivity> c = Robolectric.buildActivity(JobSorEditActivity.class, edit).setup()) {
            ((EditText) c.get().findViewById(R.id.edtRequired)).setText(required);
            ((EditText) c.get().findViewById(R.id.edtDone)).setText(done);
            c.get().findViewById(R.id.btnSave).performClick();
            return c.get();
        }
    }

    /**
     * Asks the adapter for a new view of the row (no convertView) and reads one TextView, so the
     * value is what the adapter renders even if the ListView has no laid-out child for that
     * position.
     */
    private static String row(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void sorsAreAddedFromTheListEditedAndFiltered() {
        // Intent the job menu's "Job SORs" option would start; it is reused to open the list three
        // times, so each opening reloads from the database.
        Intent jobSors = PhotoJobTest.fromJobMenu(job, "Job SORs");
        Intent lookup;
        try (ActivityController<JobSorListActivity> c = Robolectric.buildActivity(JobSorListActivity.class, jobSors).setup()) {
            // The job starts with no SORs.
            assertEquals(0, ((ListView) c.get().findViewById(R.id.listView1)).getAdapter().getCount());
            // The sub-action icon opens the SOR lookup; its intent is kept so every later add
            // opens SorListActivity with the same extras.
            c.get().findViewById(R.id.imgSubAction).performClick();
            lookup = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(SorListActivity.class.getName(), lookup.getComponent().getClassName());
        }
        // PLB001 is added with 3 required and 1 done, then PLB002 with 2 required and 0 done;
        // these numbers return below as "3.00" and "1.00" and, after the edit, as complete and
        // outstanding.
        addFromSorList(lookup, 0, "3", "1");
        addFromSorList(lookup, 1, "2", "0");
        // The same code twice is refused with the code's message.
        addFromSorList(lookup, 0, null, null);
        assertEquals("SOR CODE(PLB001) IS ALREADY LOADED AGAINST THE JOB.\nPLEASE ADJUST QUANTITIES.",
                ShadowToast.getTextOfLatestToast());

        try (ActivityController<JobSorListActivity> c = Robolectric.buildActivity(JobSorListActivity.class, jobSors).setup()) {
            ListView list = c.get().findViewById(R.id.listView1);
            // Still two rows: the refused third tap stored nothing.
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("PLB001", row(list, 0, R.id.txtCode));
            assertEquals("Renew tap washer", row(list, 0, R.id.txtDesc));
            // Quantities are shown with two decimals, so 3 appears as "3.00".
            assertEquals("3.00", row(list, 0, R.id.txtReq));
            assertEquals("1.00", row(list, 0, R.id.txtDone));

            // Tapping a row edits it: more done than required is refused, then the required is done.
            list.performItemClick(null, 0, 0);
            Intent edit = shadowOf(c.get()).getNextStartedActivity();
            // 4 done against 3 required is refused with a toast, and the editor stays open.
            JobSorEditActivity editor = save(edit, "3", "4");
            assertEquals("DONE QUANTITY CANNOT BE GREATER THAN REQUIRED", ShadowToast.getTextOfLatestToast());
            assertFalse(editor.isFinishing());
            // 3.001 done against 3 required is accepted and the editor finishes, so the
            // greater-than check does not refuse an excess at the third decimal place.
            assertTrue(save(edit, "3", "3.001").isFinishing());
        }

        // Index 0 is expected to be PLB001, now 3.001 done of 3 required, and index 1 PLB002 with
        // 0 of 2 done.
        List<JobSchedOfRate> rates = JobSchedOfRate.findForJob(helper, job.id);
        assertTrue(rates.get(0).isComplete());
        assertTrue(rates.get(1).isOutstanding());
        try (ActivityController<JobSorListActivity> c = Robolectric.buildActivity(JobSorListActivity.class, jobSors).setup()) {
            Spinner status = c.get().findViewById(R.id.spnStatus);
            ListView list = c.get().findViewById(R.id.listView1);
            // The spinner filters the rows; idling the main looper lets the selection listener
            // reload the adapter before it is counted.
            status.setSelection(1); // Completed
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("PLB001", row(list, 0, R.id.txtCode));
            // Position 3 filters to outstanding rows, leaving only PLB002; position 2 is not
            // exercised here.
            status.setSelection(3); // Outstanding
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("PLB002", row(list, 0, R.id.txtCode));
        }
    }
}
