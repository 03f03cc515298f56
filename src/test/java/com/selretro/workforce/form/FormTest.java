/*
 * Robolectric tests of the dynamic forms, driven the way a user would drive them. storeForms puts
 * form definitions in the code tables and job() stores a job, as the app's message handlers would.
 * open() starts FormActivity and idles the main looper. The static helpers fill fields, press
 * buttons, confirm dialogs and hand results from started activities back to the form with
 * receiveResult. Some tests start a stub back office on a free port, queue messages on it for user
 * eng1, and run a messaging exchange against it. The analyser tests stand Robolectric's Bluetooth
 * shadows in for the devices. isolate() stops the stub and deletes leftover files around every
 * test.
 */
package com.selretro.workforce.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.workforce.CaptureSignature;
import com.selretro.workforce.R;
import com.selretro.workforce.SketchCanvas;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.ClientDetails;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobStage;
import com.selretro.workforce.entities.job.JobStatus;
import com.selretro.workforce.entities.job.SentForm;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCodeVersion;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCode;
import com.selretro.workforce.job.form.FormSelectionActivity;
import com.selretro.workforce.job.form.SentFormHelper;
import com.selretro.workforce.messaging.MessageStore;
import com.selretro.workforce.timesheet.StubOffice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import backoffice.BackOffice;

/** A job's form chosen, filled in every field type, saved, reopened, sent and received. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormTest {
    /**
     * This is the intent extra that carries a job's id. It is public so other tests can start job
     * screens with it.
     */
    public static final String JOB_ID = "com.selretro.workforce.intent.extra.JOB_DETAILS_ID";
    /**
     * Only the tests that exchange messages start a back office; in the other tests this stays
     * null.
     */
    private BackOffice backOffice;

    @Before
    @After
    public void isolate() throws Exception {
        // The same method runs before and after each test. Each instance starts with a null field,
        // so only the after-run stops a server.
        if (backOffice != null) backOffice.stop();
        reset();
    }

    /**
     * Robolectric's file decoding leaves an empty file where a photo field's "no photo" name
     * points: removed.
     */
    public static void reset() throws Exception {
        // Only files whose names start with no_photo_ in the working directory are deleted.
        File[] left = new File(".").listFiles((dir, name) -> name.startsWith("no_photo_"));
        for (File f : left) f.delete();
    }

    @Test
    public void jobFormIsFilledSavedReopenedSentAndReceived() throws Exception {
        // Port 0 lets the system choose a free port; the chosen port is read back with port().
        backOffice = BackOffice.start(0, Paths.get("stubs/server/data"));
        // Storing the user with the stub's port makes the app's messaging talk to the stub.
        TestSupport.storeUser(backOffice.port());
        JobDetails job = job();
        // Values are read in threes: name, title, resource. This stores the survey form and a
        // second row whose name, title and content are all parts.csv.
        storeForms("survey", "Site Survey", "survey.xml", "parts.csv", "parts.csv", "parts.csv");
        // Registering an activity for the scan action lets the barcode field's intent resolve to
        // an app on the device.
        registerApp("com.google.zxing.client.android", "com.google.zxing.client.android.SCAN", null);

        // the job's forms entry lists the forms, not the files that go with them
        Intent list = new Intent(RuntimeEnvironment.getApplication(), FormSelectionActivity.class).putExtra(JOB_ID, job.id);
        FormSelectionActivity selection = Robolectric.buildActivity(FormSelectionActivity.class, list).setup().get();
        ListView forms = selection.findViewById(R.id.listView1);
        assertEquals(1, forms.getAdapter().getCount());
        assertEquals("Site Survey", ((TextView) forms.getAdapter().getView(0, null, forms).findViewById(R.id.txt1)).getText());
        forms.performItemClick(null, 0, 0);
        // The intent that opened the form is kept, so the same form can be reopened later in the
        // test.
        Intent formIntent = shadowOf(selection).getNextStartedActivity();

        FormActivity form = open(formIntent);
        text(form, "qty", "12");
        pick(form, "visit");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2024, 2, 5);
        positive();
        pick(form, "arrive");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 30);
        positive();
        // Position 1 of each list gives OIL for the kind field and P200 - Valve for the part
        // field, as the reopen checks show.
        choose(form, view(form, "kind").findViewById(R.id.txtSpinner), 1);
        choose(form, button(view(form, "part"), "..."), 1);
        photo(form);
        draw(form, button(view(form, "#bin_sig"), "SIGN"), CaptureSignature.class);
        draw(form, button(view(form, "#bin_sk"), "SKETCH"), SketchCanvas.class);
        ((ViewGroup) ((ViewGroup) view(form, "code")).getChildAt(0)).getChildAt(0).performClick();
        scanned(form, "ABC123");

        // the code's own checks refuse to send: a mandatory field empty, a value out of its range
        press(form, "Send");
        // Confirms the send prompt; the form's checks run after it.
        positive();
        // The ref field is mandatory and still empty, so sending stops with this toast.
        assertEquals("THE FIELD REF IS MANDATORY.\nPLEASE ENTER THE CORRECT TEXT", ShadowToast.getTextOfLatestToast());
        text(form, "ref", "R-1");
        // 150 is outside the quantity field's allowed range, so the next send fails on the range
        // check.
        text(form, "qty", "150");
        press(form, "Send");
        positive();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("CONTRADICTS ALLOWABLE MIN/MAX LIMITS"));
        assertFalse(form.isFinishing());
        // Neither refused send stored a sent form for the job.
        assertTrue(SentForm.findForJobId(TestSupport.helper(), job.id).isEmpty());

        text(form, "qty", "12");
        press(form, "Save");
        positive();
        // Saving writes the values and closes the form.
        assertTrue(form.isFinishing());

        // a new version of the form waits while the saved form is unsent: the user is told
        FormDetailCodeVersion versions = new FormDetailCodeVersion();
        // The version row carries a last-amended time, and its code list holds the changed survey
        // form.
        versions.lastAmended = new Date();
        versions.getCodeList().add(surveyVersion2());
        backOffice.queue("eng1", "UPDATE_SINGLE_FORM_DETAIL_CODE", sized(versions));
        // The update arrives while the saved form is unsent. The test expects a notification on
        // the Form Notification channel, with that channel created.
        TestSupport.exchange();
        NotificationManager notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Form Notification", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
        assertNotNull(notifications.getNotificationChannel("Form Notification"));

        // reopened, it shows what was saved
        form = open(formIntent);
        // Reopening with the same intent reloads the values saved for this form and job.
        assertEquals("R-1", value(form, "ref"));
        assertEquals("12", value(form, "qty"));
        assertEquals("Mar 05 2024", ((DateField) view(form, "visit")).getValue());
        assertEquals("09:30", ((TimeField) view(form, "arrive")).getValue());
        assertEquals("OIL", ((SpinnerField) view(form, "kind")).getValue());
        assertEquals("P200 - Valve", ((LookupField) view(form, "part")).getValue());
        assertTrue(((PhotoField1) view(form, "pic")).getPhoto().endsWith(".jpg"));
        assertFalse(((DrawingField) view(form, "#bin_sig")).isSignatureBlank());
        assertFalse(((SketchField) view(form, "#bin_sk")).isSketchBlank());
        assertEquals("ABC123", ((BarcodeField) view(form, "code")).getValue());

        press(form, "Send");
        positive();
        // A send that passes its checks closes the form and returns a result with sent set to
        // true.
        assertTrue(form.isFinishing());
        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("sent", false));
        List<SentForm> sent = SentForm.findForJobId(TestSupport.helper(), job.id);
        assertEquals(1, sent.size());
        assertEquals("Site Survey", sent.get(0).formTitle);
        // The stored XML holds each field's value in a data element.
        String xml = new String(sent.get(0).sentXml);
        assertTrue(xml, xml.contains("<data value=\"R-1\"/>") && xml.contains("<data value=\"ABC123\"/>"));
        // queued to go: the photo, then the form
        assertEquals(2, MessageStore.getMessageCount(TestSupport.helper()));
        // After sending, the same intent opens an empty form, so the saved values are gone.
        assertEquals("", value(open(formIntent), "ref"));

        // the messaging sends it; the back office's receipt marks it received
        backOffice.queue("eng1", "FORMLET_RECEIPT", receipt(sent.get(0).id));
        TestSupport.exchange();
        // Once the receipt is processed, the sent form's received date is set.
        assertNotNull(SentForm.findForId(TestSupport.helper(), sent.get(0).id).receivedDate);
        // the sent form reopens from the job with its values
        new SentFormHelper(selection, job.id, sent.get(0).id).showForm();
        FormActivity copy = open(shadowOf(selection).getNextStartedActivity());
        // A form opened from a sent form is flagged as copied and shows the sent values.
        assertTrue(copy.mFormCopied);
        assertEquals("R-1", value(copy, "ref"));
        assertFalse(((DrawingField) view(copy, "#bin_sig")).isSignatureBlank());

        List<String> types = new ArrayList<String>();
        for (BackOffice.Received r : backOffice.received()) types.add(r.type);
        // The stub recorded both the photo message and the form data message it received.
        assertTrue(types.toString(), types.contains("FORM_PHOTO") && types.contains("FORMLET_DATA3"));
    }

    @Test
    public void formUpdateFailedScreenOpensOnItsIntent() throws Exception {
        // No server runs in this test, so the stored port is not used for an exchange.
        TestSupport.storeUser(8080);
        storeForms("survey", "Site Survey", "survey.xml");
        FormDetailCode code = FormDetailCode.findForFormName(TestSupport.helper(), "survey");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormUpdateFailedActivity.class)
                .putExtra("com.selretro.workforce.intent.extra.FORM_DETAIL_ID", code.id)
                .putExtra("com.selretro.workforce.intent.extra.JOB_REF", "J100");
        Activity failed = Robolectric.buildActivity(FormUpdateFailedActivity.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Form Update Failed", shadowOf(dialog).getTitle());
        // The message names the form's title in upper case and the job reference from the intent.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("UNABLE TO UPDATE FORM SITE SURVEY. UNSENT FORMS EXIST FOR J100."));
        positive();
        // Confirming the dialog closes the screen.
        assertTrue(failed.isFinishing());
    }

    @Test
    public void newVersionOfAFormNeverOpenedHereReplacesTheStoredOne() throws Exception {
        backOffice = BackOffice.start(0, Paths.get("stubs/server/data"));
        TestSupport.storeUser(backOffice.port());
        storeForms("survey", "Site Survey", "survey.xml");
        // This variant of the message carries a single form code rather than a version with a code
        // list.
        backOffice.queue("eng1", "UPDATE_SINGLE_FORM_DETAIL_CODE2", sized(surveyVersion2()));
        TestSupport.exchange();

        // the form's tables were never made here, so there is nothing to drop
        String stored = new String(FormDetailCode.findForFormName(TestSupport.helper(), "survey").formXml, "UTF-8");
        // The stored definition was replaced by version 2.
        assertTrue(stored.contains("version=\"2\""));
    }

    /** The survey form's version 2. */
    private static FormDetailCode surveyVersion2() throws Exception {
        FormDetailCode update = new FormDetailCode();
        update.name = "survey";
        update.title = "Site Survey";
        // Version 2 is survey.xml with its version attribute changed from 1 to 2. Name and title
        // match the stored row, so the update applies to that form.
        update.formXml = new String(res("survey.xml"), "UTF-8").replace("version=\"1\"", "version=\"2\"").getBytes("UTF-8");
        return update;
    }

    /** A message as the back office sends it: the XML's length, then the XML. */
    private static byte[] sized(Object message) throws Exception {
        // The message is marshalled to XML bytes and decoded as UTF-8, then the stub adds the
        // length prefix.
        return StubOffice.sized(new String(XMLMarshaller.toXML(message), StandardCharsets.UTF_8));
    }

    /** Robolectric's Bluetooth shadows stand in for the paired "FGA" analyser and its serial link. */
    @Test
    public void fgaAnalyserResultsFillTheFormAndAreAcknowledged() throws Exception {
        TestSupport.storeUser(8080);
        storeForms("flue", "Flue Test", "flue.xml");
        FormDetailCode code = FormDetailCode.findForFormName(TestSupport.helper(), "flue");
        // Naming the helper class in the form's row makes FormActivity attach an FGAFormHelper, as
        // the next assertion checks.
        code.formHelperClass = "FGAFormHelper";
        TestSupport.helper().getCachedDao(FormDetailCode.class).update(code);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice analyser = adapter.getRemoteDevice("00:11:22:33:AA:CC");
        shadowOf(analyser).setName("FGA");
        // The analyser is a bonded device with the name the helper looks for, so no scan is needed
        // to find it.
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(analyser)));

        FormActivity form = open(new Intent(RuntimeEnvironment.getApplication(), FormActivity.class).putExtra("formId", code.id));
        assertTrue(form.mFormHelper instanceof FGAFormHelper);
        assertEquals("ENABLE BLUETOOTH?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().toUpperCase());
        positive();
        // Polls up to 100 times, 20 ms apart, about two seconds in all. The main looper is idled
        // each time so that toasts posted by the connecting work are shown.
        for (int i = 0; i < 100 && !"Analyser Connected".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("Analyser Connected", ShadowToast.getTextOfLatestToast());

        // The test takes a shadow socket for the device, feeds the analyser's XML into its input,
        // and later reads the form's reply from its output.
        BluetoothSocket link = analyser.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The message names the instrument's serial number and gives co and co2 readings as
        // attributes.
        shadowOf(link).getInputStreamFeeder().write(("<FT_Message><Instrument serial_number=\"A1\"/>"
                + "<Flue_log_i200 co=\"15\" co2=\"8.9\"><Boiler_settings/></Flue_log_i200></FT_Message>").getBytes());
        // Polls until the co field is filled, with the same limit as the connection wait.
        for (int i = 0; i < 100 && value(form, "co").isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("15", value(form, "co"));
        assertEquals("8.9", value(form, "co2"));
        byte[] ack = new byte[shadowOf(link).getOutputStreamSink().available()];
        shadowOf(link).getOutputStreamSink().read(ack);
        // The reply acknowledges the message and repeats the instrument name and the serial number
        // it received.
        assertTrue(new String(ack), new String(ack).contains("<Response result=\"ACK\" instrument=\"FGA\" serial_number=\"A1\"/>"));
    }

    /** Robolectric's Bluetooth LE shadows stand in for the analyser: found, connected, asked, answering. */
    @Test
    public void kaneAnalyserFieldFillsTheFormWithItsReadings() throws Exception {
        TestSupport.storeUser(8080);
        storeForms("flue", "Flue Test", "flue.xml");
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth is already on here, so no enable prompt appears, and no helper class is set on
        // the form's row.
        shadowOf(adapter).setEnabled(true);
        FormDetailCode code = FormDetailCode.findForFormName(TestSupport.helper(), "flue");
        FormActivity form = open(new Intent(RuntimeEnvironment.getApplication(), FormActivity.class).putExtra("formId", code.id));

        press(form, "Connect");
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName("KANE458");
        // Pressing Connect registered scan callbacks. Each of them is given a result for a device
        // with the name the field looks for.
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
        // The first GATT connection made to the device is the one the field opened.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        UUID uart = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        BluetoothGattService service = new BluetoothGattService(uart, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // rx is written to and tx sends notifications, so the field writes its requests to rx and
        // reads its readings from tx.
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
        // The test drives the connection callbacks in order: connected, then services discovered.
        // The field needs the discovered characteristics before it can send a request.
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        link.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        idle();

        press(form, "Request Data");
        // Request Data writes this newline-ended command to rx.
        assertEquals("COMBUSTION\n", new String(rx.getValue()));
        // Readings are key=value lines, closed by a line reading END. They arrive through a
        // characteristic-changed callback.
        tx.setValue("co=12\nco2=9.5\nEND\n".getBytes());
        link.onCharacteristicChanged(gatt, tx);
        idle();
        assertEquals("12", value(form, "co"));
        assertEquals("9.5", value(form, "co2"));
    }

    public static FormActivity open(Intent formIntent) {
        // setup() creates, starts and resumes the form, and idling then runs the work its fields
        // posted.
        FormActivity form = Robolectric.buildActivity(FormActivity.class, formIntent).setup().get();
        idle();
        return form;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View view(FormActivity form, String name) {
        // The named field's descriptor holds the field's view as its data. Names starting with #
        // are the drawing fields.
        return (View) form.formlet.findDescByName(name).getData();
    }

    public static String value(FormActivity form, String name) {
        // This works only for fields whose view is an EditText.
        return ((EditText) view(form, name)).getText().toString();
    }

    public static void text(FormActivity form, String name, String text) {
        ((EditText) view(form, name)).setText(text);
    }

    /** A button of the current page or of a field, by its text. */
    public static Button button(View parent, String text) {
        // Searches depth first and compares button text ignoring case. It returns null when no
        // button matches.
        if (parent instanceof Button && ((Button) parent).getText().toString().equalsIgnoreCase(text)) return (Button) parent;
        if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                Button b = button(((ViewGroup) parent).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    public static void press(Activity activity, String text) {
        // Searches the activity's whole window, so a button in any field of the current page can
        // be pressed.
        button(activity.getWindow().getDecorView(), text).performClick();
        idle();
    }

    public static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The "..." of a date or time field. */
    static void pick(FormActivity form, String name) {
        button(view(form, name), "...").performClick();
        idle();
    }

    /** Opens a field's list, taps an entry and hands the choice back to the form. */
    static void choose(FormActivity form, View opener, int position) {
        // The field starts a list screen for a result. The test builds that screen from the
        // started intent, taps the entry, and passes its result code and data back to the form.
        opener.performClick();
        Intent request = shadowOf(form).getNextStartedActivity();
        Activity lookup = Robolectric.buildActivity(classOf(request), request).setup().get();
        idle();
        ListView list = lookup.findViewById(R.id.listView1);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(form).receiveResult(request, shadowOf(lookup).getResultCode(), shadowOf(lookup).getResultIntent());
        idle();
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            // The intent has to name its target class explicitly. A name that cannot be loaded
            // ends the test with a RuntimeException.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The camera writes the picture where the form asked. */
    static void photo(FormActivity form) throws Exception {
        button(view(form, "pic"), "PHOTO").performClick();
        // a new row holds the field's "no photo" name, which it asks to replace
        positive();
        Intent camera = shadowOf(form).getNextStartedActivity();
        android.net.Uri uri = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The camera intent's output URI ends in the file name the form expects, inside the form's
        // pictures directory under external files.
        File picture = new File(form.getExternalFilesDir("causeway/pictures"), uri.getLastPathSegment());
        Files.write(picture.toPath(), res("logo.png"));
        // The result carries no data; the form finds the picture by the file name it chose.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Draws a stroke on the signature or sketch screen, saves it and hands it to the form. */
    public static void draw(FormActivity form, Button opener, Class<? extends Activity> screen) {
        opener.performClick();
        Intent request = shadowOf(form).getNextStartedActivity();
        // The screen is made visible so that the canvas is laid out and touch events reach it.
        Activity pad = Robolectric.buildActivity(screen, request).setup().visible().get();
        idle();
        View canvas = pad.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        float[][] stroke = {{20, 30}, {60, 80}, {120, 40}, {180, 90}, {220, 50}};
        for (int i = 0; i < stroke.length; i++) {
            // Five points give a DOWN, three MOVEs and an UP, each 40 ms after the one before, so
            // a stroke is recorded.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == stroke.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, action, stroke[i][0], stroke[i][1], 0));
        }
        // Saving sets the pad's result, which is then handed to the form as the answer to its
        // request.
        pad.findViewById(R.id.save_button).performClick();
        shadowOf(form).receiveResult(request, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        idle();
    }

    /** The scanner app answers the form's scan. */
    static void scanned(FormActivity form, String code) {
        Intent scan = shadowOf(form).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The answer carries the scanned text and its format, in the extras a scanner app returns.
        shadowOf(form).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
    }

    /** An app on the device that answers the action (and the data type, if given). */
    public static void registerApp(String pkg, String action, String type) throws Exception {
        // The activity's component is the package name followed by .Main.
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // Implicit startActivity calls only resolve to filters in the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) filter.addDataType(type);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    static byte[] receipt(int sentFormId) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The bytes are a big-endian int 1, the sent form's id, then a string written by writeUTF
        // with its two-byte length prefix.
        out.writeInt(1);
        out.writeInt(sentFormId);
        out.writeUTF("13/12/2025 10:00");
        return bytes.toByteArray();
    }

    public static byte[] res(String name) throws Exception {
        // Resources are read from the forms folder on the test classpath.
        try (InputStream in = FormTest.class.getResourceAsStream("/forms/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Form definitions and their files as the code tables hold them: name, title, resource, ... */
    public static void storeForms(String... spec) throws Exception {
        DatabaseHelper helper = TestSupport.helper();
        FormDetailCodeVersion version = new FormDetailCodeVersion();
        version.setNew();
        // One new version row is shared by all the codes stored in this call.
        version = helper.getCachedDao(FormDetailCodeVersion.class).createIfNotExists(version);
        // The spec length must be a multiple of three, or reading the last group goes past the
        // array's end.
        for (int i = 0; i < spec.length; i += 3) {
            FormDetailCode code = new FormDetailCode();
            code.name = spec[i];
            code.title = spec[i + 1];
            code.formXml = res(spec[i + 2]);
            code.version = version;
            helper.getCachedDao(FormDetailCode.class).create(code);
        }
    }

    /** Job J100 of company 1 at a site of a client, stored as the job message handler stores one. */
    public static JobDetails job() throws Exception {
        DatabaseHelper helper = TestSupport.helper();
        ClientDetails client = blank(new ClientDetails());
        client.accountNo = "C1";
        client.name = "Acme Housing";
        client.companyNo = 1;
        // Each store call returns the stored row, and the next row refers to that returned row.
        client = client.createIfNotThere(helper);
        SiteDetails site = blank(new SiteDetails());
        site.accountNo = "S1";
        site.name = "Block A";
        site.companyNo = 1;
        site.clientDetails = client;
        site = site.createOrUpdate(helper);
        JobDetails job = blank(new JobDetails());
        job.companyNo = 1;
        job.jobNo = "J100";
        job.description = "Boiler service";
        job.jobDate = job.loggedDate = new Date();
        job.siteDetails = site;
        // Status and stage come from the seeded code tables: received and outstanding.
        job.jobStatus = JobStatusCode.find(helper, JobStatus.RECEIVED);
        job.jobStage = JobStageCode.find(helper, JobStage.OUTSTANDING);
        return job.createOrUpdate(helper);
    }

    /** Every text field of a row set to empty, as a message leaves the ones it does not carry. */
    private static <T> T blank(T row) throws IllegalAccessException {
        // getFields lists public fields only, including inherited ones. Only String fields that
        // are null are set to empty.
        for (Field f : row.getClass().getFields()) {
            if (f.getType() == String.class && f.get(row) == null) f.set(row, "");
        }
        return row;
    }
}
