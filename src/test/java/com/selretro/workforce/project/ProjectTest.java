/*
 * Robolectric tests that feed a project through the stub back office and check the app's project
 * screens. Each test gets a new Office, whose constructor starts the stub and stores a user for
 * its port, and one stored form, RISK1, titled Risk Assessment. sendProject queues a PROJECT_MSG
 * and runs one exchange with the stub. The first test checks the receipt, the list, the detail
 * screen and that the side menu's form opens the form screen for the project's job. The second
 * sends the project twice and checks that one job remains and the update notice shows the reason.
 */
package com.selretro.workforce.project;

import static com.selretro.workforce.req.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selretro.workforce.MenuData;
import com.selretro.workforce.R;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCodeVersion;
import com.selretro.workforce.form.FormActivity;
import com.selretro.workforce.req.Office;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A project sent by the back office lists, opens, and its forms open. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTest {
    private Office office;

    @Before
    public void setUp() throws Exception {
        // A new stub for each test; tearDown stops it.
        office = new Office();
        FormDetailCodeVersion version = new FormDetailCodeVersion();
        // The form needs a stored version row to point at, so the version is created first.
        version.setNew();
        TestSupport.helper().getCachedDao(FormDetailCodeVersion.class).create(version);
        FormDetailCode form = new FormDetailCode();
        form.name = "RISK1";
        form.title = "Risk Assessment";
        form.formXml = "<form/>".getBytes();
        form.version = version;
        TestSupport.helper().getCachedDao(FormDetailCode.class).create(form);
    }

    @After
    public void tearDown() {
        office.close();
    }

    private void sendProject(String resendReason) throws Exception {
        // A null resendReason leaves the element out; any other value adds it, which the second
        // test uses to send the same project again as a resend.
        office.queue("PROJECT_MSG", Office.xml("<WorkforceProject><companyNo>1</companyNo>"
                + "<siteName>Riverside Flats</siteName><jobNo>P00042</jobNo><wsDesc1>Stage one</wsDesc1>"
                + "<description>Roof renewal</description><userCode>ENG1</userCode><ref>REF-42</ref>"
                + "<address>1 River St,Leeds</address><postcode>LS2 2BB</postcode><clientName>City Homes</clientName>"
                + "<clientAccount>CH1</clientAccount><siteAccount>RF1</siteAccount>"
                + "<required>01062024 09:00:00.000</required><logged>01052024 09:00:00.000</logged>"
                + "<priority>High</priority><orderNo>ORD-7</orderNo><summaryLocation>http://ecm/p42</summaryLocation><summaryText>Phase 1</summaryText>"
                + (resendReason == null ? "" : "<resendReason>" + resendReason + "</resendReason>")
                + "</WorkforceProject>"));
        // One gateway trip delivers the queued project and sends the receipt the first test then
        // reads.
        TestSupport.exchange();
    }

    @Test
    public void projectFromBackOfficeListsOpensAndItsFormsOpen() throws Exception {
        sendProject(null);
        // The receipt the app sent back is expected to name the project's job number.
        assertTrue(office.lastXml("PROJECT_RECEIPT").contains("P00042"));

        ProjectListActivity list = open(notified(6));
        assertEquals(1, rows(list, R.id.listView1));
        assertEquals("Riverside Flats", cell(row(list, R.id.listView1, 0), R.id.txtName));
        assertEquals("Roof renewal", cell(row(list, R.id.listView1, 0), R.id.txtDescription));
        // With a summaryLocation present the row shows the link text Show in ECM.
        assertEquals("Show in ECM", cell(row(list, R.id.listView1, 0), R.id.txtUrl));

        tapRow(list, R.id.listView1, 0);
        ProjectActivity project = next(list);
        assertEquals("Riverside Flats", text(project, R.id.txt1));
        assertEquals("High", text(project, R.id.txt4));
        assertEquals("ORD-7", text(project, R.id.txt5));
        assertEquals("Stage one", text(project, R.id.txt6));

        // the form listed under the forms entry of the side menu opens the form screen
        project.findViewById(R.id.imgMenu).performClick();
        // The menu's list sits in the second child of the sliding menu; populateItems makes its
        // row views so getChildAt can hand a row to performItemClick.
        ListView menu = ((ViewGroup) project.getSlidingMenu().getChildAt(1)).getChildAt(0).findViewById(R.id.listView1);
        shadowOf(menu).populateItems();
        // Form entries follow the Forms heading, so forms + 1 is the first form; with no heading
        // forms stays -1 and row 0 would be read instead.
        int forms = -1;
        for (int i = 0; i < menu.getCount(); i++) {
            if ("Forms".equals(((MenuData) menu.getItemAtPosition(i)).getOption())) forms = i;
        }
        assertEquals("Risk Assessment", ((MenuData) menu.getItemAtPosition(forms + 1)).getOption());
        menu.performItemClick(menu.getChildAt(forms + 1), forms + 1, forms + 1);
        Intent form = shadowOf(project).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), form.getComponent().getClassName());
        // The intent must carry both the stored form's id and the project's job id.
        assertEquals(FormDetailCode.findForMenu(TestSupport.helper()).forms.get(0).id, form.getIntExtra("formId", -1));
        assertEquals((int) project.mJob.id, form.getIntExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", -1));
    }

    @Test
    public void resentProjectOpensTheUpdateNoticeWithItsReason() throws Exception {
        sendProject(null);
        sendProject("Scope changed");
        // The resend must update the same job rather than add a second one.
        long jobs = TestSupport.helper().getCachedDao(com.selretro.workforce.entities.job.JobDetails.class).countOf();
        assertEquals(1, jobs);

        Activity notice = open(notified(6));
        assertTrue(notice instanceof ProjectUpdateReceievedActivity);
        String msg = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The reason appears in upper case in the notice, next to the reference REF-42.
        assertTrue(msg, msg.contains("REF-42") && msg.contains("SCOPE CHANGED"));
        yes();
        assertTrue(notice.isFinishing());
    }

    private static String cell(android.view.View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }
}
