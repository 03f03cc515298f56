/*
 * Runs the plant screens against the fixture's job at SITE1, whose site holds two items: P1
 * "Boiler" with barcode BC-1 and P2 "Pump" with barcode BC-2. One test goes from the plant list,
 * through a simulated barcode scan and a row tap, to the asset pager. The other loads problem and
 * action codes through their update messages, opens the boiler for the job, follows its action
 * screen, and reads back the PLANTACTION_MSG left on the app's out queue. Screens are linked by
 * capturing each started intent from the activity's shadow and building the next activity from it.
 */
package com.selretro.workforce.plant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.selretro.workforce.App;
import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.staticcodes.PlantActionCode;
import com.selretro.workforce.entities.job.staticcodes.PlantActionCodeVersion;
import com.selretro.workforce.entities.job.staticcodes.PlantProblemCode;
import com.selretro.workforce.entities.job.staticcodes.PlantProblemCodeVersion;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.messaging.MessageImpl;
import com.selretro.workforce.messaging.MessageStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlantListTest {
    /**
     * The fixture's job; its id and its site's id go into every intent built here.
     */
    private JobDetails job;

    @Before
    public void setUp() throws Exception {
        job = PlantFixture.job();
        // Both items are delivered as the back office's site plant message, so they are stored for
        // the job's site before any screen opens.
        PlantFixture.sitePlant(PlantFixture.plant("P1", "Boiler", "BC-1"), PlantFixture.plant("P2", "Pump", "BC-2"));
    }

    /**
     * Intent for the plant list, naming the job and its site under the extra keys the activity is
     * given.
     */
    private Intent plantList() {
        Intent intent = new Intent(TestSupport.app(), PlantListActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", job.id);
        intent.putExtra("com.selretro.workforce.intent.extra.SITE_DETAILS_ID", job.siteDetails.id);
        return intent;
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.txtMainTitle)).getText().toString();
    }

    /** The side menu's row for the item id, clicked as the engineer would. */
    public static void clickMenu(Activity activity, int itemId) {
        // The menu list is reached through a fixed nesting: the sliding menu's child 1, then that
        // view's first child, which holds listView1.
        View menu = ((ViewGroup) ((com.selretro.workforce.StdActivity) activity).getSlidingMenu().getChildAt(1)).getChildAt(0);
        ListView list = menu.findViewById(R.id.listView1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by MenuData id, not by text, and only the first match is clicked.
            if (((MenuData) list.getAdapter().getItem(i)).id == itemId) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Reached only when no row has that id.
        throw new AssertionError("no menu item " + itemId);
    }

    @Test
    public void sitePlantListsAndAScannedBarcodeOpensItsAsset() {
        try (ActivityController<PlantListActivity> c = Robolectric.buildActivity(PlantListActivity.class, plantList()).setup()) {
            PlantListActivity activity = c.get();
            ListView list = activity.findViewById(R.id.listView1);
            assertEquals(2, list.getAdapter().getCount());
            // The title carries the item count, 2 here.
            assertEquals("PLANT LIST (2)", title(activity));

            // The device has the barcode scanner app that ZXing's integrator looks for.
            ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
            // The scanner activity and its SCAN filter are both registered, so the package manager
            // can resolve the integrator's scan intent.
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(scanner);
            IntentFilter scans = new IntentFilter("com.google.zxing.client.android.SCAN");
            scans.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(scanner, scans);
            clickMenu(activity, R.id.itemScanRequest);
            Intent scan = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

            // A scan result is returned for the captured scan intent; BC-2 is the pump's barcode,
            // so the pager opens on P2.
            shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "BC-2"));
            Intent asset = shadowOf(activity).getNextStartedActivity();
            assertEquals(AssetFragmentActivity.class.getName(), asset.getComponent().getClassName());
            PlantItem pump = PlantItem.findForId(PlantFixture.helper, asset.getIntExtra("com.selretro.workforce.intent.extra.PLANT_ITEM_ID", -1));
            assertEquals("Pump", pump.description);
            // The default passed is true, so false here shows the extra was present and false: the
            // pager opens an existing item.
            assertFalse(asset.getBooleanExtra("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_IS_CREATE", true));

            // An unknown barcode with adding not allowed only says so.
            shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "BC-9"));
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("Unable to find asset with barcode BC-9.", ShadowToast.getTextOfLatestToast());

            // A tapped row opens the same pager for that item.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            // The row tap starts the same pager activity the scan did.
            asset = shadowOf(activity).getNextStartedActivity();
            assertEquals(AssetFragmentActivity.class.getName(), asset.getComponent().getClassName());
        }
    }

    @Test
    public void aPlantActionWithProblemAndActionCodesIsQueuedForTheServer() throws Exception {
        // One problem code, PR1, in a versioned list, delivered as the single-UTF XML the static
        // code updates use.
        PlantProblemCodeVersion problems = new PlantProblemCodeVersion();
        problems.id = 1;
        problems.lastAmended = new Date();
        PlantProblemCode problem = new PlantProblemCode();
        problem.code = "PR1";
        problem.description = "Leaking";
        problems.getCodeList().add(problem);
        PlantFixture.deliverUtf("UPDATE_PLANT_PROBLEM_CODES", problems);
        PlantActionCodeVersion actions = new PlantActionCodeVersion();
        actions.id = 1;
        actions.lastAmended = new Date();
        PlantActionCode action = new PlantActionCode();
        action.code = "AC1";
        action.description = "Replaced seal";
        actions.getCodeList().add(action);
        PlantFixture.deliverUtf("UPDATE_PLANT_ACTION_CODES", actions);

        // The boiler is found by site and barcode, and its id opens the plant screen for this job.
        PlantItem boiler = PlantItem.findForSiteAndBarcode(PlantFixture.helper, job.siteDetails.id, "BC-1").get(0);
        Intent intent = new Intent(TestSupport.app(), VixenPlantActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.PLANT_ITEM_ID", boiler.id);
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", job.id);
        intent.putExtra("isJobPlant", true);
        Intent actionIntent;
        try (ActivityController<VixenPlantActivity> c = Robolectric.buildActivity(VixenPlantActivity.class, intent).setup()) {
            // editText6 shows the item's description, proving the boiler was loaded.
            assertEquals("Boiler", ((EditText) c.get().findViewById(R.id.editText6)).getText().toString());
            // a cleared quantity is asked for again, not saved
            ((EditText) c.get().findViewById(R.id.editText11)).setText("");
            c.get().findViewById(R.id.btnSave).performClick();
            assertEquals("PLEASE ENTER A QUANTITY", ShadowToast.getTextOfLatestToast());
            // The sub-action icon starts the plant action screen; its intent is captured before
            // the controller closes.
            c.get().findViewById(R.id.imgSubAction).performClick();
            actionIntent = shadowOf(c.get()).getNextStartedActivity();
        }
        try (ActivityController<PlantActionActivity> c = Robolectric.buildActivity(PlantActionActivity.class, actionIntent).setup()) {
            PlantActionActivity activity = c.get();
            // Saving before any code is chosen is refused with a toast.
            activity.findViewById(R.id.btnSave).performClick();
            assertEquals("PLEASE SELECT A PROBLEM CODE", ShadowToast.getTextOfLatestToast());

            ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(1);
            ((Spinner) activity.findViewById(R.id.spinner2)).setSelection(1);
            // Position 1 on each spinner yields PR1 and AC1, as the message checked below shows;
            // idling lets the spinners' listeners run before the note is typed and Save pressed.
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) activity.findViewById(R.id.editText5)).setText("Seal replaced");
            activity.findViewById(R.id.btnSave).performClick();
            // Save raises a dialog whose positive button (button1) is pressed; the idle afterwards
            // lets the activity finish.
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
        // The message is read back from the out queue named by the app's getOutmq().
        MessageImpl sent = MessageStore.getMessage(PlantFixture.helper, ((App) TestSupport.app()).getOutmq(), TestSupport.app());
        assertNotNull(sent);
        assertEquals("PLANTACTION_MSG", sent.getType());
        // The payload is eight UTF fields, joined with "|" for one comparison: company 1, a second
        // 1, job J100, site SITE1, plant P1, problem PR1, action AC1 and the typed note.
        String[] fields = new String[8];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = sent.readUTF();
        }
        assertEquals("1|1|J100|SITE1|P1|PR1|AC1|Seal replaced", String.join("|", fields));
    }
}
