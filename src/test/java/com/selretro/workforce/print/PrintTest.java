/*
 * Robolectric tests, with native graphics, that fill job J100's survey form and read back the PDF
 * the app hands to a viewer. filledForm stores the user and form files, enters values, a signature
 * and three item rows. pdfPage checks the view intent, copies the file to target/ and returns the
 * text of its single page. The second test registers no PDF app, so View shows a message and no
 * file should be left. FormTest.reset runs before and after each test so stored forms and files do
 * not carry over.
 */
package com.selretro.workforce.print;

import static com.selretro.workforce.form.FormTest.button;
import static com.selretro.workforce.form.FormTest.positive;
import static com.selretro.workforce.form.FormTest.press;
import static com.selretro.workforce.form.FormTest.text;
import static com.selretro.workforce.form.FormTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.selretro.workforce.CaptureSignature;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;
import com.selretro.workforce.form.FormActivity;
import com.selretro.workforce.form.FormTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** A filled form of a job viewed and printed as a PDF handed to the PDF app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {
    /** Where the PDFs are made: causeway/forms on the external storage, as file_paths.xml shares it. */
    private static File forms() {
        return new File(Environment.getExternalStorageDirectory(), "causeway/forms");
    }

    /**
     * Running on both sides means a failed test still leaves FormTest's state cleared for the next
     * one.
     */
    @Before
    @After
    public void reset() throws Exception {
        FormTest.reset();
    }

    @Test
    public void viewAndPrintHandThePdfAppTheFormsPdf() throws Exception {
        FormActivity form = filledForm(true);

        press(form, "View");
        // The press opens a dialog; confirming it is what leads to the viewer intent read next.
        positive();
        String page = pdfPage(shadowOf(form).getNextStartedActivity(), "print-view.pdf");
        assertTrue(page, page.contains("SITE SURVEY job J100"));
        assertTrue(page, page.contains("Reference R-7 Quantity 4"));
        assertTrue(page, page.contains("Bolt 3") && page.contains("Washer 5"));
        // Nut was entered with a count of 0 and must not be printed, while Bolt 3 and Washer 5
        // must.
        assertFalse(page, page.contains("Nut"));
        assertTrue(page, page.contains("END OF SURVEY R-7 page 1"));

        // sending offers the print
        press(form, "Send");
        positive();
        // Sending needs two confirmations before the print intent is started, and afterwards the
        // form screen finishes.
        positive();
        page = pdfPage(shadowOf(form).getNextStartedActivity(), "print-print.pdf");
        assertTrue(page, page.contains("Bolt 3") && page.contains("END OF SURVEY R-7 page 1"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void withoutAPdfAppTheMessageShowsAndNoFileIsMade() throws Exception {
        FormActivity form = filledForm(false);
        press(form, "View");
        positive();
        // The exact message text is asserted, so any change to its wording fails here.
        assertEquals("Not application available to service mime type", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
        // Passes when the forms folder is missing or holds no files.
        assertFalse(forms().exists() && forms().list().length > 0);
    }

    /** The survey of job J100 with its values, a signature and three item rows. */
    private static FormActivity filledForm(boolean pdfApp) throws Exception {
        // The stored user points the app at port 8080.
        TestSupport.storeUser(8080);
        JobDetails job = FormTest.job();
        // The form is stored under the name survey, which is how its id is found just below.
        FormTest.storeForms("survey", "Site Survey", "survey.xml", "survey.prt", "logo.png", "survey.prt",
                "logo.png", "logo.png", "logo.png");
        // Only when pdfApp is true is a handler for ACTION_VIEW of application/pdf registered;
        // without it the app takes its no-application path.
        if (pdfApp) FormTest.registerApp("com.example.pdfviewer", Intent.ACTION_VIEW, "application/pdf");
        FormDetailCode survey = FormDetailCode.findForFormName(TestSupport.helper(), "survey");
        FormActivity form = FormTest.open(new Intent(RuntimeEnvironment.getApplication(), FormActivity.class)
                .putExtra(FormTest.JOB_ID, job.id).putExtra("formId", survey.id));
        text(form, "ref", "R-7");
        text(form, "qty", "4");
        // Signs the bin_sig field through its SIGN button, drawing in a CaptureSignature screen.
        FormTest.draw(form, button(view(form, "#bin_sig"), "SIGN"), CaptureSignature.class);

        press(form, "Items");
        // The first row is filled in the row that Items opens; each later row first presses Add,
        // giving three rows in all.
        String[][] rows = {{"Bolt", "3"}, {"Nut", "0"}, {"Washer", "5"}};
        for (int i = 0; i < rows.length; i++) {
            if (i > 0) press(form, "Add");
            text(form, "item", rows[i][0]);
            text(form, "count", rows[i][1]);
        }
        assertEquals(3, ((ListView) view(form, "rows")).getAdapter().getCount());
        press(form, "Done");
        return form;
    }

    /** The PDF the app was handed, through the FileProvider; a copy is kept in target/. */
    private static String pdfPage(Intent viewer, String copy) throws Exception {
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("com.selretro.workforce.provider", viewer.getData().getAuthority());
        // Without the read grant the viewer could not open the content URI from the FileProvider.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The URI's last path segment is the file name inside forms(), so the test reads the PDF
        // straight from storage.
        File pdf = new File(forms(), viewer.getData().getLastPathSegment());
        Files.copy(pdf.toPath(), Paths.get("target", copy), StandardCopyOption.REPLACE_EXISTING);
        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(1, reader.getNumberOfPages());
        // Runs of whitespace collapse to one space, so phrases match however the extractor breaks
        // lines.
        return new PdfTextExtractor(reader).getTextFromPage(1).replaceAll("\\s+", " ");
    }
}
