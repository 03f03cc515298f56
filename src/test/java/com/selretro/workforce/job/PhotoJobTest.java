/*
 * Robolectric tests drive the job photo flow end to end against a stub back office: a job is
 * stored, the photo screen is opened, its camera request is answered with a generated JPEG, and
 * the picture is edited and sent. The tests then check the stored JobPhoto rows, the message queue
 * and the exact payload the back office received. setUp starts a fresh back office and points the
 * stored user at its port, and tearDown stops it. The shared helpers must be called in order:
 * answerCamera only works after a screen has already started its camera request.
 */
package com.selretro.workforce.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.SystemCode;
import com.selretro.workforce.entities.SystemCodeVersion;
import com.selretro.workforce.entities.job.ClientDetails;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobPhoto;
import com.selretro.workforce.entities.job.JobStage;
import com.selretro.workforce.entities.job.JobStatus;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCode;
import com.selretro.workforce.entities.job.staticcodes.ShortCode;
import com.selretro.workforce.messaging.MessageStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import backoffice.BackOffice;

/** A photo taken for a job, seen in the gallery, edited, sent to the back office. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobTest {
    /**
     * Extra key both VixenJobActivity and JobPhotoActivity receive; its value is the job's
     * database id, not its job number.
     */
    static final String JOB_ID = "com.selretro.workforce.intent.extra.JOB_DETAILS_ID";
    private BackOffice office;
    private DatabaseHelper helper;

    @Before
    public void setUp() throws Exception {
        // A new office per test matters because each test reads office.received().get(0) as its
        // own message.
        office = BackOffice.start(0, Paths.get("stubs/server/data"));
        // The stored user carries this office's port, so TestSupport.exchange talks to it.
        TestSupport.storeUser(office.port());
        helper = TestSupport.helper();
    }

    @After
    public void tearDown() {
        office.stop();
    }

    /** A job on site, as the back office sends one (status, stage, site, short code). */
    static JobDetails storeJob(DatabaseHelper helper, String jobNo, JobStage stage) throws Exception {
        // Every text field gets a value, empty where the test doesn't care, and each parent is
        // reassigned from createIfNotThere/createOrUpdate so the job links to the stored rows.
        ClientDetails client = new ClientDetails();
        client.companyNo = 1;
        client.accountNo = "CL1";
        client.name = "Client";
        client.address1 = client.address2 = client.address3 = client.address4 = client.postcode = "";
        client = client.createIfNotThere(helper);
        SiteDetails site = new SiteDetails();
        site.companyNo = 1;
        site.accountNo = "ACC1001";
        site.name = "Riverside Court";
        site.comment1 = site.comment2 = site.comment3 = site.comment4 = "";
        site.clientDetails = client;
        site = site.createOrUpdate(helper);
        ShortCode shortCode = new ShortCode();
        shortCode.companyNo = 1;
        shortCode.code = "PLB";
        // The short code is created only if not already present.
        helper.getCachedDao(ShortCode.class).createIfNotExists(shortCode);

        JobDetails job = new JobDetails();
        job.companyNo = 1;
        job.jobNo = jobNo;
        job.description = job.orderNo = job.priority = job.phone = job.contact = job.location = "";
        job.address1 = job.address2 = job.address3 = job.address4 = job.postcode = "";
        job.workSchedule1 = job.workSchedule2 = job.workSchedule3 = job.workSchedule4 = "";
        job.jobText1 = job.jobText2 = job.jobText3 = job.jobText4 = "";
        job.jobText5 = job.jobText6 = job.jobText7 = job.jobText8 = "";
        job.engCode = "ENG1";
        job.jobDate = job.loggedDate = job.earliestVisit = job.latesetVisit = new Date();
        // Status is always ON_SITE; only the stage varies, and both are looked up through their
        // code tables.
        job.jobStatus = JobStatusCode.find(helper, JobStatus.ON_SITE);
        job.jobStage = JobStageCode.find(helper, stage);
        job.siteDetails = site;
        job.shortCode = shortCode;
        return job.createOrUpdate(helper);
    }

    /** Opens the job's screen, its side menu, and the menu's option; returns what that starts. */
    static Intent fromJobMenu(JobDetails job, String option) {
        // The job screen is built, used to pick the option, then closed by try-with-resources;
        // only the started intent survives.
        Intent open = new Intent(TestSupport.app(), VixenJobActivity.class).putExtra(JOB_ID, job.id);
        try (ActivityController<VixenJobActivity> c = Robolectric.buildActivity(VixenJobActivity.class, open).setup()) {
            return fromMenu(c.get(), option);
        }
    }

    /** Opens the screen's side menu and its option; returns what that starts. */
    static Intent fromMenu(StdActivity screen, String option) {
        // Clicking the menu icon opens the sliding menu, whose second child holds the option list.
        screen.findViewById(R.id.imgMenu).performClick();
        ListView menu = screen.getSlidingMenu().getChildAt(1).findViewById(R.id.listView1);
        // Every item whose option matches is clicked; if none matches, getNextStartedActivity
        // returns null and the caller gets null.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuData) menu.getAdapter().getItem(i)).getOption().equals(option)) {
                menu.performItemClick(null, i, 0);
            }
        }
        return shadowOf(screen).getNextStartedActivity();
    }

    private static void idle() {
        // Runs queued main-looper work, such as a simulated location fix or result handling,
        // before the test inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the camera intent the photo screen started by writing a picture where it asked. */
    private File answerCamera(Activity activity, int size) throws Exception {
        // Takes the screen's pending camera request, so the screen must have started it during
        // setup or the result is null.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture goes in the app's "causeway/pictures" folder under the name the screen put
        // in EXTRA_OUTPUT, which is where the screen will read it.
        File file = new File(activity.getExternalFilesDir("causeway/pictures"), output.getLastPathSegment());
        // Height is three quarters of the width, e.g. size 400 gives 400x300 and size 64 gives
        // 64x48.
        BufferedImage picture = new BufferedImage(size, size * 3 / 4, BufferedImage.TYPE_INT_RGB);
        // ImageIO.write returns false when it has no JPEG writer; the assertion makes sure a file
        // really exists.
        assertTrue(ImageIO.write(picture, "jpg", file));
        // The result carries no data intent, so the screen must find the photo by the path it
        // chose itself.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        return file;
    }

    @Test
    public void photoIsTakenEditedSentListedAndViewed() throws Exception {
        JobDetails job = storeJob(helper, "123456001", JobStage.WIP);
        File file;
        Intent start = fromJobMenu(job, "Photo");
        try (ActivityController<JobPhotoActivity> c = Robolectric.buildActivity(JobPhotoActivity.class, start).setup()) {
            JobPhotoActivity activity = c.get();
            // The app's location tracker hands the screen the device's fix.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.5);
            fix.setLongitude(-1.25);
            // The shadow LocationManager delivers this fix once the looper idles; the two
            // coordinates come back later as strings in the sent payload.
            shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
            idle();
            file = answerCamera(activity, 400);
            // Name is the job number plus a three-digit sequence, here the first photo for job
            // 123456001.
            assertEquals("123456001_001.jpg", file.getName());
            assertTrue(activity.isPhotoTaken());

            // The preview opens the editor on the photo; a stroke is drawn and saved.
            ImageView preview = activity.findViewById(R.id.imageView1);
            preview.performClick();
            // Clicking the preview starts the editor for a result, passing the photo's absolute
            // path as "photoPath".
            Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(file.getAbsolutePath(), edit.getStringExtra("photoPath"));
            try (ActivityController<JobPhotoEditor> e = Robolectric.buildActivity(JobPhotoEditor.class, edit).setup()) {
                idle();
                SignaturePad pad = e.get().findViewById(R.id.sketchPad);
                assertFalse("the photo is on the pad", pad.isEmpty());
                // Down at (10,10), move to (60,60) and up at (90,70) draw one stroke on the pad.
                long t = SystemClock.uptimeMillis();
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 60, 0));
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 90, 70, 0));
                e.get().findViewById(R.id.btnSave).performClick();
                assertTrue(e.get().isFinishing());
                Intent result = shadowOf(e.get()).getResultIntent();
                assertEquals(Activity.RESULT_OK, shadowOf(e.get()).getResultCode());
                // Robolectric does not route results between activities, so the editor's result is
                // handed to the photo screen by hand.
                shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, result);
            }
            Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
            // A width over 84 is taken as proof that the preview now shows the edited picture.
            assertTrue("the edited picture replaces the 84px preview", shown.getWidth() > 84);

            ((EditText) activity.findViewById(R.id.edtComments)).setText("Boiler flue");
            activity.findViewById(R.id.btnSend).performClick();
            // Sending finishes the screen; the photo row and one queued message are checked after
            // it closes.
            assertTrue(activity.isFinishing());
        }

        List<JobPhoto> photos = JobPhoto.findForJobId(helper, job.id);
        assertEquals(1, photos.size());
        assertEquals("Boiler flue", photos.get(0).notes);
        assertEquals(1, MessageStore.getMessageCount(helper));
        // exchange delivers the queued message, which empties the queue.
        TestSupport.exchange();
        assertEquals(0, MessageStore.getMessageCount(helper));
        BackOffice.Received sent = office.received().get(0);
        assertEquals("JOB_PHOTO", sent.type);
        // The payload is read in the order it was written; any change to field order or types
        // breaks these reads.
        DataInputStream in = sent.payloadReader();
        assertEquals(1, in.readShort());
        // Job number 123456001 is sent as "123456/001", with a slash after the sixth digit.
        assertEquals("123456/001", in.readUTF());
        assertEquals("123456001_001.jpg", in.readUTF());
        // This long is read only to move past it; its value is not checked.
        in.readLong();
        assertEquals("-1.25", in.readUTF()); // longitude, then latitude
        assertEquals("52.5", in.readUTF());
        assertTrue(in.readUTF().endsWith(" - Boiler flue"));
        // The last field is the file's byte count, which the large-format test below shows is
        // followed by the file itself.
        assertEquals(file.length(), in.readInt());

        // The gallery lists the photo; a long press hands the file to a viewer.
        start = fromJobMenu(job, "Gallery");
        // The gallery screen is opened through the job menu the same way as the photo screen.
        try (ActivityController<PictureGalleryActivity> c = Robolectric.buildActivity(PictureGalleryActivity.class, start).setup()) {
            Gallery gallery = c.get().findViewById(R.id.gallery);
            assertEquals(1, gallery.getAdapter().getCount());
            ImageView cell = (ImageView) gallery.getAdapter().getView(0, null, gallery);
            assertNotNull(((BitmapDrawable) cell.getDrawable()).getBitmap());
            gallery.getOnItemLongClickListener().onItemLongClick(gallery, cell, 0, 0);
            Intent view = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("image/*", view.getType());
            assertEquals("com.selretro.workforce.provider", view.getData().getAuthority());
        }
    }

    /** Below service API 4 a photo over 500 KB is refused; from API 4 it goes in the large format. */
    @Test
    public void photoSizeLimitAndFormatFollowTheServiceApi() throws Exception {
        // Both halves use the same start intent, opening the photo screen directly with the job id
        // rather than through the menu.
        JobDetails job = storeJob(helper, "123456001", JobStage.WIP);
        Intent start = new Intent(TestSupport.app(), JobPhotoActivity.class).putExtra(JOB_ID, job.id);
        try (ActivityController<JobPhotoActivity> c = Robolectric.buildActivity(JobPhotoActivity.class, start).setup()) {
            File file = answerCamera(c.get(), 64);
            // 600 * 1024 = 614400 bytes, over the 512000-byte limit named in the toast.
            grow(file, 600 * 1024);
            c.get().findViewById(R.id.btnSend).performClick();
            assertTrue(ShadowToast.getTextOfLatestToast().contains("EXCEEDS MAXIMUM 512000 BYTES"));
            // A refused photo leaves the screen open, and no row or message is stored.
            assertFalse(c.get().isFinishing());
        }
        assertEquals(0, JobPhoto.findForJobId(helper, job.id).size());
        assertEquals(0, MessageStore.getMessageCount(helper));

        // The service API level is raised to 4 with a SystemCode keyed "workforce.service.api",
        // linked to a SystemCodeVersion row.
        SystemCodeVersion version = new SystemCodeVersion();
        version.lastAmended = new Date();
        helper.getCachedDao(SystemCodeVersion.class).createIfNotExists(version);
        SystemCode api = new SystemCode();
        api.key = "workforce.service.api";
        api.value = "4";
        api.version = version;
        helper.getCachedDao(SystemCode.class).create(api);
        try (ActivityController<JobPhotoActivity> c = Robolectric.buildActivity(JobPhotoActivity.class, start).setup()) {
            File file = answerCamera(c.get(), 64);
            // The expected number is 002 even though the first attempt stored no JobPhoto row.
            assertEquals("the next free number", "123456001_002.jpg", file.getName());
            grow(file, 600 * 1024);
            c.get().findViewById(R.id.btnSend).performClick();
            assertTrue(c.get().isFinishing());
        }
        TestSupport.exchange();
        BackOffice.Received sent = office.received().get(0);
        assertEquals("JOB_PHOTO_LARGE", sent.type);
        DataInputStream in = sent.payloadReader();
        // Skipping to the last 614400 + 4 bytes lands on the length int, so the payload must end
        // with that int followed by the whole file.
        in.skipBytes(sent.payload.length - 600 * 1024 - 4);
        assertEquals(600 * 1024, in.readInt());
    }

    @Test
    public void cancelledCameraClosesTheScreenAsCancelled() throws Exception {
        JobDetails job = storeJob(helper, "123456001", JobStage.WIP);
        Intent start = new Intent(TestSupport.app(), JobPhotoActivity.class).putExtra(JOB_ID, job.id);
        try (ActivityController<JobPhotoActivity> c = Robolectric.buildActivity(JobPhotoActivity.class, start).setup()) {
            // Here the camera request is answered as cancelled, with no picture written.
            Intent camera = shadowOf(c.get()).getNextStartedActivityForResult().intent;
            shadowOf(c.get()).receiveResult(camera, Activity.RESULT_CANCELED, null);
            assertTrue(c.get().isFinishing());
            Intent result = shadowOf(c.get()).getResultIntent();
            assertTrue(result.getBooleanExtra("photoCancelled", false));
            // The default is true, so this assertion also fails if the "photoTaken" extra is
            // missing.
            assertFalse(result.getBooleanExtra("photoTaken", true));
        }
        assertEquals(0, JobPhoto.findForJobId(helper, job.id).size());
    }

    /**
     * Extends or truncates the file to exactly size bytes; the test uses it to push a small JPEG
     * past the size limit without building a large image.
     */
    private static void grow(File file, int size) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size);
        }
    }
}
