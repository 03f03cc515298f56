/*
 * Robolectric tests of the plant work-item screens, built on a job whose site has one boiler
 * plant. setUp stores that plant with code C1 and delivers a condition-code version holding C1 (no
 * warning) and C3 (warning). It then stores work item W1 for the plant and job, and keeps the
 * stored copy in service for each test. The first test goes from the list to the item, through the
 * condition-code lookup, to save, then reads the item back from the database. The second stores a
 * mandatory form rule for C3, checks the plant forms list, then the warnings list before and after
 * the plant moves to C3.
 */
package com.selretro.workforce.plant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.App;
import com.selretro.workforce.R;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.plant.PlantStatus;
import com.selretro.workforce.entities.plant.RequiredPlantForm;
import com.selretro.workforce.entities.plant.WorkItem;
import com.selretro.workforce.entities.plant.WorkItemComplete;
import com.selretro.workforce.entities.plant.staticcodes.ConditionCode;
import com.selretro.workforce.entities.plant.staticcodes.ConditionCodeVersion;
import com.selretro.workforce.entities.plant.staticcodes.IWarningCode;
import com.selretro.workforce.messaging.MessageStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WorkItemTest {
    private JobDetails job;
    /**
     * Reassigned to what create returns, so its id is the stored row's id; the first test reads
     * the saved item back by that id.
     */
    private WorkItem service;

    @Before
    public void setUp() throws Exception {
        job = PlantFixture.job();
        PlantItem boiler = PlantFixture.plant("P1", "Boiler", "BC-1");
        // Starting on C1, a code without a warning, is why the warnings list is empty at first in
        // the second test.
        boiler.conditionCode = "C1";
        PlantFixture.sitePlant(boiler);
        ConditionCodeVersion codes = new ConditionCodeVersion();
        codes.id = 1;
        codes.lastAmended = new Date();
        codes.getCodeList().add(code("C1", "Good", false));
        codes.getCodeList().add(code("C3", "Poor", true));
        // Sent as an UPDATE_CONDITION_CODES message instead of written with a DAO; the lookup
        // later lists exactly these two codes, as its count of 2 asserts.
        PlantFixture.deliverUtf("UPDATE_CONDITION_CODES", codes);
        service = new WorkItem();
        service.workItemRef = "W1";
        service.description = "Annual service";
        service.workOrder = "WO-7";
        // The plant is read back through the site's list, so the work item refers to the stored
        // row rather than the unsaved object above.
        service.plantItem = PlantItem.findForSite(PlantFixture.helper, job.siteDetails.id).get(0);
        service.jobDetails = job;
        service = service.create(PlantFixture.helper);
    }

    /**
     * formRequired is always "N" here, so no code asks for a form by itself; only the warning flag
     * differs between C1 and C3.
     */
    private static ConditionCode code(String code, String description, boolean warning) {
        ConditionCode c = new ConditionCode();
        c.code = code;
        c.description = description;
        c.formRequired = "N";
        c.setShowWarning(warning);
        return c;
    }

    /**
     * Both extras are needed: the list screens are opened for the job and its site, and each of
     * them is given this same intent.
     */
    private Intent forJob(Class<?> screen) {
        return new Intent(TestSupport.app(), screen)
                .putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", job.id)
                .putExtra("com.selretro.workforce.intent.extra.SITE_DETAILS_ID", job.siteDetails.id);
    }

    /**
     * The row view comes from the adapter rather than from the list's children; the position
     * doubles as the id passed to the click.
     */
    private static void clickRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView1);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void workItemIsCompletedWithAConditionCodeChosenFromTheLookup() {
        Intent workItem;
        // Robolectric records a started activity but does not launch it, so the intent from the
        // row click is kept and used to build the next screen.
        try (ActivityController<WorkItemListActivity> c = Robolectric.buildActivity(WorkItemListActivity.class, forJob(WorkItemListActivity.class)).setup()) {
            ListView list = c.get().findViewById(R.id.listView1);
            assertEquals(1, list.getAdapter().getCount());
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Annual service", ((TextView) row.findViewById(R.id.txt1)).getText().toString());
            assertEquals("WO-7", ((TextView) row.findViewById(R.id.txt4)).getText().toString());
            clickRow(c.get(), 0);
            workItem = shadowOf(c.get()).getNextStartedActivity();
        }
        try (ActivityController<WorkItemActivity> c = Robolectric.buildActivity(WorkItemActivity.class, workItem).setup()) {
            WorkItemActivity activity = c.get();
            // Choosing complete reveals the completion section, where txt7_1 is expected to read
            // ENG1.
            activity.findViewById(R.id.radioComplete).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.rlComplete).getVisibility());
            assertEquals("ENG1", ((TextView) activity.findViewById(R.id.txt7_1)).getText().toString());

            // The tap starts the lookup for a result; the lookup is built from that same intent,
            // and its result is handed back with receiveResult, which delivers it to the item
            // screen's onActivityResult.
            activity.findViewById(R.id.txt20_1).performClick();
            Intent lookup = shadowOf(activity).getNextStartedActivityForResult().intent;
            Intent chosen;
            try (ActivityController<ConditionCodeLookupActivity> l = Robolectric.buildActivity(ConditionCodeLookupActivity.class, lookup).setup()) {
                assertEquals(2, ((ListView) l.get().findViewById(R.id.listView1)).getAdapter().getCount());
                // Row 1 is C3, the second code added in setUp; the lookup is expected to finish at
                // once with RESULT_OK.
                clickRow(l.get(), 1);
                assertTrue(l.get().isFinishing());
                assertEquals(Activity.RESULT_OK, shadowOf(l.get()).getResultCode());
                chosen = shadowOf(l.get()).getResultIntent();
            }
            shadowOf(activity).receiveResult(lookup, Activity.RESULT_OK, chosen);
            assertEquals("C3", ((TextView) activity.findViewById(R.id.txt20_1)).getText().toString());

            ((EditText) activity.findViewById(R.id.txt9_1)).setText("1234");
            ((EditText) activity.findViewById(R.id.txt10_1)).setText("Serviced");
            // Save is expected to finish the screen; what it stored is checked afterwards from the
            // database.
            activity.findViewById(R.id.btnSave).performClick();
            assertTrue(activity.isFinishing());
        }
        WorkItem saved = WorkItem.findForId(PlantFixture.helper, service.id);
        assertEquals(WorkItemComplete.Status.COMPLETE, saved.workItemComplete.getStatusCode());
        assertEquals("1234", saved.workItemComplete.meterReading);
        assertEquals("Serviced", saved.workItemComplete.comments);
        // Completing with C3 also changes the plant: its condition code becomes C3 and its change
        // state EDIT.
        assertEquals("C3", saved.plantItem.conditionCode);
        assertEquals(PlantStatus.EDIT, saved.plantItem.getChangeState());
    }

    @Test
    public void plantFormsAndWarningsOfTheJobsWorkItemsList() throws Exception {
        // A mandatory form rule for condition code C3 on work item W1; createIfNotExists leaves an
        // equal stored row alone.
        RequiredPlantForm form = new RequiredPlantForm();
        form.code = "C3";
        form.setCodeType(IWarningCode.CodeType.CONDITION);
        form.setFormRequired(IWarningCode.FormRequired.MANDATORY);
        form.codeDesc = "Poor";
        form.formName = "Condition report";
        form.workItemId = service.id;
        form.createIfNotExists(PlantFixture.helper);
        try (ActivityController<PlantFormListActivity> c = Robolectric.buildActivity(PlantFormListActivity.class, forJob(PlantFormListActivity.class)).setup()) {
            PlantFormListActivity activity = c.get();
            ListView list = activity.findViewById(R.id.listView1);
            assertEquals(1, list.getAdapter().getCount());
            View row = list.getAdapter().getView(0, null, list);
            // The four row fields are joined with spaces: code type, requirement, code description
            // and plant description.
            assertEquals("Condition Mandatory Poor Boiler", ((TextView) row.findViewById(R.id.txt1)).getText() + " "
                    + ((TextView) row.findViewById(R.id.txt2)).getText() + " " + ((TextView) row.findViewById(R.id.txt3)).getText()
                    + " " + ((TextView) row.findViewById(R.id.txt4)).getText());
            // The count counts the one mandatory form not yet sent, and the progress button stays
            // hidden.
            assertEquals("1 Unsent mandatory form", ((TextView) activity.findViewById(R.id.txtMandatory)).getText().toString());
            assertEquals(View.GONE, activity.findViewById(R.id.btnProgress).getVisibility());
            // No form of that name has come from the back office yet.
            clickRow(activity, 0);
            // Only the start of the toast is compared.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("THE FORM 'CONDITION REPORT' LINK TO ASSET IS NOT AVAILABLE"));
        }

        // Only a code that shows a warning is listed: C1 does not, C3 does.
        try (ActivityController<PlantWarningListActivity> c = Robolectric.buildActivity(PlantWarningListActivity.class, forJob(PlantWarningListActivity.class)).setup()) {
            // With nothing to list, the warnings screen is expected to finish straight away.
            assertTrue(c.get().isFinishing());
        }
        // Updating the stored plant to C3 gives the warnings list one row to show.
        service.plantItem.conditionCode = "C3";
        service.plantItem.update(PlantFixture.helper);
        try (ActivityController<PlantWarningListActivity> c = Robolectric.buildActivity(PlantWarningListActivity.class, forJob(PlantWarningListActivity.class)).setup()) {
            PlantWarningListActivity activity = c.get();
            ListView list = activity.findViewById(R.id.listView1);
            assertEquals(1, list.getAdapter().getCount());
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Condition", ((TextView) row.findViewById(R.id.txt1)).getText().toString());
            assertEquals("Poor", ((TextView) row.findViewById(R.id.txt2)).getText().toString());
            // Accepting returns RESULT_OK and queues an outgoing message; the last assert reads
            // that message from the app's outgoing queue and checks its type.
            activity.findViewById(R.id.btnAccept).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        }
        assertEquals("PLANT_ITEM_WARNINGS_ACCEPTED",
                MessageStore.getMessage(PlantFixture.helper, ((App) TestSupport.app()).getOutmq(), TestSupport.app()).getType());
    }
}
