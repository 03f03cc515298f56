/*
 * Runs the NDR evaluation screens end to end under Robolectric: a job and price list delivered by
 * a local BackOffice server, then pricing, photos, site details, approval with a signature, and
 * job completion that sends the evaluation back. Each test calls receiveJob first, because it
 * starts the server and stores the job that every screen reads; the @After hook stops that server.
 * Screens are opened with start, which keeps each ActivityController in screens so resume and
 * recreate can replay lifecycle steps. Because every screen is built on its own, results are
 * passed between screens by hand with receiveResult. The main looper is idled after each step, so
 * posted work finishes before views or the database are read.
 */
package com.selretro.workforce.ndr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selretro.workforce.R;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.staticcodes.SchedOfRate;
import com.selretro.workforce.job.JobMessageTest;
import com.selretro.workforce.job.progress.CompleteActivity;
import com.selretro.workforce.messaging.handler.InlineJobMessageHandler;
import com.selretro.workforce.messaging.handler.UpdateCompletionCodes;
import com.selretro.workforce.messaging.handler.UpdateNDRPriceList;
import com.selretro.workforce.ndr.domain.Evaluation;
import com.selretro.workforce.ndr.domain.PhotoDetail;
import com.selretro.workforce.ndr.domain.TMDetail;
import com.selretro.workforce.ndr.uiconfig.widget.UIConfigField;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backoffice.BackOffice;

/** Evaluations, from a job and an NDR price list sent by the back office stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EvaluationTest {
    private BackOffice backOffice;
    /**
     * The database both tests use for their own reads and writes, beside what the screens store,
     * so stored state can be checked after a screen has saved.
     */
    private final DatabaseHelper helper = TestSupport.helper();
    /**
     * Keyed by the activity instance that start returned, so resume and recreate can find the
     * controller that drives that screen's lifecycle.
     */
    private final Map<Activity, ActivityController<?>> screens = new HashMap<Activity, ActivityController<?>>();

    /**
     * Runs after each test, including one that failed partway, so a server started by receiveJob
     * is not left running.
     */
    @After
    public void stopBackOffice() {
        if (backOffice != null) {
            backOffice.stop();
        }
    }

    @Test
    public void evaluationIsMadePricedApprovedAndSent() throws Exception {
        // A spend limit of 100.00 is set low on purpose, so the priced evaluation will exceed it
        // and need approval later in this test.
        JobDetails job = receiveJob("100.00");
        Intent intent = new Intent().putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", job.id);
        // The job id extra is the only input the list screen gets, and the same intent is reused
        // later to open the completion screen for this job.
        EvaluationListActivity list = start(EvaluationListActivity.class, intent);
        EvaluationUtility.showNewEvaluation(list, job);     // the job menu's "add evaluation"
        // Adding an evaluation first shows the job's spend limit and inclusive hours, and only the
        // positive button goes on to create and open the evaluation.
        AlertDialog limit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("SPEND LIMIT - £100.00 INCLUDES 1.00 HOURS", shadowOf(limit).getMessage().toString());
        limit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent show = shadowOf(list).getNextStartedActivity();
        Evaluation evaluation = Evaluation.find(helper, job);
        // The started intent must carry the id of the evaluation just stored for the job, which
        // ties the screen to the stored row.
        assertEquals(evaluation.id, show.getIntExtra("com.selretro.workforce.intent.extra.QUOTE_ID", -1));

        EvaluationActivity eval = start(EvaluationActivity.class, show);
        assertEquals("Riverside Flats", text(eval, R.id.txtName));
        // The action buttons stay hidden while the evaluation has no details yet.
        assertFalse(eval.findViewById(R.id.layoutBtns).isShown());

        eval.findViewById(R.id.layoutWorkDetail).performClick();
        WorkDetailFragmentActivity work = start(WorkDetailFragmentActivity.class, next(eval, WorkDetailFragmentActivity.class));
        field(work, "Work required").setText("Replace the kitchen tap and its valve");
        work.findViewById(R.id.btnSave).performClick();
        // Saving the work details closes the screen, which shows the required field passed
        // validation.
        assertTrue(work.isFinishing());

        eval.findViewById(R.id.layoutTMDetail).performClick();
        TMActivity tm = start(TMActivity.class, next(eval, TMActivity.class));
        addSor(tm, "TAP", null);
        // With no quantity the line is refused with a toast, and addSor has already asserted that
        // the edit screen stayed open.
        assertEquals("PLEASE ENTER THE QUANTITY REQUIRED", ShadowToast.getTextOfLatestToast());
        addSor(tm, "TAP", "2");
        addSor(tm, "VAL", "1");
        tm.findViewById(R.id.btnAddSpecial).performClick();
        SpecialAddEditActivity special = start(SpecialAddEditActivity.class, next(tm, SpecialAddEditActivity.class));
        type(special, R.id.edtCode, "THERMO1");
        type(special, R.id.edtDesc, "Thermostat");
        type(special, R.id.edtPrice, "30.00");
        type(special, R.id.edtFitTime, "0.25");
        type(special, R.id.edtQty, "1");
        special.findViewById(R.id.btnSave).performClick();
        assertTrue(special.isFinishing());
        resume(tm);
        ListView lines = tm.findViewById(R.id.listView1);
        // Three lines: the two SOR items and the special item.
        assertEquals(3, lines.getAdapter().getCount());
        lines.performItemClick(null, 0, 0);
        EvalSorEditActivity edit = start(EvalSorEditActivity.class, next(tm, EvalSorEditActivity.class));
        // The first row is the TAP line, which still shows the quantity of 2 saved a moment ago.
        assertEquals("2.00", text(edit, R.id.edtQty));
        // Raises that quantity by one before saving, which changes the totals checked below.
        edit.increase(null);                                // the + button
        edit.findViewById(R.id.btnSave).performClick();
        // Pausing and resuming makes the screen reload its lines and recompute the totals from
        // what was saved.
        resume(tm);
        // the special item's price is raised by the 20% margin: 30.00 / 0.80
        assertEquals("Est Time: 2.75 Hrs - Value: £172.50", text(tm, R.id.txtTotals));

        // The evaluation screen is resumed so it reflects the saved work details and lines before
        // the photo action is used.
        resume(eval);
        eval.findViewById(R.id.imgSubAction).performClick();
        // The photo action must start the camera for a result, and the output Uri it passes names
        // the file the app expects to find.
        Intent camera = shadowOf(eval).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No camera runs here, so the test writes an 800 by 600 JPEG under the file name taken
        // from the output Uri, in the app's external pictures folder.
        File photo = new File(eval.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A RESULT_OK with no data is enough, because the photo is read from the file written
        // above rather than from the result intent.
        shadowOf(eval).receiveResult(camera, Activity.RESULT_OK, null);
        PhotoActivity photoScreen = start(PhotoActivity.class, next(eval, PhotoActivity.class));
        type(photoScreen, R.id.edtComments, "Corroded valve");
        photoScreen.findViewById(R.id.btnSave).performClick();
        // The stored photo row must point at the file written above, which shows the comment
        // screen saved it against this evaluation.
        assertEquals(photo.getPath(), new ArrayList<PhotoDetail>(Evaluation.findForId(helper, evaluation.id).getPhotoDetailList()).get(0).localURI);

        eval.findViewById(R.id.imgMenu).performClick();
        ListView menu = eval.findViewById(R.id.listView1);
        // The first menu entry opens the photo gallery.
        menu.performItemClick(null, 0, 0);
        PhotoGalleryActivity gallery = start(PhotoGalleryActivity.class, next(eval, PhotoGalleryActivity.class));
        GridView grid = gallery.findViewById(R.id.gridView);
        // Polls the grid at most 100 times with a 20 ms sleep and an idle each time, so the
        // assertion waits up to about two seconds for the photo to appear.
        for (int i = 0; i < 100 && grid.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(1, grid.getAdapter().getCount());

        eval.findViewById(R.id.layoutSiteDetail).performClick();
        SiteInfoFragmentActivity site = start(SiteInfoFragmentActivity.class, next(eval, SiteInfoFragmentActivity.class));
        field(site, "Access equipment").setText("Step ladder");
        ((ViewPager) site.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        field(site, "Isolations").setText("Water main");
        site.findViewById(R.id.btnSave).performClick();
        assertTrue(site.isFinishing());

        resume(eval);
        // The site-details tick appears only after the site screen has saved.
        assertTrue(eval.findViewById(R.id.okSiteLayout).isShown());
        eval.findViewById(R.id.btnContinue).performClick();
        AlertDialog requirements = (AlertDialog) ShadowDialog.getLatestDialog();
        // Continuing first asks for the extra site information, and the positive button goes on to
        // the summary.
        assertEquals(eval.getString(R.string.ndr_quote_additional_site_info), shadowOf(requirements).getMessage().toString());
        requirements.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent summaryIntent = shadowOf(eval).getNextStartedActivityForResult().intent;
        // Worked total: 172.50 materials plus 2.75 hrs at 40.00 gives 282.50; less one inclusive
        // hour (40.00) plus the 50.00 callout gives 292.50, which is 192.50 over the 100.00 limit.
        EvalSummaryListActivity summary = start(EvalSummaryListActivity.class, summaryIntent);
        // 172.50 materials + 2.75 hrs at 40.00, less the job's inclusive hour, plus the callout charge
        assertEquals("THE QUOTE EXCEEDS THE SPEND LIMIT BY £192.50.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals("£292.50", text(summary, R.id.txtTotalWorkDone));
        assertEquals("£282.50 LESS 1.00 HOUR @ £40.00 + £50.00 CALLOUT CHARGE", text(summary, R.id.txtLessIncluded));
        // Because the total is over the limit, the continue button asks for approval instead of
        // going straight on.
        assertEquals("Requires Approval", text(summary, R.id.btnContinue));
        summary.findViewById(R.id.btnContinue).performClick();
        Intent approvalIntent = shadowOf(summary).getNextStartedActivityForResult().intent;
        ApprovalMultiActivity approval = start(ApprovalMultiActivity.class, approvalIntent);
        // The approval screen shows the summary's total and the approver name sent in the job's
        // NDR details.
        assertEquals("£292.50", text(approval, R.id.txtValue));
        assertEquals("Pat Manager", text(approval, R.id.txtName));
        approval.findViewById(R.id.btnSave).performClick();
        // Saving without a typed approver name is refused with a toast.
        assertEquals("THE APPROVERS NAME IS REQUIRED", ShadowToast.getTextOfLatestToast());
        type(approval, R.id.edtApprovedBy, "Pat Manager");
        approval.findViewById(R.id.btnSign).performClick();
        Intent signIntent = shadowOf(approval).getNextStartedActivityForResult().intent;
        // The signature is drawn on its own screen, started for a result from the approval screen.
        ApprovalSignature sign = start(ApprovalSignature.class, signIntent);
        View pad = sign.findViewById(R.id.signature_pad);
        // The stroke goes down at (20, 20), makes ten moves of (15, 8) at 10 ms steps, and ends
        // with the up event at t + 120. At i = 10 the move reaches (170, 100), the same point as
        // the up event.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 20 + 15 * i, 20 + 8 * i, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 170, 100, 0));
        sign.findViewById(R.id.save_button).performClick();
        // The signature screen must report RESULT_OK, which shows the drawn stroke was accepted
        // and saved.
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        // The approval screen is handed the signature result by hand and must then show the saved
        // image.
        shadowOf(approval).receiveResult(signIntent, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) approval.findViewById(R.id.imgSignature)).getDrawable());
        // the screen turns: the name typed and the signature stay
        approval = (ApprovalMultiActivity) screens.get(approval).recreate().get();
        assertEquals("Pat Manager", text(approval, R.id.edtApprovedBy));
        assertNotNull(((ImageView) approval.findViewById(R.id.imgSignature)).getDrawable());
        approval.findViewById(R.id.btnSave).performClick();
        // Saving the approval now succeeds and returns RESULT_OK to the summary.
        assertEquals(Activity.RESULT_OK, shadowOf(approval).getResultCode());
        shadowOf(summary).receiveResult(approvalIntent, Activity.RESULT_OK, null);
        // Whatever result code the summary finished with is passed on to the evaluation screen,
        // which must then finish.
        shadowOf(eval).receiveResult(summaryIntent, shadowOf(summary).getResultCode(), null);
        assertTrue(eval.isFinishing());

        // Reloaded from the database so the checks below see what the screens saved, not the
        // instance read earlier.
        evaluation = Evaluation.findForId(helper, evaluation.id);
        assertEquals(Evaluation.State.WORK_DONE, evaluation.getState());
        // The approved value is the 292.50 total worked out above.
        assertEquals(new BigDecimal("292.50"), evaluation.approvedValue);
        assertEquals("Pat Manager", evaluation.approval.approvedBy);
        assertTrue(evaluation.approval.signature.length > 0);

        resume(list);
        // Only the first row is read, as the job has just this one evaluation.
        View row = ((ListView) list.findViewById(R.id.listView1)).getChildAt(0);
        List<String> texts = new ArrayList<String>();
        // Walks the whole row view tree and collects every TextView's text, so the check below
        // does not depend on the row's layout ids.
        for (View v : all(row)) {
            if (v instanceof TextView) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        // The list prints as the failure message. The row shows the work text in upper case, and
        // its value is 282.50, the figure before the inclusive hour and callout are applied.
        assertTrue(texts.toString(), texts.containsAll(List.of("Riverside Flats",
                "REPLACE THE KITCHEN TAP AND ITS VALVE", "WORK_DONE", "£282.50")));
        // The row's first image must be filled, from the photo taken above.
        assertNotNull(((ImageView) row.findViewById(R.id.img1)).getDrawable());

        // completing the job shows the summary again (now approved) and sends the evaluation
        CompleteActivity complete = start(CompleteActivity.class, intent);
        // Completing the job opens the summary for a result; now that the evaluation is approved,
        // it no longer asks for approval.
        summaryIntent = shadowOf(complete).getNextStartedActivityForResult().intent;
        summary = start(EvalSummaryListActivity.class, summaryIntent);
        assertEquals("Good To Go", text(summary, R.id.btnContinue));
        summary.findViewById(R.id.btnContinue).performClick();
        // The summary's result is handed back to the completion screen before the completion
        // fields are filled.
        shadowOf(complete).receiveResult(summaryIntent, shadowOf(summary).getResultCode(), null);
        ((Spinner) complete.findViewById(R.id.spinner)).setSelection(1);
        idle();
        type(complete, R.id.edtComments, "Tap and valve replaced");
        complete.findViewById(R.id.btnConfirm).performClick();
        idle();
        // Runs a message exchange so the completion reaches the server, which records what it
        // received.
        TestSupport.exchange();
        JsonNode sent = null;
        // Each EVALUATIONS message carries an int length followed by that many bytes of JSON. If
        // there are several, the last one read is kept.
        for (BackOffice.Received r : backOffice.received()) {
            if (r.type.equals("EVALUATIONS")) {
                DataInputStream in = r.payloadReader();
                byte[] json = new byte[in.readInt()];
                in.readFully(json);
                sent = new ObjectMapper().readTree(json);
            }
        }
        assertNotNull(sent);
        JsonNode defect = sent.get("defectList").get(0);
        assertEquals("WORK_DONE", defect.get("state").asText());
        assertEquals("Pat Manager", defect.get("approval").get("approvedBy").asText());
        assertTrue(defect.get("approval").has("signatureBase64"));
        // Three lines of time and materials are sent: the two SOR items and the special item.
        assertEquals(3, defect.get("tmDetailList").size());
        assertEquals("Corroded valve", defect.get("photoDetailList").get(0).get("comments").asText());
    }

    @Test
    public void summarySharesTheInclusiveHourAndCannotCompleteTakesTheReason() throws Exception {
        // A limit of 1000.00 keeps every total in this test within the limit, so the summary never
        // asks for approval.
        JobDetails job = receiveJob("1000.00");
        // Item costs come from the price list, as noted beside each line: 0.5 hrs and 25.00 here,
        // 1.0 hrs and 60.00 below.
        Evaluation first = evaluation(job, "TAP01", Evaluation.State.WORK_DONE);     // 0.5 hrs, 25.00
        Evaluation second = evaluation(job, "VALVE02", Evaluation.State.NDR);        // 1.0 hrs, 60.00
        Intent intent = new Intent().putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", job.id);
        EvalSummaryListActivity summary = start(EvalSummaryListActivity.class, intent);
        // With only the first marked done: 25.00 plus 0.5 hrs at 40.00 gives 45.00, and the first
        // can use just 0.50 of the job's inclusive hour.
        assertEquals("£45.00 LESS 0.50 HOURS @ £40.00 + £50.00 CALLOUT CHARGE", text(summary, R.id.txtLessIncluded));
        ListView list = summary.findViewById(R.id.listView1);
        // Marks the other evaluation's row as done, and the stored second evaluation then holds
        // 0.50 inclusive hours.
        list.getChildAt(2).findViewById(R.id.rdbWorkDone).performClick();
        // the first takes its 0.5 hrs of the job's hour, the second what is left
        assertEquals("£145.00 LESS 1.00 HOUR @ £40.00 + £50.00 CALLOUT CHARGE", text(summary, R.id.txtLessIncluded));
        // 45.00 plus 60.00 plus 1.0 hrs at 40.00 gives 145.00; less 40.00 for the hour plus 50.00
        // callout gives 155.00.
        assertEquals("£155.00", text(summary, R.id.txtTotalWorkDone));
        assertEquals(0, new BigDecimal("0.50").compareTo(Evaluation.findForId(helper, second.id).inclusiveHours));
        list.getChildAt(1).findViewById(R.id.rdbTodo).performClick();
        // With only the second done, 110.00 matches 100.00 less the full 40.00 hour plus the 50.00
        // callout.
        assertEquals("£110.00", text(summary, R.id.txtTotalWorkDone));
        assertEquals("Good To Go", text(summary, R.id.btnContinue));

        // The cancel button asks for the reason the work cannot be completed, on a screen started
        // for a result.
        summary.findViewById(R.id.btnCancel).performClick();
        Intent reasonIntent = shadowOf(summary).getNextStartedActivityForResult().intent;
        ReasonFragmentActivity reason = start(ReasonFragmentActivity.class, reasonIntent);
        reason.findViewById(R.id.btnSave).performClick();
        // Saving with the reason left blank is refused with a toast.
        assertEquals("PLEASE ENTER THE REASON THE WORK CANNOT BE COMPLETED", ShadowToast.getTextOfLatestToast());
        field(reason, "Reason").setText("Customer declined the work");
        reason.findViewById(R.id.btnSave).performClick();
        // The reason screen's result code is passed to the summary, which must then finish.
        shadowOf(summary).receiveResult(reasonIntent, shadowOf(reason).getResultCode(), null);
        assertTrue(summary.isFinishing());
        first = Evaluation.findForId(helper, first.id);
        second = Evaluation.findForId(helper, second.id);
        assertEquals(Evaluation.State.NDR, first.getState());
        // Both evaluations end in NDR state. The first has no reason stored, while the second gets
        // the reason in upper case with its label.
        assertEquals(null, first.reason);
        assertEquals(Evaluation.State.NDR, second.getState());
        assertEquals("CUSTOMER DECLINED THE WORK", second.reason.field1);
        assertEquals("Reason", second.reason.label1);
    }

    /** An evaluation of the job with one line of the SOR, left in the state given. */
    private Evaluation evaluation(JobDetails job, String code, Evaluation.State state) {
        // Reuses the job's evaluation if one exists or creates it, so two calls for one job may
        // return the same row.
        Evaluation evaluation = Evaluation.findOrCreate(helper, job);
        // Takes the first match for the code within the evaluation's short code; with no match,
        // get(0) throws and the test fails.
        SchedOfRate sor = SchedOfRate.findForShortCodeWithFilter(helper, evaluation.shortCodeId, code, "").get(0);
        TMDetail line = new TMDetail();
        line.evaluation = evaluation;
        line.code = sor.code;
        // The line copies the SOR item's description, price and fit time, with a quantity of one.
        line.description = sor.getAllDescriptions();
        line.price = sor.getValue();
        line.setDecimalTime(sor.getFitTime());
        line.qty = BigDecimal.ONE;
        line.setItemType(TMDetail.PartType.SOR);
        // The insert must succeed before the state is set and saved.
        assertTrue(line.upsert(helper));
        evaluation.setState(state);
        evaluation.update(helper);
        return evaluation;
    }

    /** Looks the SOR up by its code in the time-and-materials screen and saves it with qty. */
    private void addSor(TMActivity tm, String code, String qty) {
        // Searches the SOR list by code prefix and takes the first result.
        type(tm, R.id.edtCodeStarts, code);
        tm.findViewById(R.id.btnGo).performClick();
        ListView sors = tm.findViewById(R.id.listSors);
        sors.performItemClick(null, 0, 0);
        EvalSorEditActivity sor = start(EvalSorEditActivity.class, next(tm, EvalSorEditActivity.class));
        // A null qty leaves the quantity empty, which the save must refuse.
        if (qty != null) {
            type(sor, R.id.edtQty, qty);
        }
        sor.findViewById(R.id.btnSave).performClick();
        // The edit screen closes only when a quantity was given, and stays open when it was not.
        assertEquals(qty != null, sor.isFinishing());
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the screen is on show
        // when it is returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        // Kept for later lifecycle steps; a screen not opened through start cannot be passed to
        // resume.
        screens.put(c.get(), c);
        idle();
        return c.get();
    }

    private static Intent next(Activity from, Class<?> expected) {
        // Pops the next activity this screen started and fails unless it targets the expected
        // class. Starts for a result are read with getNextStartedActivityForResult instead.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void resume(Activity a) {
        // Pausing and resuming runs the screen's resume path again, so it reloads its data before
        // the looper is idled.
        screens.get(a).pause().resume();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events, and also works on EditText since it extends
     * TextView.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The edit box of the configured field with this label on a uiconfig pager. */
    private static EditText field(Activity a, String label) {
        // Searches the whole window, so the field must be laid out; a field on a pager page that
        // has not been built is not found.
        for (View v : all(a.getWindow().getDecorView())) {
            if (v instanceof UIConfigField && label.equals(((UIConfigField) v).getLabelValue())) {
                return v.findViewById(R.id.edtText);
            }
        }
        // Fails the test with the missing label rather than returning null.
        throw new AssertionError("no field " + label);
    }

    /**
     * Pre-order walk: the view itself comes first, then each child's subtree in child order.
     */
    private static List<View> all(View v) {
        List<View> views = new ArrayList<View>();
        views.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views.addAll(all(((ViewGroup) v).getChildAt(i)));
            }
        }
        return views;
    }

    /** The price list and the job, with its NDR details, come from the stand-in. */
    private JobDetails receiveJob(String spendLimit) throws Exception {
        // Port 0 is passed to start, and the port in use is read back with port() to store the
        // user the app connects as.
        backOffice = BackOffice.start(0, Paths.get("stubs/server/data"));
        TestSupport.storeUser(backOffice.port());
        backOffice.queue("eng1", UpdateNDRPriceList.NAME,
                BackOffice.payload(Paths.get("stubs/server/data/examples/ndr-price-list.payload")));
        // The job's NDR details set the values the tests check: a 20% margin, the spend limit
        // given, 1.00 inclusive hour and a 50.00 callout charge.
        backOffice.queue("eng1", InlineJobMessageHandler.NAME, JobMessageTest.jobMessage("<jobNo>C1001</jobNo>",
                "<ndrDetails><marginPerc>20</marginPerc><calloutSpendLimit>" + spendLimit + "</calloutSpendLimit>"
                + "<inclusiveHours>1.00</inclusiveHours><calloutCharge>50.00</calloutCharge><approverName>Pat Manager"
                + "</approverName><approverContact>01234 111222</approverContact></ndrDetails>"));
        backOffice.queue("eng1", UpdateCompletionCodes.NAME, TestSupport.utf("<CompletedCodeVersion><id>1</id>"
                + "<lastAmended>2026-12-01T00:00:00</lastAmended><completedCodeList><completedCode>01</completedCode>"
                + "<sequence>1</sequence><description>Work completed</description></completedCodeList></CompletedCodeVersion>"));
        // A single exchange must deliver all three queued messages, which the empty queue for the
        // user then confirms.
        TestSupport.exchange();
        assertEquals(0, backOffice.queued("eng1"));
        // The job is reloaded by id so the returned object is read back in full from the database.
        JobDetails job = JobDetails.findForId(helper, JobDetails.findAll(helper).get(0).id);
        // The job must have a short code, which the price-list lookups in the tests depend on.
        assertNotNull(job.shortCode);
        return job;
    }

    private static void idle() {
        // Runs every task posted to the main looper so far, which Robolectric otherwise leaves
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
