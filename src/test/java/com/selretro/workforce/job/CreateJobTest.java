/*
 * Drives callout creation end to end against a BackOffice started in setUp. One test delivers a
 * not-matched callout, opens the create screen from the resulting notification, picks an account
 * on the address selection screen and submits. The other opens the screen from the job list menu
 * with creation enabled and submits twice for one postcode. Submitting stores one outgoing
 * message, TestSupport.exchange delivers it, and sentCallout decodes each CREATE_CALLOUT the
 * server received, by index in arrival order.
 */
package com.selretro.workforce.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selretro.workforce.R;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobStage;
import com.selretro.workforce.entities.job.JsonScript;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCodeVersion;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;
import com.selretro.workforce.messaging.MessageStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Date;

import backoffice.BackOffice;

/** A callout created, with its address chosen from the back office's possible accounts. */
@RunWith(RobolectricTestRunner.class)
public class CreateJobTest {
    private BackOffice office;
    private DatabaseHelper helper;

    @Before
    public void setUp() throws Exception {
        office = BackOffice.start(0, Paths.get("stubs/server/data"));
        TestSupport.storeUser(office.port());
        helper = TestSupport.helper();
    }

    @After
    public void tearDown() {
        office.stop();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Answers the confirmation dialog with "Yes" and returns its message. */
    private static String confirm() {
        // Relies on the latest dialog being the confirmation that the preceding click raised; the
        // looper is idled so the Yes handler has run before the caller checks that the screen is
        // finishing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private JsonNode sentCallout(int index) throws Exception {
        BackOffice.Received sent = office.received().get(index);
        assertEquals("CREATE_CALLOUT", sent.type);
        DataInputStream in = sent.payloadReader();
        // Payload layout: a four-byte length, then that many bytes of JSON; readFully fails if
        // fewer bytes are there.
        byte[] json = new byte[in.readInt()];
        in.readFully(json);
        return new ObjectMapper().readTree(json);
    }

    @Test
    public void unmatchedCalloutIsResentWithTheChosenAddress() throws Exception {
        String callout = "{\"companyNo\":1,\"houseNo\":\"1\",\"postCode\":\"NT1 1AA\",\"description\":\"Leak\","
                + "\"contactName\":\"Ann\",\"possibleAccounts\":["
                + "{\"accountNo\":\"ACC1001\",\"address\":\"1 River Road\"},"
                + "{\"accountNo\":\"ACC1002\",\"address\":\"2 River Road\"}]}";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The same layout in the other direction: the length goes first, then the UTF-8 bytes.
        out.writeInt(callout.length());
        out.write(callout.getBytes(StandardCharsets.UTF_8));
        // Queued for user eng1; the exchange that follows delivers it to the device.
        office.queue("eng1", "CALLOUT_CREATE_NOT_MATCHED_MSG", bytes.toByteArray());
        TestSupport.exchange();

        // The back office's answer is a notification that opens the create job screen.
        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification's content intent is the one the create screen is opened with.
        Notification notice = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        try (ActivityController<CreateJobActivity> c = Robolectric.buildActivity(CreateJobActivity.class, open).setup()) {
            CreateJobActivity activity = c.get();
            assertEquals("NT1 1AA", ((EditText) activity.findViewById(R.id.edtPostcode)).getText().toString());
            // Opened from an unmatched callout, the house number field is hidden and the buttons
            // stay hidden until an address is chosen; opening also clears the notification and its
            // stored JsonScript.
            assertEquals(View.GONE, activity.findViewById(R.id.edtHouseNumber).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.rlButtons).getVisibility());
            assertTrue("the notice and its script are gone", shadowOf(nm).getAllNotifications().isEmpty());
            assertTrue(JsonScript.findAll(helper).isEmpty());

            activity.findViewById(R.id.edtAddress).performClick();
            // The address field starts the selection screen for a result, and the callout's two
            // possible accounts fill its list.
            Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
            try (ActivityController<CreateJobAddressSelectActivity> s =
                         Robolectric.buildActivity(CreateJobAddressSelectActivity.class, choose).setup()) {
                ListView list = s.get().findViewById(R.id.listView1);
                assertEquals(2, list.getAdapter().getCount());
                // Position 1 is ACC1002; the two screens run separately here, so the selection's
                // result is handed back to the create screen by hand.
                list.performItemClick(null, 1, 1);
                assertTrue(s.get().isFinishing());
                shadowOf(activity).receiveResult(choose, shadowOf(s.get()).getResultCode(), shadowOf(s.get()).getResultIntent());
            }
            // The chosen address now fills edtAddress and brings up the Submit buttons.
            assertEquals("2 River Road", ((EditText) activity.findViewById(R.id.edtAddress)).getText().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.rlButtons).getVisibility());

            activity.findViewById(R.id.btnSubmit).performClick();
            assertEquals("SUBMIT NEW CALLOUT?", confirm());
            assertTrue(activity.isFinishing());
        }
        // Submitting only stores the message; the server sees it after the next exchange.
        assertEquals(1, MessageStore.getMessageCount(helper));
        TestSupport.exchange();
        JsonNode sent = sentCallout(0);
        // houseNo carries the chosen address, and the account comes from the picked row.
        assertEquals("2 River Road", sent.get("houseNo").asText());
        assertEquals("ACC1002", sent.get("accountNo").asText());
        assertEquals("NT1 1AA", sent.get("postCode").asText());
        assertEquals("Ann", sent.get("contactName").asText());
    }

    /**
     * Stores one job property code under its own version row, stamped with the current time.
     */
    private void property(String key, String value) throws Exception {
        JobPropertyCodeVersion version = new JobPropertyCodeVersion();
        version.lastAmended = new Date();
        helper.getCachedDao(JobPropertyCodeVersion.class).createIfNotExists(version);
        JobPropertyCode code = new JobPropertyCode();
        code.version = version;
        code.key = key;
        code.value = value;
        helper.getCachedDao(JobPropertyCode.class).create(code);
    }

    @Test
    public void calloutFromTheJobListNeedsItsFieldsAndASecondOneForThePostcodeIsConfirmed() throws Exception {
        // Creation is allowed and companies 1 and 2 are offered; with no hint row the spinner
        // lists exactly those two.
        property("workforce.allow.job.creation", "true");
        property("workforce.company.selection", "1:2");
        Intent list = new Intent(TestSupport.app(), JobListActivity.class)
                .putExtra("jobStageCodeId", JobStageCode.find(helper, JobStage.OUTSTANDING).id);
        Intent start;
        try (ActivityController<JobListActivity> c = Robolectric.buildActivity(JobListActivity.class, list).setup()) {
            // The intent that the job list's Create Job option starts is reused for both attempts.
            start = PhotoJobTest.fromMenu(c.get(), "Create Job");
        }
        // Two callouts for the same postcode: the first gets the plain confirmation, the second
        // the duplicate warning.
        for (String house : new String[] {"14", "16"}) {
            try (ActivityController<CreateJobActivity> c = Robolectric.buildActivity(CreateJobActivity.class, start).setup()) {
                CreateJobActivity activity = c.get();
                assertEquals(View.GONE, activity.findViewById(R.id.edtAddress).getVisibility());
                Spinner company = activity.findViewById(R.id.spnCompanyNo);
                assertEquals("both companies, no hint", 2, company.getAdapter().getCount());
                // Position 1 is company 2, as the first sent callout's companyNo shows.
                company.setSelection(1);
                type(activity, R.id.edtHouseNumber, house);
                type(activity, R.id.edtDescription, "No heating");
                // Five characters keep the buttons hidden; six (NT11AB) bring them back.
                type(activity, R.id.edtPostcode, "NT1 1");
                assertEquals("a postcode under 6 characters", View.GONE, activity.findViewById(R.id.rlButtons).getVisibility());
                type(activity, R.id.edtPostcode, "NT11AB");
                assertEquals(View.VISIBLE, activity.findViewById(R.id.rlButtons).getVisibility());
                activity.findViewById(R.id.btnSubmit).performClick();
                assertEquals(house.equals("14") ? "SUBMIT NEW CALLOUT?"
                        : "A job has already been created for this postcode. Do you wish to create another job?", confirm());
                assertTrue(activity.isFinishing());
            }
        }
        assertEquals("Callout creation request sent.  You will receive a callout job for this property shortly.",
                ShadowToast.getTextOfLatestToast());
        // Both callouts go out in one exchange in submit order, so index 0 is house 14.
        TestSupport.exchange();
        assertEquals("14", sentCallout(0).get("houseNo").asText());
        assertEquals(2, sentCallout(0).get("companyNo").asInt());
        assertEquals("16", sentCallout(1).get("houseNo").asText());
        // Created from the menu with no account picked, accountNo is sent as JSON null.
        assertTrue(sentCallout(1).get("accountNo").isNull());
    }
}
