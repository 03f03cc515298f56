/*
 * Runs the postcode lookup screen against a local BackOffice over HTTPS. setUp starts the server,
 * swaps the default HTTPS socket factory for the server's own and stores the cloud URL settings;
 * tearDown puts the platform factory back and stops the server. lookUp opens the screen and waits
 * on its worker. One test picks a listed property and reads the result intent, the other checks
 * the failure message for an unknown postcode.
 */
package com.selretro.workforce.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import backoffice.BackOffice;

/** The properties at a postcode, looked up on the cloud service over HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class CloudSiteTest {
    private BackOffice office;
    private SSLSocketFactory platformTrust;

    @Before
    public void setUp() throws Exception {
        office = BackOffice.start(0, 0, Paths.get("stubs/server/data"), null);
        // The device is told to trust the stand-in's certificate, made on this machine.
        platformTrust = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default factory is process-wide, which is why the platform one is saved above and
        // put back in tearDown.
        HttpsURLConnection.setDefaultSSLSocketFactory(office.trustingSocketFactory());
        // The screen's request address is made from these two settings: the https schema, then
        // localhost and the server's HTTPS port.
        TestSupport.storeUser(office.port(), "causeway.cloud.url", "localhost:" + office.httpsPort(),
                "causeway.cloud.schema", "https");
    }

    @After
    public void tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(platformTrust);
        office.stop();
    }

    /** Opens the lookup for postcode and waits for its worker to show a list or a message. */
    private ActivityController<CloudSiteListActivity> lookUp(String postcode) throws Exception {
        Intent start = new Intent(TestSupport.app(), CloudSiteListActivity.class)
                .putExtra("com.selretro.workforce.intent.extra.SITE_POSTCODE", postcode);
        ActivityController<CloudSiteListActivity> c = Robolectric.buildActivity(CloudSiteListActivity.class, start).setup();
        ListView list = c.get().findViewById(R.id.listView1);
        // Polls for up to 200 × 50 ms, ten seconds, and stops once the list has rows or any toast
        // has appeared; idling the main looper each round lets the worker's result reach the
        // screen.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == 0 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return c;
    }

    @Test
    public void postcodeListsItsPropertiesAndTheChosenOneIsReturned() throws Exception {
        try (ActivityController<CloudSiteListActivity> c = lookUp("NT1 1AA")) {
            ListView list = c.get().findViewById(R.id.listView1);
            assertEquals(2, list.getAdapter().getCount());
            // Row 1 is the second property; its address joins the fields with commas, keeping
            // empty ones, and puts the postcode on its own line.
            View row = list.getAdapter().getView(1, null, list);
            assertEquals("1 ACC1002", ((TextView) row.findViewById(R.id.txtAccount)).getText().toString());
            assertEquals("Riverside Court", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
            assertEquals("2 River Road,Northtown,Shireland,,\nNT1 1AA",
                    ((TextView) row.findViewById(R.id.txtAddress)).getText().toString());

            // Choosing a row finishes the screen with RESULT_OK, carrying the account, the company
            // number as a string and the postcode as extras.
            list.performItemClick(row, 1, 1);
            assertTrue(c.get().isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
            Intent result = shadowOf(c.get()).getResultIntent();
            assertEquals("ACC1002", result.getStringExtra("accountNo"));
            assertEquals("1", result.getStringExtra("companyNo"));
            assertEquals("NT1 1AA", result.getStringExtra("postcode"));
        }
    }

    @Test
    public void unknownPostcodeShowsTheFailure() throws Exception {
        try (ActivityController<CloudSiteListActivity> c = lookUp("ZZ9 9ZZ")) {
            assertEquals(0, ((ListView) c.get().findViewById(R.id.listView1)).getAdapter().getCount());
            // The connection's own message: the lookup's address, answered 404.
            assertEquals("HTTPS://LOCALHOST:" + office.httpsPort() + "/CLOUD-WEB/PROPERTIES/LIST?POSTCODE=ZZ9+9ZZ",
                    ShadowToast.getTextOfLatestToast());
        }
    }
}
