/*
 * Runs the jobs screens against a BackOffice started before each test. setUp makes Robolectric's
 * paused AsyncTasks run inline and queues the code tables (statuses, stages, status progression,
 * off-site, refused and completed codes), the remote job properties and two NEWJOB_MSG jobs,
 * J100001 and J200002S, then delivers them with one exchange. The tests drive the stage list, job
 * list, progress screens, sign-on screens, notes, work schedules and the CPA screen, and read back
 * what the server received through statuses and xml. Each queued payload is written by queue from
 * Integer and String fields, and codes, status, stage and next build the XML that goes inside.
 */
package com.selretro.workforce.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selretro.workforce.App;
import com.selretro.workforce.AppsActivity;
import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.Configuration;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.LicensedApp;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.job.staticcodes.StatusProgressCode;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.plant.PlantStatus;
import com.selretro.workforce.job.progress.AcceptActivity;
import com.selretro.workforce.job.progress.CompleteActivity;
import com.selretro.workforce.job.progress.DelayedActivity;
import com.selretro.workforce.job.progress.OffSiteActivity;
import com.selretro.workforce.job.progress.OnSiteActivity;
import com.selretro.workforce.job.progress.ProgressSelectionActivity;
import com.selretro.workforce.job.progress.RefusedActivity;
import com.selretro.workforce.job.progress.StartTravelActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import backoffice.BackOffice;

/** Jobs from the back office listed, opened, moved through their statuses, noted. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Intent extra naming the JobDetails row id; intent() sets it for every job screen opened
     * here.
     */
    private static final String ID = "com.selretro.workforce.intent.extra.JOB_DETAILS_ID";
    private BackOffice backOffice;
    private App app;
    private DatabaseHelper helper;

    @Before
    public void jobsFromTheBackOffice() throws Exception {
        // Each AsyncTask runs on the calling thread, so background work started by a screen has
        // finished by the time the call that started it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        backOffice = BackOffice.start(0, Paths.get("stubs/server/data"));
        TestSupport.storeUser(backOffice.port(), "workforce.vixen", "true");
        app = TestSupport.app();
        helper = TestSupport.helper();
        // Ten statuses; the progress test moves J100001 from 080 through to 120 and refuses
        // J200002S with 910.
        queue("UPDATE_JOB_STATUS_CODES", codes("JobStatusCodeVersion", "jobStatusCodeList",
                status("070", "Received"), status("080", "Accepted"), status("090", "Travelling"),
                status("100", "On Site"), status("105", "Delayed"), status("110", "Off Site"),
                status("120", "Completed"), status("910", "Refused"), status("920", "Refused After"),
                status("930", "Recalled")));
        queue("UPDATE_JOB_STAGE_CODES", codes("JobStageCodeVersion", "jobStageCodeList",
                stage(0, "Outstanding"), stage(10, "WIP"), stage(20, "Follow On"), stage(30, "Completed"),
                stage(35, "Recalled")));
        // Only three progressions: from 070 to 080 or 910, and from 080 to 090.
        queue("UPDATE_STATUS_PROGRESSION", codes("StatusProgressVersion", "statusProgressList",
                next("070", "080"), next("070", "910"), next("080", "090")));
        // O2 is the rebook code (rebook Y); codeScreens uses it for an off-site that adds no
        // progress.
        queue("UPDATE_OFFSITE_CODES", codes("OffSiteCodeVersion", "offSiteCodeList",
                "<offsiteCode>O1</offsiteCode><sequence>1</sequence><description>Parts ordered</description><relinquish>N</relinquish><rebook>N</rebook>",
                "<offsiteCode>O2</offsiteCode><sequence>2</sequence><description>Rebook</description><relinquish>N</relinquish><rebook>Y</rebook>"));
        queue("UPDATE_REFUSED_CODES", codes("RefusedCodeVersion", "refusedCodeList",
                "<refusedCode>R1</refusedCode><description>No access</description><sequence>1</sequence>"));
        queue("UPDATE_COMPLETED_CODES", codes("CompletedCodeVersion", "completedCodeList",
                "<completedCode>C1</completedCode><sequence>1</sequence><description>Fixed</description>"));
        // Mileage is in use and assets are not auto-submitted; the asset test sends this again
        // with true.
        properties("false");
        newJob("J100001", "1002241000", "1 River Road, Northtown", "Mrs Smith", "", "");
        // The S suffix gives the second job account ACC2002 and site name Hill Farm, and WS1 gives
        // it one work schedule.
        newJob("J200002S", "0902241000", "2 Hill Street, Southby", "Mr Jones", "WS1", "");
        // One exchange delivers everything queued above.
        TestSupport.exchange();
    }

    @After
    public void stopBackOffice() {
        backOffice.stop();
    }

    @Test
    public void stagesCountJobsAndTheListShowsSearchesSortsFiltersAndOpensThem() throws Exception {
        // Accepting J200002S first moves it to WIP, so the stage counts read Outstanding 1 and WIP
        // 1.
        start(AcceptActivity.class, job("J200002S")).close();
        try (ActivityController<JobStageListActivity> stages = Robolectric.buildActivity(JobStageListActivity.class).setup()) {
            ListView list = stages.get().findViewById(R.id.listView1);
            List<String> counts = new ArrayList<>();
            for (int i = 0; i < list.getCount(); i++) {
                // Each stage row is a String array whose items 1 and 2 are the description and the
                // job count.
                String[] row = (String[]) list.getItemAtPosition(i);
                counts.add(row[1] + " " + row[2]);
            }
            assertEquals(List.of("Outstanding 1", "WIP 1", "Follow On 0", "Completed 0", "Recalled 0"), counts);
            // Position 0 opens the job list filtered to Outstanding.
            list.performItemClick(null, 0, 0);
            Intent listIntent = shadowOf(stages.get()).getNextStartedActivity();
            try (ActivityController<JobListActivity> c = Robolectric.buildActivity(JobListActivity.class, listIntent).setup()) {
                JobListActivity jobs = c.get();
                ListView rows = jobs.findViewById(R.id.listView1);
                assertEquals(List.of("J100001"), jobNos(rows));
                assertEquals("OUTSTANDING (1)", title(jobs));
                select(jobs, R.id.spnStage, 5); // All
                assertEquals(List.of("J200002S", "J100001"), jobNos(rows)); // job date order
                // Sort spinner position 1 orders by job number.
                select(jobs, R.id.spinner, 1); // Job Number
                assertEquals(List.of("J100001", "J200002S"), jobNos(rows));
                // J100001's row shows the site name from newJob and the description of its status
                // 070.
                View row = rows.getAdapter().getView(0, null, rows);
                assertEquals("River House", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
                assertEquals("Received", ((TextView) row.findViewById(R.id.txtStatusTime)).getText().toString());
                // The search matches J200002S's contact name, and the title counts the filtered
                // rows under the current stage, All.
                search(jobs, "jones");
                assertEquals(List.of("J200002S"), jobNos(rows));
                assertEquals("ALL (1)", title(jobs));
                search(jobs, "");
                // After the search is cleared the list is still in job number order, so row 1 is
                // J200002S.
                rows.performItemClick(null, 1, 0);
                Intent open = shadowOf(jobs).getNextStartedActivity();
                assertEquals("com.selretro.workforce.VIXEN_JOB", open.getAction());
                try (ActivityController<VixenJobActivity> v = Robolectric.buildActivity(VixenJobActivity.class, open).setup()) {
                    assertEquals("J200002S", ((TextView) v.get().findViewById(R.id.tvJobNumber)).getText().toString());
                    assertEquals("Mr Jones", ((TextView) v.get().findViewById(R.id.tvContact)).getText().toString());
                }
                // a search cleared after a change of stage shows that stage's jobs again
                select(jobs, R.id.spnStage, 0); // Outstanding
                search(jobs, "j");
                search(jobs, "");
                assertEquals(List.of("J100001"), jobNos(rows));
            }
        }
    }

    @Test
    public void eachProgressScreenMovesTheJobRecordsItAndSendsItsStatus() throws Exception {
        // Three rows, matching the three next() entries queued in setUp.
        assertEquals(3, helper.getCachedDao(StatusProgressCode.class).countOf()); // the back office's, not the built-in
        JobDetails a = job("J100001");
        try (ActivityController<VixenJobActivity> c = Robolectric.buildActivity(VixenJobActivity.class, intent(a)).setup()) {
            c.get().findViewById(R.id.btnProgress).performClick();
            Intent select = shadowOf(c.get()).getNextStartedActivity();
            // The selection screen's buttons follow the 070 progressions: child 1 is Accepted and
            // child 2 is Refused.
            Activity selection = Robolectric.buildActivity(ProgressSelectionActivity.class, select).setup().get();
            ViewGroup buttons = selection.findViewById(R.id.linearLayout);
            assertEquals("Refused", ((Button) buttons.getChildAt(2).findViewById(R.id.btn1)).getText().toString());
            buttons.getChildAt(1).findViewById(R.id.btn1).performClick(); // Accepted
            // The chosen status is handed back by hand as RESULT_OK, and the job screen then
            // starts the matching progress screen.
            shadowOf(c.get()).receiveResult(select, Activity.RESULT_OK, shadowOf(selection).getResultIntent());
            Intent accept = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(AcceptActivity.class.getName(), accept.getComponent().getClassName());
            // Setting up and closing AcceptActivity is enough to record 080.
            Robolectric.buildActivity(AcceptActivity.class, accept).setup().close();
        }
        assertEquals("080", job("J100001").jobStatus.code);

        // With vixen.jobs.mileage.inuse true from setUp, the mileage row is shown.
        Activity travel = start(StartTravelActivity.class, a).get();
        assertEquals(View.VISIBLE, travel.findViewById(R.id.mileage1).getVisibility());
        type(travel, R.id.current_mileage, "120"); // no comment: travel starts without one
        travel.findViewById(R.id.btnConfirm).performClick();
        assertTrue(travel.isFinishing());

        // Delayed needs only a spinner choice; position 3 is picked and nothing is typed.
        Activity delayed = start(DelayedActivity.class, a).get();
        select(delayed, R.id.spinner, 3);
        delayed.findViewById(R.id.btnConfirm).performClick();

        Activity onSite = start(OnSiteActivity.class, a).get();
        // The previous mileage is the 120 recorded at the start of travel.
        assertEquals("120", ((TextView) onSite.findViewById(R.id.previous_mileage)).getText().toString());
        type(onSite, R.id.current_mileage, "125");
        onSite.findViewById(R.id.btnConfirm).performClick();

        Activity offSite = start(OffSiteActivity.class, a).get();
        // Code 1 is O1, Parts ordered; with a comment typed the off-site is recorded and the job's
        // stage becomes Follow On.
        select(offSite, R.id.spinner, 1);
        type(offSite, R.id.edtComments, "Parts needed");
        offSite.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Follow On", job("J100001").jobStage.description);

        Activity complete = start(CompleteActivity.class, a).get();
        select(complete, R.id.spinner, 1);
        type(complete, R.id.edtComments, "Fixed it");
        complete.findViewById(R.id.btnConfirm).performClick();

        // The refusal is for J200002S, still at 070, whose progressions allow 910.
        Activity refuse = start(RefusedActivity.class, job("J200002S")).get();
        select(refuse, R.id.spinner, 1);
        type(refuse, R.id.edtComments, "Gate locked");
        refuse.findViewById(R.id.btnConfirm).performClick();

        List<String> statuses = new ArrayList<>();
        List<JobStatusProgress> progress = JobStatusProgress.findForJob(helper, job("J100001"));
        for (JobStatusProgress p : progress) statuses.add(p.jobStatus.code);
        // Seven records in the order they were made: receipt, accept, travel, delayed, on site,
        // off site, complete.
        assertEquals(List.of("070", "080", "090", "105", "100", "110", "120"), statuses);
        // Index 2 is the travel record, which holds the 120 typed at the start of travel as its
        // end mileage.
        assertEquals(Integer.valueOf(120), progress.get(2).endMileage);
        // The off-site comment is the code, two spaces, its description, a colon and the typed
        // text.
        assertEquals("O1  Parts ordered: Parts needed", progress.get(5).progressComment);
        JobDetails done = job("J100001");
        assertEquals("Completed", done.jobStage.description);
        // Completing stamps the job's completed date with the 120 record's progress date.
        assertEquals(progress.get(6).progressDate, done.completedDate);
        assertEquals("910", job("J200002S").jobStatus.code);

        TestSupport.exchange();
        // The server sees both setUp receipts first, then every status in the order the screens
        // recorded it, with J200002S's refusal last.
        assertEquals(List.of("STATUS_PROGRESS J100001 070", "STATUS_PROGRESS J200002S 070",
                "STATUS_PROGRESS J100001 080", "STATUS_PROGRESS J100001 090", "STATUS_PROGRESS J100001 105",
                "STATUS_PROGRESS J100001 100", "STATUS_PROGRESS J100001 110", "STATUS_PROGRESS J100001 120",
                "STATUS_PROGRESS J200002S 910"), statuses(backOffice));
    }

    /** Each status message the stand-in received: its type, job number and status code. */
    static List<String> statuses(BackOffice backOffice) throws Exception {
        // Reads each payload as two skipped UTF strings, the job number, five skipped bytes (one
        // then four) and the status code; every received message must have this layout, so it fits
        // only when all of them are STATUS_PROGRESS.
        List<String> sent = new ArrayList<>();
        for (BackOffice.Received r : backOffice.received()) {
            DataInputStream in = r.payloadReader();
            in.readUTF();
            in.readUTF();
            String jobNo = in.readUTF();
            in.skipBytes(1 + 4);
            sent.add(r.type + " " + jobNo + " " + in.readUTF());
        }
        return sent;
    }

    @Test
    public void codeScreensRefuseWhatTheirCodesDoNotAllow() throws Exception {
        JobDetails a = job("J100001");
        // Confirming with no code chosen, and then with a code but no text, is refused each time
        // with its own toast.
        Activity offSite = start(OffSiteActivity.class, a).get();
        offSite.findViewById(R.id.btnConfirm).performClick();
        assertEquals("PLEASE SELECT AN OFF SITE CODE", ShadowToast.getTextOfLatestToast());
        select(offSite, R.id.spinner, 1);
        offSite.findViewById(R.id.btnConfirm).performClick();
        assertEquals("PLEASE ENTER OFF SITE TEXT", ShadowToast.getTextOfLatestToast());
        select(offSite, R.id.spinner, 2); // a rebook code does not progress the job
        type(offSite, R.id.edtComments, "Come back");
        // The rebook code with text gets past the screen's checks, yet the count at the end shows
        // it added no progress record.
        offSite.findViewById(R.id.btnConfirm).performClick();

        Activity refuse = start(RefusedActivity.class, a).get();
        select(refuse, R.id.spinner, 1);
        // Two characters fall short of the five the refusal text needs.
        type(refuse, R.id.edtComments, "No");
        refuse.findViewById(R.id.btnConfirm).performClick();
        assertEquals("PLEASE ENTER REASON FOR REFUSAL - MINIMUM  5", ShadowToast.getTextOfLatestToast());

        // Storing the user again with workforce.validate.selection on makes Complete ask to
        // confirm the chosen code.
        TestSupport.storeUser(backOffice.port(), "workforce.vixen", "true", "workforce.validate.selection", "true");
        Activity complete = start(CompleteActivity.class, a).get();
        // With no code chosen, the toast comes before any confirmation.
        complete.findViewById(R.id.btnConfirm).performClick();
        assertEquals("PLEASE SELECT A COMPLETION CODE", ShadowToast.getTextOfLatestToast());
        select(complete, R.id.spinner, 1);
        type(complete, R.id.edtComments, "Done");
        complete.findViewById(R.id.btnConfirm).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("YOU HAVE SELECTED CODE: C1 - FIXED. ARE YOU SURE YOU WISH TO CONTINUE?",
                shadowOf(confirm).getMessage().toString());
        // Answering No leaves the job where it was.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the 070 receipt exists: none of the screens above recorded a progress.
        assertEquals(1, JobStatusProgress.findForJob(helper, a).size());
        assertEquals("070", job("J100001").jobStatus.code);
    }

    @Test
    public void completingWithAssetsAutoSubmittedSendsChangedPlantAndAsksForTheSitePlant() throws Exception {
        // Turns assets.auto.submit on; the exchange applies it before the plant items are made.
        properties("true");
        TestSupport.exchange();
        JobDetails a = job("J100001");
        SiteDetails site = SiteDetails.findForId(helper, a.siteDetails.id);
        // Three items on J100001's site, one new, one removed and one clear; only the first two
        // are expected in the update.
        PlantItem added = plant(site, "P1", PlantStatus.NEW);
        PlantItem removed = plant(site, "P2", PlantStatus.REMOVED);
        plant(site, "P3", PlantStatus.CLEAR);
        // Counts what the server had already received, so only this completion's messages are
        // checked.
        int before = backOffice.received().size();

        Activity complete = start(CompleteActivity.class, a).get();
        select(complete, R.id.spinner, 1);
        type(complete, R.id.edtComments, "Fixed it");
        complete.findViewById(R.id.btnConfirm).performClick();
        TestSupport.exchange();

        List<BackOffice.Received> received = backOffice.received().subList(before, backOffice.received().size());
        // Completing sends its status, then the changed plant, then a request for the site's
        // plant, in that order.
        assertEquals(List.of("STATUS_PROGRESS", "PLANT_ITEM_UPDATE", "SITE_PLANT_ITEM_REQUEST"),
                List.of(received.get(0).type, received.get(1).type, received.get(2).type));
        String update = xml(received.get(1));
        // siteRef is J100001's account ACC1001 from newJob.
        assertTrue(update, update.contains("<company>1</company><siteRef>ACC1001</siteRef><taskRef>J100001</taskRef>"));
        assertTrue(update.contains("<plantRef>P1</plantRef>") && update.contains("<plantRef>P2</plantRef>"));
        assertTrue(!update.contains("<plantRef>P3</plantRef>"));
        String request = xml(received.get(2));
        assertTrue(request, request.contains("<siteRef>ACC1001</siteRef><taskRef>J100001</taskRef>"
                + "<msgType>SITE_PLANT_ITEM_REQUEST</msgType><userRequest>0</userRequest>"));
        // After sending, the new item is marked SENT, the removed one is gone from the database
        // and the site records that its plant was requested.
        assertEquals(PlantStatus.SENT, PlantItem.findForId(helper, added.id).getChangeState());
        assertEquals(null, PlantItem.findForId(helper, removed.id));
        assertEquals(PlantItem.PLANT_REQUESTED, SiteDetails.findForId(helper, site.id).plantReqState);
    }

    @Test
    public void theJobsTileSignsOnOverTheStageListAndSignOnAndOffRecordTheMileage() throws Exception {
        // The first sign-on goes through the mileage form, whose previous mileage starts at 0.
        Activity on = openJobs(VixenSignOnActivity.class);
        assertEquals("0", ((TextView) on.findViewById(R.id.previous_mileage)).getText().toString());
        type(on, R.id.current_mileage, "150");
        on.findViewById(R.id.btnSignOn).performClick();
        assertTrue(on.isFinishing());
        // Sign-on leaves the configuration status at 800 and sign-off at 810, and the sign-off
        // mileage is stored as causeway.mileage.
        assertEquals("800", Configuration.checkSignOnStatus(helper).value);
        Activity off = Robolectric.buildActivity(VixenSignOnActivity.class).setup().get();
        assertEquals("150", ((TextView) off.findViewById(R.id.previous_mileage)).getText().toString());
        type(off, R.id.current_mileage, "180");
        off.findViewById(R.id.btnSignOff).performClick();
        assertEquals("810", Configuration.checkSignOnStatus(helper).value);
        assertEquals("180", Configuration.findForProperty(helper, "causeway.mileage").value);
        TestSupport.exchange();

        List<String> sent = new ArrayList<>();
        // Reads each ENG_STATUS as two skipped UTF strings, the status, a skipped long and the
        // mileage, which arrives zero-padded to seven digits.
        for (BackOffice.Received r : backOffice.received()) {
            if (!r.type.equals("ENG_STATUS")) continue;
            DataInputStream in = r.payloadReader();
            in.readUTF();
            in.readUTF();
            String status = in.readUTF();
            in.readLong();
            sent.add(status + " " + in.readUTF());
        }
        assertEquals(List.of("800 0000150", "810 0000180"), sent);

        // without mileage, one tap on Jobs signs a signed-off user on over the stage list
        queue("UPDATE_REMOTEJOB_PROPERTIES", codes("RemoteJobPropertiesVersion", "remoteJobPropertiesList",
                "<rKey>vixen.jobs.mileage.inuse</rKey><rValue>false</rValue>"));
        TestSupport.exchange();
        // With mileage off, the sign-on form finishes straight away and the status is back at 800.
        assertTrue(openJobs(VixenSignOnFormActivity.class).isFinishing());
        assertEquals("800", Configuration.checkSignOnStatus(helper).value);
    }

    /** Jobs on the home screen (its tile needs a licence, so its handler is called): the stage list, the sign-on screen on it. */
    private static Activity openJobs(Class<? extends Activity> signOn) throws Exception {
        // Marks the terms as accepted in the workforce preferences before the home screen is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("workforce", 0).edit().putBoolean("terms_accepted", true).commit();
        try (ActivityController<AppsActivity> home = Robolectric.buildActivity(AppsActivity.class).setup()) {
            // openApp is private, so it is reached by reflection and called with the JOBSCLIENT
            // application.
            Method openApp = AppsActivity.class.getDeclaredMethod("openApp", LicensedApp.Applications.class);
            openApp.setAccessible(true);
            openApp.invoke(home.get(), LicensedApp.Applications.JOBSCLIENT);
            Intent top = shadowOf(home.get()).getNextStartedActivity(); // the last started
            assertEquals(signOn.getName(), top.getComponent().getClassName());
            // The stage list was started before the sign-on screen, so it comes out second.
            assertEquals(JobStageListActivity.class.getName(), shadowOf(home.get()).getNextStartedActivity().getComponent().getClassName());
            // The sign-on screen is built from its own started intent and left open for the
            // caller.
            return Robolectric.buildActivity(signOn, top).setup().get();
        }
    }

    @Test
    public void notesAreSavedWorkSchedulesListAndAnUpdateOpensFromItsNotification() throws Exception {
        JobDetails b = job("J200002S");
        try (ActivityController<VixenJobActivity> c = Robolectric.buildActivity(VixenJobActivity.class, intent(b)).setup()) {
            VixenJobActivity screen = c.get();
            // J200002S carries one work schedule, WS1, set by newJob.
            assertEquals("Work Schedules (1)", ((Button) screen.findViewById(R.id.btnWS)).getText().toString());
            screen.findViewById(R.id.imgMenu).performClick();
            ListView menu = screen.findViewById(R.id.listView1);
            List<String> options = new ArrayList<>();
            for (int i = 0; i < menu.getCount(); i++) options.add(((MenuData) menu.getItemAtPosition(i)).getOption());
            assertEquals(List.of("Photo", "Gallery", "Notes", "Plant List", "Work Schedules", "Map",
                    "Available Forms", "Sent Forms", "Check Gateway"), options.subList(0, 9));
            menu.performItemClick(null, options.indexOf("Notes"), 0);
            // Robolectric does not launch started activities, so each screen that a menu row or
            // button starts is built from its intent.
            Activity notes = Robolectric.buildActivity(JobNotesActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
            type(notes, R.id.edtNotes, "Key under the mat");
            notes.findViewById(R.id.btnSave).performClick();
            assertTrue(notes.isFinishing());
            // Saving writes engJobNotes on the job row.
            assertEquals("Key under the mat", job("J200002S").engJobNotes);

            screen.findViewById(R.id.btnWS).performClick();
            Activity schedules = Robolectric.buildActivity(WorkScheduleListActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
            ListView list = schedules.findViewById(R.id.listView1);
            assertEquals(1, list.getCount());
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("WS1", ((TextView) row.findViewById(R.id.txt1)).getText().toString());
            assertEquals("WORK SCHEDULES (1)", title(schedules));
        }

        // Sending J100001 again with a resend reason makes the device raise an update notice.
        newJob("J100001", "1002241000", "1 River Road, Northtown", "Mrs Smith", "", "Engineer changed");
        TestSupport.exchange();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The notice under id 1 is the update; its content intent opens JobUpdateReceivedActivity.
        Notification update = shadowOf(manager).getNotification(1);
        Intent opened = shadowOf(update.contentIntent).getSavedIntent();
        Activity received = Robolectric.buildActivity(JobUpdateReceivedActivity.class, opened).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog text is upper case and embeds the job number and the resend reason.
        assertEquals("JOB UPDATE RECEIVED FOR \nJOB NUMBER 'J100001. \n RESEND REASON: 'ENGINEER CHANGED'.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming closes the screen.
        assertTrue(received.isFinishing());
    }

    @Test
    public void theCpaJobScreenShowsTheJobAndLeavesOutTheSiteItems() throws Exception {
        try (ActivityController<CPAJobActivity> c = Robolectric.buildActivity(CPAJobActivity.class, intent(job("J100001"))).setup()) {
            CPAJobActivity screen = c.get();
            // The job text joins newJob's two text fields, Leak and in kitchen.
            assertEquals("Leak in kitchen", ((TextView) screen.findViewById(R.id.txtAllJobText)).getText().toString().trim());
            screen.findViewById(R.id.imgMenu).performClick();
            ListView menu = screen.findViewById(R.id.listView1);
            List<String> options = new ArrayList<>();
            for (int i = 0; i < menu.getCount(); i++) options.add(((MenuData) menu.getItemAtPosition(i)).getOption());
            // Unlike the Vixen menu, Notes, Plant List and Work Schedules are absent.
            assertEquals(List.of("Photo", "Gallery", "Map", "Available Forms", "Sent Forms", "Check Gateway"),
                    options.subList(0, 6));
        }
    }

    private JobDetails job(String jobNo) {
        // Company 1, as in newJob; the row is reloaded from the database before callers read its
        // status and stage.
        JobDetails job = JobDetails.findForCompanyAndJob(helper, 1, jobNo);
        job.refresh(helper);
        return job;
    }

    private static Intent intent(JobDetails job) {
        return new Intent().putExtra(ID, job.id);
    }

    private static <T extends Activity> ActivityController<T> start(Class<T> type, JobDetails job) {
        // The main looper is idled so work posted during start-up has run; the controller is
        // returned unclosed so the screen stays usable.
        ActivityController<T> c = Robolectric.buildActivity(type, intent(job)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private PlantItem plant(SiteDetails site, String ref, PlantStatus state) {
        PlantItem item = new PlantItem();
        item.company = 1;
        item.siteDetails = site;
        item.plantRef = ref;
        item.description = "Boiler " + ref;
        // The change state is what the asset test varies: the NEW and REMOVED items go out with
        // the update, the CLEAR one does not.
        item.setChangeState(state);
        item.create(helper);
        return item;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        // Idles so the spinner's selection listener runs before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.txtMainTitle)).getText().toString();
    }

    private static void search(Activity a, String text) throws InterruptedException {
        // The search view's first child is taken as its text box.
        EditText box = (EditText) ((ViewGroup) a.findViewById(R.id.searchView)).getChildAt(0);
        box.setText(text);
        // Waits about a second, 20 × 50 ms, idling each time, so the filtering started by the text
        // change has run.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> jobNos(ListView rows) {
        List<String> jobNos = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) jobNos.add(((JobDetails) rows.getItemAtPosition(i)).jobNo);
        return jobNos;
    }

    private static String xml(BackOffice.Received r) throws Exception {
        DataInputStream in = r.payloadReader();
        byte[] xml = new byte[in.readInt()];
        in.readFully(xml);
        // Collapses whitespace between tags so that contains() checks can match adjacent elements
        // as one string.
        return new String(xml, StandardCharsets.UTF_8).replaceAll(">\\s+<", "><");
    }

    private void queue(String type, Object... fields) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object f : fields) {
            // Integers are written as four-byte ints, and every other field is cast to String and
            // written with writeUTF.
            if (f instanceof Integer) out.writeInt((Integer) f);
            else out.writeUTF((String) f);
        }
        // Always queued for user eng1.
        backOffice.queue("eng1", type, bytes.toByteArray());
    }

    private void properties(String autoSubmit) throws Exception {
        // Two remote job properties: mileage in use, and assets.auto.submit as given.
        queue("UPDATE_REMOTEJOB_PROPERTIES", codes("RemoteJobPropertiesVersion", "remoteJobPropertiesList",
                "<rKey>vixen.jobs.mileage.inuse</rKey><rValue>true</rValue>",
                "<rKey>assets.auto.submit</rKey><rValue>" + autoSubmit + "</rValue>"));
    }

    /** A NEWJOB_MSG as the back office sends it: version, company, job number, 44 fields, plant, priority. */
    private void newJob(String jobNo, String date, String address, String contact, String schedule, String resend)
            throws Exception {
        // The first 17 values are version "1", company 1 as an int, the job number, then fourteen
        // strings, among them the account (ACC2002 for a job number ending in S, otherwise
        // ACC1001), the date twice, the address, the postcode, the contact and the work schedule.
        List<Object> f = new ArrayList<>(List.of("1", 1, jobNo, "ENG1", "Leak", "in kitchen",
                jobNo.endsWith("S") ? "ACC2002" : "ACC1001", date, "P1", address, "NT1 1AA", contact, "0123",
                "PO9", "Kitchen", date, schedule));
        while (f.size() < 2 + 33) f.add("");
        // Padding to 35 puts the site name at index 35, followed by CL1 and the client name at 36
        // and 37.
        f.add(jobNo.endsWith("S") ? "Hill Farm" : "River House");
        f.add("CL1");
        f.add("Northtown Homes");
        while (f.size() < 2 + 41) f.add("");
        // Padding to 43 puts the resend reason at index 43; padding to 47 then closes the 44
        // fields that follow version, company and job number.
        f.add(resend);
        while (f.size() < 3 + 44) f.add("");
        // After the fields come an int 0 and the priority text, 49 values in all.
        f.add(0);
        f.add("Priority 1");
        queue("NEWJOB_MSG", f.toArray());
    }

    private static String codes(String root, String entry, String... codes) {
        // Every code table shares id 3 and one lastAmended string, and each entry is wrapped in
        // the given element name.
        StringBuilder xml = new StringBuilder("<" + root + "><id>3</id><lastAmended>01022024 10:00:00.000</lastAmended>");
        for (String code : codes) xml.append("<").append(entry).append(">").append(code).append("</").append(entry).append(">");
        return xml.append("</").append(root).append(">").toString();
    }

    private static String status(String code, String description) {
        return "<statusId>" + code + "</statusId><description>" + description + "</description>";
    }

    private static String stage(int code, String description) {
        return "<jobStage>" + code + "</jobStage><description>" + description + "</description>";
    }

    private static String next(String from, String to) {
        // The nested statuses use their code as the description too, so only the codes matter.
        return "<nextStatus>" + status(to, to) + "</nextStatus><jobStatusCode>" + status(from, from) + "</jobStatusCode>";
    }
}
