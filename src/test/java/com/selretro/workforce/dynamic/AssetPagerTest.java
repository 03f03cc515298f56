/*
 * Robolectric tests for the asset edit screen, which is built from a screen configuration
 * delivered the way a server message would deliver it. setUp stores a job, a plant item at the
 * job's site and a three-page screen. open() starts AssetFragmentActivity to edit that item.
 * page() and find() then reach a page's fragment view and the first field of a given type inside
 * it. After each step that posts work, the tests idle the main looper, so the pager's fragments
 * and any dialog exist before the test looks them up.
 */
package com.selretro.workforce.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selretro.workforce.R;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.dynamic.widget.DateField;
import com.selretro.workforce.dynamic.widget.NumericField;
import com.selretro.workforce.dynamic.widget.SpinnerField;
import com.selretro.workforce.dynamic.widget.TextField;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.plant.PlantStatus;
import com.selretro.workforce.entities.screenconfig.staticcodes.ScreenConfig;
import com.selretro.workforce.plant.AssetFragmentActivity;
import com.selretro.workforce.plant.PlantFixture;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AssetPagerTest {
    /**
     * Every page carries this attribute so that its fields read and write PlantItem members. The
     * leading space lets it follow the title attribute directly inside the tag.
     */
    private static final String ENTITY = " entity=\"com.selretro.workforce.entities.plant.PlantItem\"";
    /** The asset screen as the back office configures it: three pages. */
    private static final String SCREEN = "<screen>"
            + "<page title=\"Details\"" + ENTITY + ">"
            + "<text-field fieldname=\"description\" label=\"Description\" mandatory=\"true\" minlength=\"1\"/>"
            + "<numeric-field fieldname=\"quantity\" label=\"Quantity\" mandatory=\"true\"/></page>"
            + "<page title=\"Dates\"" + ENTITY + "><date-field fieldname=\"installDate\" label=\"Installed\"/></page>"
            + "<page title=\"Location\"" + ENTITY + "><text-field fieldname=\"location1\" label=\"Location\"/></page>"
            + "</screen>";

    /**
     * Both fields are set again in setUp for each test, so no test sees another test's rows.
     */
    private JobDetails job;
    private PlantItem pump;

    @Before
    public void setUp() throws Exception {
        job = PlantFixture.job();
        PlantFixture.sitePlant(PlantFixture.plant("P2", "Pump", "BC-2"));
        // The plant item is read back from the database so that pump carries the stored id that
        // open() puts in the intent.
        pump = PlantItem.findForSite(PlantFixture.helper, job.siteDetails.id).get(0);
        ScreenConfig screen = new ScreenConfig();
        // The type "asset" and the in-use flag "Y" are what the asset screen looks for when it
        // picks its configuration.
        screen.screenType = "asset";
        screen.inUse = "Y";
        screen.screenXml = SCREEN.getBytes("UTF-8");
        // The screen goes through the same message path the server uses, so the test also
        // exercises the store step.
        PlantFixture.deliverXml("UPDATE_SINGLE_SCREEN_CONFIG", screen);
    }

    /**
     * Searches depth first in child order and returns the view itself if it matches, otherwise the
     * first match below it, or null. For example, searching page 0 for a TextField returns
     * Description, because it comes before Quantity.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The pump's asset screen, opened to edit it. */
    private ActivityController<AssetFragmentActivity> open() {
        Intent intent = new Intent(TestSupport.app(), AssetFragmentActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.PLANT_ITEM_ID", pump.id);
        intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", job.id);
        // False opens the screen to edit an existing item rather than create one; the saved item's
        // change state depends on this.
        intent.putExtra("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_IS_CREATE", false);
        // setup() runs the activity through create, start and resume, so its views and pager exist
        // on return.
        return Robolectric.buildActivity(AssetFragmentActivity.class, intent).setup();
    }

    private static View page(AssetFragmentActivity activity, int position) {
        // The pager adapter's fragments are tagged with the pager's id and the page position. A
        // page the pager has not created yet has no fragment under that tag.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    @Test
    public void assetPagerPagesItsScreensTakesADateRefusesAnEmptyRequiredFieldAndSaves() throws Exception {
        try (ActivityController<AssetFragmentActivity> c = open()) {
            AssetFragmentActivity activity = c.get();
            // Idling lets the pager add its page fragments before the test looks them up by tag.
            shadowOf(Looper.getMainLooper()).idle();
            ViewPager pager = activity.findViewById(R.id.pager);
            assertEquals(3, pager.getAdapter().getCount());
            assertTrue(activity.findViewById(R.id.indicator) instanceof CirclePageIndicator);
            TextField description = find(page(activity, 0), TextField.class);
            assertEquals("Pump", description.getText().toString());
            // The numeric field shows the pump's unset quantity as 0, and the description shows
            // the name it was stored with.
            assertEquals("0", find(page(activity, 0), NumericField.class).getText().toString());

            pager.setCurrentItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            // The main title shows the current page's title in upper case.
            assertEquals("DATES", ((TextView) activity.findViewById(R.id.txtMainTitle)).getText().toString());
            DateField installed = find(page(activity, 1), DateField.class);
            installed.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Months are zero-based here, so month index 4 appears as 05 in the field's
            // day/month/year text.
            picker.updateDate(2023, 4, 17);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("17/05/2023", installed.getText().toString());

            // Description is mandatory with a minimum length of 1, so emptying it must block the
            // save.
            description.setText("");
            activity.findViewById(R.id.btnSave).performClick();
            // A refused save keeps the activity open and names the field in upper case in a toast.
            assertFalse(activity.isFinishing());
            assertEquals("WARNING: DATA IS MANDATORY FOR FIELD - DESCRIPTION", ShadowToast.getTextOfLatestToast());

            description.setText("Circulating pump");
            activity.findViewById(R.id.btnSave).performClick();
            assertTrue(activity.isFinishing());
        }
        // The controller has been closed by now, so this reads the row as the save left it in the
        // database.
        PlantItem saved = PlantItem.findForId(PlantFixture.helper, pump.id);
        assertEquals("Circulating pump", saved.description);
        assertEquals("17/05/2023", new SimpleDateFormat("dd/MM/yyyy").format(saved.installDate));
        // Editing an existing item marks it EDIT; this follows from the create flag being false in
        // open().
        assertEquals(PlantStatus.EDIT, saved.getChangeState());
    }

    @Test
    public void aDatePickerOpenWhenTheScreenTurnsComesBackOnItsDate() throws Exception {
        // The install date is stored before the screen opens, so the date field and its picker
        // start on it.
        pump.installDate = new SimpleDateFormat("dd/MM/yyyy").parse("17/05/2023");
        pump.update(PlantFixture.helper);
        try (ActivityController<AssetFragmentActivity> c = open()) {
            ((ViewPager) c.get().findViewById(R.id.pager)).setCurrentItem(1);
            shadowOf(Looper.getMainLooper()).idle();
            find(page(c.get(), 1), DateField.class).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // recreate() destroys and rebuilds the activity. The picker's fragment is rebuilt from
            // its arguments, which hold the date it was opened on.
            c.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
            // Month index 4 again, because DatePicker months are zero-based.
            assertEquals("2023 4 17", picker.getYear() + " " + picker.getMonth() + " " + picker.getDayOfMonth());
        }
    }

    @Test
    public void aChoiceInTheSecondOfTwoSpinnersShowsItsOwnConfiguredFields() throws Exception {
        ScreenConfig screen = new ScreenConfig();
        screen.screenType = "asset";
        screen.inUse = "Y";
        // Two spinners, each with a configured-fields block keyed by its fieldname. The mask on
        // each inner field matches one option's text, so choosing that option shows that field.
        screen.screenXml = ("<screen><page title=\"Kind\"" + ENTITY + ">"
                + "<spinner-field fieldname=\"location1\" label=\"Area\"><option text=\"IN\"/></spinner-field>"
                + "<spinner-field fieldname=\"location2\" label=\"Fuel\"><option text=\"GAS\"/></spinner-field>"
                + "<configured-fields fieldname=\"location1\"><text-field mask=\"IN\" fieldname=\"location3\" label=\"Room\"/></configured-fields>"
                + "<configured-fields fieldname=\"location2\"><text-field mask=\"GAS\" fieldname=\"description\" label=\"Meter\"/></configured-fields>"
                + "</page></screen>").getBytes("UTF-8");
        PlantFixture.deliverXml("UPDATE_SINGLE_SCREEN_CONFIG", screen);
        try (ActivityController<AssetFragmentActivity> c = open()) {
            shadowOf(Looper.getMainLooper()).idle();
            // The page's first child holds the field rows, so the spinners are direct children of
            // it.
            ViewGroup fields = (ViewGroup) ((ViewGroup) page(c.get(), 0)).getChildAt(0);
            SpinnerField fuel = null;
            for (int i = 0; i < fields.getChildCount(); i++) {
                // The loop keeps the last SpinnerField it meets, so fuel is the second spinner,
                // the one bound to location2.
                if (fields.getChildAt(i) instanceof SpinnerField) fuel = (SpinnerField) fields.getChildAt(i);
            }
            // Stands in for the spinner's selection screen returning. The fragment gets the
            // spinner request code, the spinner's view id and the chosen code GAS.
            c.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").onActivityResult(
                    DynamicFragment.SPINNER_FIELD_ACTIVITY, Activity.RESULT_OK, new Intent()
                            .putExtra("com.selretro.workforce.intent.extra.DYNAMIC_SPINNER_ID", fuel.getId())
                            .putExtra("com.selretro.workforce.intent.extra.DYNAMIC_SPINNER_CODE", "GAS"));
            shadowOf(Looper.getMainLooper()).idle();
            // The Meter field is bound to description, so it appears under the view tagged
            // location2 and shows the pump's stored description.
            assertEquals("Pump", find(fields.findViewWithTag("location2"), TextField.class).getText().toString());
        }
    }
}
