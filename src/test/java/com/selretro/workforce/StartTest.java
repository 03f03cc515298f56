/*
 * Drives the home screen, AppsActivity, from a new install to a logged-in user, then exercises its
 * side menu and the licence update. The tests share state only through the "workforce" preferences
 * and the database that TestSupport.helper opens. acceptTerms and TestSupport.storeUser preset
 * that state, so a test can skip the terms and settings screens. Robolectric only records the
 * activities that get started, so each test reads the intent with getNextStartedActivity, builds
 * that activity itself, and hands any result back with receiveResult. The licence test runs a stub
 * BackOffice server, which stopBackOffice shuts down after every test. The menu helpers find
 * entries by their option text, not by position.
 */
package com.selretro.workforce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.entities.Configuration;
import com.selretro.workforce.entities.LicenseDetail;
import com.selretro.workforce.messaging.MessageConnectionImpl;
import com.selretro.workforce.messaging.MessageImpl;
import com.selretro.workforce.messaging.MessageStore;
import com.selretro.workforce.messaging.scheduling.BackgroundMessagingService;
import com.selretro.workforce.messaging.scheduling.DirectTidyService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import backoffice.BackOffice;

/** The start, the home screen, its side menu and the settings. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Only the licence test sets this; in the other tests it stays null.
     */
    private BackOffice backOffice;

    @After
    public void stopBackOffice() {
        if (backOffice != null) {
            backOffice.stop();
        }
    }

    private static void acceptTerms() {
        // Sets the same flag the terms screen sets on acceptance. commit writes synchronously, so
        // the home screen sees the flag as soon as it is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("workforce", 0).edit()
                .putBoolean("terms_accepted", true).commit();
    }

    @Test
    public void newUserAcceptsTheTermsAndEntersTheSettings() {
        try (ActivityController<AppsActivity> home = Robolectric.buildActivity(AppsActivity.class).setup()) {
            // With no accepted terms, the first thing the home screen does is start the terms
            // screen.
            Intent termsIntent = shadowOf(home.get()).getNextStartedActivity();
            TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, termsIntent).setup().get();
            // The accept button stays hidden until the box is ticked.
            assertFalse(terms.findViewById(R.id.btnAccept).isShown());
            terms.findViewById(R.id.chkAccept).performClick();
            terms.findViewById(R.id.btnAccept).performClick();
            // Robolectric does not pass results between activities that were built separately, so
            // the terms result code is fed back to the home screen by hand.
            shadowOf(home.get()).receiveResult(termsIntent, shadowOf(terms).getResultCode(), null);
            SharedPreferences prefs = home.get().getSharedPreferences("workforce", 0);
            assertTrue(prefs.getBoolean("terms_accepted", false));

            // Pausing and resuming runs the home screen's resume logic again; with the terms now
            // accepted, it starts the settings screen next.
            home.pause().resume();
            Intent settingsIntent = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
            type(settings, R.id.edtUser, "eng1");
            type(settings, R.id.edtPassword, "secret");
            type(settings, R.id.edtGateway, "localhost");
            settings.findViewById(R.id.btnSave).performClick();
            // While the port is empty, saving is refused with this toast and the screen stays
            // open.
            assertEquals("ENTER THE USER, PASSWORD, GATEWAY AND PORT", ShadowToast.getTextOfLatestToast());
            type(settings, R.id.edtPort, "8080");
            settings.findViewById(R.id.btnSave).performClick();
            // Once all four fields are filled, the save succeeds and the settings screen finishes
            // itself.
            assertTrue(settings.isFinishing());

            // Saving stored a logged-in licence for eng1, stored the port as a Configuration row,
            // and loaded the user into App.
            LicenseDetail lic = LicenseDetail.getLicense(TestSupport.helper());
            assertEquals("eng1", lic.user);
            assertTrue(lic.loggedIn);
            assertEquals("8080", Configuration.findForProperty(TestSupport.helper(), "port").value);
            assertEquals("eng1", TestSupport.app().mUser);
            // Saving also scheduled jobs. containsAll requires both messaging job services to be
            // among them but allows others.
            JobScheduler jobs = (JobScheduler) settings.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            List<String> services = new ArrayList<String>();
            for (JobInfo job : jobs.getAllPendingJobs()) {
                services.add(job.getService().getClassName());
            }
            assertTrue(services.toString(), services.containsAll(List.of(BackgroundMessagingService.class.getName(),
                    DirectTidyService.class.getName())));
            // Saving also starts the message connection as an ordinary service.
            assertEquals(MessageConnectionImpl.class.getName(),
                    shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
            home.pause().resume();
            // Back on the home screen, a user with no licensed apps sees the no-apps text.
            assertTrue(home.get().findViewById(R.id.txtNoApps).isShown());
        }
    }

    @Test
    public void sideMenuItemsAct() throws Exception {
        acceptTerms();
        // The gateway port here is only stored; the menu items tested below queue messages or open
        // screens, and no exchange is run.
        TestSupport.storeUser(1, "workforce.filesync.enabled", "true");
        try (ActivityController<AppsActivity> c = Robolectric.buildActivity(AppsActivity.class).setup()) {
            AppsActivity home = c.get();
            // With the terms accepted and a user logged in, the home screen starts no other
            // activity.
            assertNull(shadowOf(home).getNextStartedActivity());
            home.findViewById(R.id.imgMenu).performClick();
            assertTrue(home.getSlidingMenu().isMenuShowing());
            ListView menu = (ListView) home.findViewById(R.id.listView1);
            // The menu must hold exactly these options, in this order.
            assertEquals(List.of("Check Gateway", "Check Codes", "Update Licence", "Send Log", "Log Out",
                    "Local Docs"), options(menu));

            click(menu, "Check Gateway");
            // Choosing an item closes the menu.
            assertFalse(home.getSlidingMenu().isMenuShowing());
            List<String> types = new ArrayList<String>();
            // Drains eng1's outgoing queue by deleting each message after reading it, so that
            // getMessage moves on to the next one. Exactly one MSG_CHECK must have been queued.
            for (MessageImpl m; (m = MessageStore.getMessage(TestSupport.helper(), "eng1_jobsclient_out", home)) != null; ) {
                types.add(m.getType());
                MessageStore.deleteMessage(TestSupport.helper(), m.getMessageID(), home);
            }
            assertEquals(List.of("MSG_CHECK"), types);

            click(menu, "Check Codes");
            // The queue was emptied above, so its head is now the message that Check Codes queued.
            MessageImpl codes = MessageStore.getMessage(TestSupport.helper(), "eng1_jobsclient_out", home);
            assertEquals("CHECK_ALL_CODES", codes.getType());

            click(menu, "Send Log");
            AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
            // Send Log asks for confirmation first. Only the positive button leads to
            // SendLogActivity, and the looper is idled so that the work it queues runs before the
            // check.
            log.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SendLogActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

            click(menu, "Local Docs");
            // In the test environment, Local Docs ends in a dialog titled "Missing App".
            assertEquals("Missing App", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

            // A long press on the logo is a second way into the settings screen.
            home.findViewById(R.id.imgLogo).performLongClick();
            assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

            // Log Out is tried last because it finishes the home screen. It clears loggedIn and
            // starts an activity with a true "finish" extra.
            click(menu, "Log Out");
            assertFalse(LicenseDetail.getLicense(TestSupport.helper()).loggedIn);
            Intent out = shadowOf(home).getNextStartedActivity();
            assertTrue(out.getBooleanExtra("finish", false));
            assertTrue(home.isFinishing());
        }
    }

    @Test
    public void updateLicenceReportsTheRefusal() throws Exception {
        // The server is started with port 0, and the test then reads the real port back through
        // port(). The stub answers from the data folder given here.
        backOffice = BackOffice.start(0, Paths.get("stubs/server/data"));
        acceptTerms();
        TestSupport.storeUser(backOffice.port());
        try (ActivityController<AppsActivity> c = Robolectric.buildActivity(AppsActivity.class).setup()) {
            c.get().findViewById(R.id.imgMenu).performClick();
            click((ListView) c.get().findViewById(R.id.listView1), "Update Licence");
            // The reply arrives asynchronously, so the test polls up to 100 times at 50 ms, about
            // five seconds, idling the main looper each round so the toast can be shown. It stops
            // at the first toast.
            for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("LICENCE REFUSED (403)", ShadowToast.getTextOfLatestToast());
            // After the refusal, the licence holds no apps.
            assertTrue(LicenseDetail.getLicense(TestSupport.helper()).getApps().isEmpty());
        }
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Each adapter item is a MenuData, and its option text is what the menu shows.
     */
    private static List<String> options(ListView menu) {
        List<String> options = new ArrayList<String>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            options.add(((MenuData) menu.getAdapter().getItem(i)).getOption());
        }
        return options;
    }

    private static void click(ListView menu, String option) {
        // A missing option fails the test with that option's text as the message.
        int position = options(menu).indexOf(option);
        assertTrue(option, position >= 0);
        // The click is made with a null view and id 0. The looper is then idled so the work the
        // click queues runs before the caller checks anything.
        menu.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
