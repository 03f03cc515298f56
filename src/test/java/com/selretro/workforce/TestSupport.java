package com.selretro.workforce;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.selretro.workforce.entities.Configuration;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.LicenseDetail;
import com.selretro.workforce.messaging.scheduling.Scheduler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.SQLException;

/**
 * Shared test setup: a stored user and settings as the start leaves them, with no licence rows;
 * and the app's messaging run as the platform runs it.
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** A payload of one UTF string (the code lists and XML of most messages). */
    public static byte[] utf(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeUTF writes a two-byte length and then the text, so text over 65535 encoded bytes
        // throws.
        new DataOutputStream(bytes).writeUTF(text);
        return bytes.toByteArray();
    }

    /** Runs the jobs the app scheduled, each to its end, as the platform's job scheduler would. */
    @SuppressWarnings("unchecked")
    public static void runScheduledJobs() throws Exception {
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // The list is taken once, so a job scheduled while these run is left pending and not
            // run by this call.
            scheduler.cancel(job.getId());
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(job.getService().getClassName());
            JobService service = (JobService) Robolectric.setupService(type);
            // Jobs are started with null parameters, so a job run this way must not read them.
            service.onStartJob(null);
            // Waits up to 400 times 25 ms, 10 s, for jobFinished, idling the main looper so the
            // job's posted work runs.
            for (int i = 0; i < 400 && !shadowOf(service).getIsJobFinished(); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(type.getSimpleName() + " finished", shadowOf(service).getIsJobFinished());
            // Runs whatever the job posted as it finished before the next job starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * One exchange with the gateway, as sending a message starts it: the queued messages go out
     * and what the gateway has for the user is handled.
     */
    public static void exchange() throws Exception {
        // Only schedules the messaging; runScheduledJobs then runs it to its end.
        Scheduler.startMessagingOnce(app());
        runScheduledJobs();
    }

    public static DatabaseHelper helper() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }

    /**
     * Stores user "eng1" with the given settings (key, value pairs; the gateway on this machine at
     * gatewayPort) and loads them into App, as the start does after a login.
     */
    public static LicenseDetail storeUser(int gatewayPort, String... settings) throws SQLException {
        DatabaseHelper helper = helper();
        LicenseDetail lic = new LicenseDetail();
        lic.user = "eng1";
        lic.passwd = "secret";
        lic.loggedIn = true;
        lic.createOrUpdate(helper);
        // The caller's pairs are written after these, so one of them can override a base value, as
        // sideMenuItemsAct does with file sync.
        String[] base = {"gateway", "localhost", "port", String.valueOf(gatewayPort), "poll_time", "60",
                "workforce.use.tls", "false", "workforce.filesync.enabled", "false"};
        for (String[] kv : new String[][]{base, settings}) {
            // Reads pairs; a trailing key with no value is ignored.
            for (int i = 0; i + 1 < kv.length; i += 2) {
                Configuration c = new Configuration();
                c.key = kv[i];
                c.value = kv[i + 1];
                c.licenseDetails = lic;
                c.createOrUpdate(helper);
            }
        }
        // Read back from the database so App gets the settings as stored.
        lic = LicenseDetail.getLicense(helper);
        lic.setConfiguration(app(), helper);
        return lic;
    }
}
