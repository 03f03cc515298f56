/*
 * Exercises the app's messaging against a BackOffice server started before every test from the
 * data under stubs/server/data and stopped after it. Messages the app puts in MessageStore go to
 * that server, and messages queued on it for user eng1 are fetched and handled by type. setUp runs
 * AsyncTasks inline and stores a user pointing at the server's port before the App and
 * DatabaseHelper are taken. Each test then triggers traffic through TestSupport.exchange,
 * runScheduledJobs or the connection service itself, and checks what the server received, what it
 * still holds, and what the local store, database, notifications and broadcasts show.
 */
package com.selretro.workforce.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;

import com.selretro.workforce.App;
import com.selretro.workforce.AppsActivity;
import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.LicenseDetail;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobStage;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;
import com.selretro.workforce.entities.job.staticcodes.RefuseCode;
import com.selretro.workforce.job.JobListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import backoffice.BackOffice;

/** Messages to and from the back office's gateway (the stand-in in stubs/server), handled by type. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    /**
     * Replaced in every setUp and again in the TLS test, so stopBackOffice always stops the
     * instance that is current.
     */
    private BackOffice backOffice;
    private App app;
    private DatabaseHelper helper;

    @Before
    public void startBackOffice() throws Exception {
        // AsyncTask work runs on the calling thread, so the exchange is over by the time each
        // triggering call returns and assertions can follow at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 is passed and the port actually used is read back with port() and stored with the
        // user, so the app talks to this instance.
        backOffice = BackOffice.start(0, Paths.get("stubs/server/data"));
        TestSupport.storeUser(backOffice.port());
        app = TestSupport.app();
        helper = TestSupport.helper();
    }

    @After
    public void stopBackOffice() {
        backOffice.stop();
    }

    /** Queues one of the stand-in's example payload files (stubs/server/data/examples) for eng1. */
    private void queueExample(String type, String name) throws IOException {
        // Example payloads are looked up by name in the examples folder, so "new-job" reads
        // new-job.payload there.
        backOffice.queue("eng1", type, BackOffice.payload(Paths.get("stubs/server/data/examples", name + ".payload")));
    }

    /**
     * Puts a minimal outbound message, addressed to the jobs service with the single UTF "1" as
     * payload, into the out queue eng1_jobsclient_out; the id given becomes its message id.
     */
    private void queueOutbound(String id, String type) throws Exception {
        MessageImpl out = new MessageImpl();
        out.setMessageID(id);
        out.setRecipient(ToUser.SERVER);
        out.setDestination(ToDestination.JOBS_SERVICE);
        out.setType(type);
        out.writeUTF("1");
        MessageStore.addMessage(helper, "eng1_jobsclient_out", out, app);
    }

    /**
     * Changes the password stored on the licence; the tests expect the next exchange to use it,
     * failing with "wrong" and passing with "secret".
     */
    private void setPassword(String password) throws Exception {
        LicenseDetail lic = LicenseDetail.getLicense(helper);
        lic.passwd = password;
        lic.createOrUpdate(helper);
    }

    /**
     * Types of everything the server has received, in the order received, for comparing with
     * List.of.
     */
    private List<String> receivedTypes() {
        List<String> types = new ArrayList<>();
        for (BackOffice.Received r : backOffice.received()) types.add(r.type);
        return types;
    }

    @Test
    public void checkGatewayAndCheckCodesFromTheSideMenuReachTheBackOffice() throws Exception {
        // commit() writes synchronously, so the flag is stored before AppsActivity is built.
        app.getSharedPreferences("workforce", 0).edit().putBoolean("terms_accepted", true).commit();
        try (ActivityController<AppsActivity> c = Robolectric.buildActivity(AppsActivity.class).setup()) {
            // Opens the side menu, whose rows are MenuData items matched below by their option
            // text.
            c.get().findViewById(R.id.imgMenu).performClick();
            ListView menu = (ListView) c.get().findViewById(R.id.listView1);
            // Each option's row is clicked, and the main looper is idled after each so the first
            // click's work runs before the second.
            for (String option : new String[] {"Check Gateway", "Check Codes"}) {
                for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                    if (((MenuData) menu.getAdapter().getItem(i)).getOption().equals(option)) {
                        menu.performItemClick(null, i, 0);
                    }
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // The server's received list is only checked after the scheduled jobs have run.
        TestSupport.runScheduledJobs();

        List<BackOffice.Received> received = backOffice.received();
        // Exactly two messages, in the order the options were clicked.
        assertEquals(List.of("MSG_CHECK", "CHECK_ALL_CODES"), receivedTypes());
        BackOffice.Received check = received.get(0);
        assertEquals("eng1", check.user);
        assertEquals("server", check.recipient);
        assertEquals("ordersserver", check.destination); // no licence: the orders service is asked
        assertEquals("1", check.payloadReader().readUTF());
        DataInputStream codes = received.get(1).payloadReader();
        assertEquals("CODES_SERVICE", received.get(1).destination);
        // The codes payload is a count, then that many request names: here 2, with
        // CHECK_SYSTEM_CODES followed by its version XML and then CHECK_REMOTEJOB_PROPERTIES.
        assertEquals(2, codes.readInt());
        assertEquals("CHECK_SYSTEM_CODES", codes.readUTF());
        assertTrue(codes.readUTF().startsWith("<SystemCodeVersion"));
        assertEquals("CHECK_REMOTEJOB_PROPERTIES", codes.readUTF());
        // Nothing stays in the local store once both were delivered.
        assertEquals(0, MessageStore.getMessageCount(helper));
    }

    @Test
    public void codeListsANewJobAndItsRecallFromTheBackOfficeAreHandled() throws Exception {
        // An unknown type is queued first; the later check that eng1 has nothing queued shows it
        // was taken off the server like the rest.
        backOffice.queue("eng1", "NO_SUCH_TYPE", TestSupport.utf("ignored"));
        // Pairs of message type and example file, queued in this order: the three code lists, then
        // the new job.
        for (String[] message : new String[][] {{"UPDATE_JOB_STATUS_CODES", "job-status-codes"},
                {"UPDATE_JOB_STAGE_CODES", "job-stage-codes"}, {"UPDATE_REFUSED_CODES", "refused-codes"},
                {"NEWJOB_MSG", "new-job"}}) {
            queueExample(message[0], message[1]);
        }
        TestSupport.exchange();

        assertEquals(0, backOffice.queued("eng1"));
        List<RefuseCode> refused = RefuseCode.findAll(helper);
        // Two refuse codes were loaded; the second one's description is checked.
        assertEquals(2, refused.size());
        assertEquals("Wrong parts", refused.get(1).description);
        JobStageCode outstanding = JobStageCode.find(helper, JobStage.OUTSTANDING);
        // The new job is stored under the outstanding stage, with the status description taken
        // from the loaded status codes.
        List<JobDetails> listed = JobDetails.findForStage(helper, outstanding, 0);
        assertEquals(1, listed.size());
        assertEquals("Leak in kitchen", listed.get(0).description);
        assertEquals("Received", listed.get(0).jobStatus.description);
        // Handling the new job sends a STATUS_PROGRESS receipt as the first message the server
        // gets, whose payload is three UTFs: "2", "1" and the job number J100001.
        BackOffice.Received receipt = backOffice.received().get(0);
        assertEquals("STATUS_PROGRESS", receipt.type);
        DataInputStream in = receipt.payloadReader();
        assertEquals("2", in.readUTF());
        assertEquals("1", in.readUTF());
        assertEquals("J100001", in.readUTF());

        // The new job's notification opens the job list, where the job is until it is recalled.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("New job received", posted.extras.getString(Notification.EXTRA_TITLE));
        // The notification's PendingIntent is unwrapped to the Intent it holds, and the job list
        // is built from it as a tap would open it.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        try (ActivityController<JobListActivity> c = Robolectric.buildActivity(JobListActivity.class, open).setup()) {
            ListView rows = (ListView) c.get().findViewById(R.id.listView1);
            assertEquals(1, rows.getAdapter().getCount());
            assertEquals("J100001", ((JobDetails) rows.getAdapter().getItem(0)).jobNo);

            // The recall is queued while the list is still open; after the exchange and an idle of
            // the main looper, the open list has emptied itself.
            queueExample("RECALLEDJOB_MSG", "recall-job");
            TestSupport.exchange();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, rows.getAdapter().getCount());
        }
        // The recalled job stays in the database, now under the RECALLED stage.
        List<JobDetails> recalled = JobDetails.findForStage(helper, JobStageCode.find(helper, JobStage.RECALLED), 0);
        assertEquals("J100001", recalled.get(0).jobNo);
    }

    @Test
    public void aWrongPasswordGetsInvalidCredentialsAndNothingIsLost() throws Exception {
        // With the wrong password set, nothing moves in either direction.
        setPassword("wrong");
        queueOutbound("eng1-jobsclient-1", "JOB_REQUEST");
        backOffice.queue("eng1", "NO_SUCH_TYPE", TestSupport.utf("kept"));
        TestSupport.exchange();

        // Registering a null receiver returns the current sticky STATUS_CHANGE broadcast, whose
        // "code" and "info" extras carry the last connection result.
        Intent status = app.registerReceiver(null, new IntentFilter(MessageConnectionStatus.STATUS_CHANGE));
        assertEquals(MessageConnectionStatus.AUTHORIZATION_FAILED, status.getIntExtra("code", 0));
        assertEquals("INVALID CREDENTIALS", status.getStringExtra("info"));
        assertTrue(backOffice.received().isEmpty());
        // The outbound message is still in the local store and the server still holds eng1's
        // message, so the retry below can deliver both.
        assertEquals(1, MessageStore.getMessageCount(helper));
        assertEquals(1, backOffice.queued("eng1"));

        // With the right password the same exchange moves both: the server gets JOB_REQUEST, the
        // local store empties and eng1's queue empties.
        setPassword("secret");
        TestSupport.exchange();

        assertEquals(List.of("JOB_REQUEST"), receivedTypes());
        assertEquals(0, MessageStore.getMessageCount(helper));
        assertEquals(0, backOffice.queued("eng1"));
    }

    @Test
    public void aMessageTooLargeForTheDatabaseGoesThroughTheFileStoreWhole() throws Exception {
        // One thousand bytes over MAX_STANDARD_MSG_SIZE, so addMessage keeps the body in a file
        // named after the message id, as the exists check below shows.
        byte[] photo = new byte[MessageStore.MAX_STANDARD_MSG_SIZE + 1000];
        // A varying byte pattern (i * 31 cut to a byte) makes a shifted, truncated or reordered
        // body fail the array comparison.
        for (int i = 0; i < photo.length; i++) photo[i] = (byte) (i * 31);
        MessageImpl out = new MessageImpl();
        out.setMessageID("eng1-jobsclient-2");
        out.setRecipient(ToUser.SERVER);
        out.setDestination(ToDestination.JOBS_SERVICE);
        out.setType("JOB_PHOTO");
        // Length first, then the bytes, matching how the received payload is read back below.
        out.writeInt(photo.length);
        out.writeBytes(photo);
        MessageStore.addMessage(helper, "eng1_jobsclient_out", out, app);
        assertTrue(app.getFileStreamPath("eng1-jobsclient-2").exists());
        TestSupport.exchange();

        DataInputStream in = backOffice.received().get(0).payloadReader();
        byte[] got = new byte[in.readInt()];
        in.readFully(got);
        assertArrayEquals(photo, got);
        // The file is removed once the message has gone.
        assertTrue(!app.getFileStreamPath("eng1-jobsclient-2").exists());
    }

    @Test
    public void theConnectionServiceKeepsPollingByItsAlarmWhileAMessageWaits() throws Exception {
        // The wrong password makes the service's first attempt fail, so the message is still
        // waiting when the alarm is set.
        setPassword("wrong");
        queueOutbound("eng1-jobsclient-3", "ENG_STATUS");
        // Flags 0 and start id 1; the restart below uses start id 2.
        Robolectric.buildService(MessageConnectionImpl.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backOffice.received().isEmpty());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The alarm the service scheduled is captured so it can be fired by hand.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();

        setPassword("secret");
        // Firing the alarm's PendingIntent only records a service start, so the test builds the
        // service from the recorded intent itself.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MessageConnectionImpl.class.getName(), start.getComponent().getClassName());
        MessageConnectionImpl again = Robolectric.buildService(MessageConnectionImpl.class, start).create().startCommand(0, 2).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("ENG_STATUS"), receivedTypes());
        assertEquals(0, MessageStore.getMessageCount(helper));
        assertTrue(alarms.getScheduledAlarms().isEmpty()); // nothing waits and the app is not running
        // With nothing left to send, the service stops itself.
        assertTrue(shadowOf(again).isStoppedBySelf());
    }

    @Test
    public void withTlsSetTheGatewayIsReachedOverHttps() throws Exception {
        // The server from setUp is stopped and replaced by one that also serves HTTPS, whose port
        // httpsPort() reports.
        backOffice.stop();
        backOffice = BackOffice.start(0, 0, Paths.get("stubs/server/data"), null);
        // The default factory is JVM-wide, so the platform one is kept and restored in finally to
        // keep this server's trust out of later tests.
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(backOffice.trustingSocketFactory()); // as a device told to trust it
        try {
            // The user now points at the HTTPS port with workforce.use.tls set to "true", so the
            // exchange must go over HTTPS.
            TestSupport.storeUser(backOffice.httpsPort(), "workforce.use.tls", "true");
            queueOutbound("eng1-jobsclient-4", "JOB_REQUEST");
            TestSupport.exchange();
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
        }

        assertEquals(List.of("JOB_REQUEST"), receivedTypes());
    }
}
