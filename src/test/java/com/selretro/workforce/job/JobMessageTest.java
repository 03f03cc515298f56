/*
 * Checks how the device handles JOB_MESSAGE payloads from the back office. An example payload
 * file, one payload with no job number and one for C2003 are queued and exchanged. The test then
 * checks the job list, the stored jobs, the receipt statuses and the NDR details, and opens C2003.
 * The constructor starts the Office wrapper and stores the user, tearDown closes it, and
 * jobMessage builds the two hand-made payloads.
 */
package com.selretro.workforce.job;

import static com.selretro.workforce.req.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.selretro.workforce.R;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.NDRDetails;
import com.selretro.workforce.messaging.handler.InlineJobMessageHandler;
import com.selretro.workforce.req.Office;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import backoffice.BackOffice;

/** The back office's XML jobs (JOB_MESSAGE), with and without NDR details and optional fields. */
@RunWith(RobolectricTestRunner.class)
public class JobMessageTest {
    private final Office office;

    public JobMessageTest() throws Exception {
        office = new Office();
        TestSupport.storeUser(office.stub.port(), "workforce.vixen", "true");
    }

    @After
    public void tearDown() {
        office.close();
    }

    @Test
    public void xmlJobsAreStoredListedAndReceiptedAndOneWithoutItsJobNumberIsNot() throws Exception {
        office.stub.queue("eng1", InlineJobMessageHandler.NAME,
                BackOffice.payload(Paths.get("stubs/server/data/examples/job-message.payload")));
        // Empty strings leave out both the jobNo element and the NDR details, giving a job with no
        // number.
        office.stub.queue("eng1", InlineJobMessageHandler.NAME, jobMessage("", ""));
        office.stub.queue("eng1", InlineJobMessageHandler.NAME, jobMessage("<jobNo>C2003</jobNo>", ""));
        TestSupport.exchange();
        // All three messages were taken from the queue, including the one that is then not stored.
        assertEquals(0, office.stub.queued("eng1"));

        JobListActivity list = open(notified(1));
        List<String> jobNos = new ArrayList<>();
        ListView rows = list.findViewById(R.id.listView1);
        for (int i = 0; i < rows.getCount(); i++) jobNos.add(((JobDetails) rows.getItemAtPosition(i)).jobNo);
        // Sorted so the check does not depend on list order; only C2001 and C2003 are there, so
        // the job without a number was dropped.
        jobNos.sort(null);
        assertEquals(List.of("C2001", "C2003"), jobNos);
        assertEquals(2, JobDetails.findAll(TestSupport.helper()).size());

        // Each stored job is receipted with status 070, and nothing is sent for the unnumbered
        // one.
        assertEquals(List.of("STATUS_PROGRESS C2001 070", "STATUS_PROGRESS C2003 070"), JobsTest.statuses(office.stub));

        JobDetails withNdr = JobDetails.findForCompanyAndJob(TestSupport.helper(), 1, "C2001");
        // Refreshed from the database before its NDR details are read.
        withNdr.refresh(TestSupport.helper());
        NDRDetails ndr = withNdr.getNDRDetails();
        assertTrue(ndr.sentWithJob);
        // Spend limit and inclusive hours are read through the job; these values come from the
        // example payload file.
        assertEquals(new BigDecimal("250.00"), ndr.getSpendLimit(withNdr));
        assertEquals(new BigDecimal("1.00"), ndr.getInclusiveHours(withNdr));
        assertEquals(new BigDecimal("50.00"), ndr.calloutCharge);
        // C2003 was built with no NDR details, so its details are not marked as sent with the job.
        assertFalse(JobDetails.findForCompanyAndJob(TestSupport.helper(), 1, "C2003").getNDRDetails().sentWithJob);

        // C2003 has neither site comments nor summary text, and opens on the Vixen job screen
        rows.performItemClick(null, ((JobDetails) rows.getItemAtPosition(0)).jobNo.equals("C2003") ? 0 : 1, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals("com.selretro.workforce.VIXEN_JOB", open.getAction());
        try (ActivityController<VixenJobActivity> v = Robolectric.buildActivity(VixenJobActivity.class, open).setup()) {
            assertEquals("C2003", text(v.get(), R.id.tvJobNumber));
        }
    }

    /** A JOB_MESSAGE payload (the XML's length, then the XML): a callout of short code NDR1 at Riverside Flats,
     *  with neither site comments nor summary text. */
    public static byte[] jobMessage(String jobNo, String ndrDetails) {
        byte[] xml = Office.xml("<WorkforceJob><companyNo>1</companyNo>" + jobNo + "<userCode>ENG1</userCode>"
                + "<ref>REF-1</ref><description>Leak under sink</description><shortCode>NDR1</shortCode>"
                + "<required>2026-12-14T10:00:00</required><logged>2026-12-13T09:00:00</logged>"
                + "<earliest>2026-12-14T08:00:00</earliest><latest>2026-12-14T17:00:00</latest>"
                + "<siteName>Riverside Flats</siteName><siteAccount>SITE01</siteAccount><address>1 High St, Townley</address>"
                + "<postcode>AB1 2CD</postcode><clientName>Acme Housing</clientName><clientAccount>CL01</clientAccount>"
                + ndrDetails + "</WorkforceJob>");
        // Big-endian four-byte length, then the XML, so an N-byte XML gives an N+4 byte array.
        return ByteBuffer.allocate(4 + xml.length).putInt(xml.length).put(xml).array();
    }
}
