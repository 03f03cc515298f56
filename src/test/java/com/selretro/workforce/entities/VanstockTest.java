/*
 * Exercises the vanstock entities against the test database from TestSupport. One test builds
 * entries for two jobs and checks them through the static finders while an entry list goes through
 * message building, marking sent, deletion, copying and removal. The helper is taken once per test
 * instance and released after each test, so every finder call in a test shares it.
 */
package com.selretro.workforce.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.vanstock.Vanstock;
import com.selretro.workforce.entities.vanstock.VanstockEntry;
import com.selretro.workforce.messaging.MessageImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class VanstockTest {

    private final DatabaseHelper helper = TestSupport.helper();

    @After
    public void release() {
        // Balances the helper acquired by the field initialiser for this test instance.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void entriesOfAJobAreSavedSentCopiedAndDeletedThroughTheFinders() throws Exception {
        JobDetails job = job("J100");
        JobDetails other = job("J200");
        Vanstock vanstock = Vanstock.findOrCreate(helper, job);
        // A second findOrCreate for the same job must return the stored list, not a new one.
        assertEquals(vanstock.id, Vanstock.findOrCreate(helper, job).id);
        VanstockEntry pipe = entry(vanstock, "PIPE", "1.50");
        VanstockEntry valve = entry(vanstock, "VALVE", "2.00");
        // An entry under another job, so the job-scoped finders below can be seen to leave it out.
        entry(Vanstock.findOrCreate(helper, other), "TAP", "1.00");

        // A null vanstock with ALL counts every entry of the job across its lists: PIPE and VALVE,
        // but not TAP.
        assertEquals(2, VanstockEntry.findEntriesForJob(helper, job, null, VanstockEntry.ALL).size());
        assertEquals("J100", VanstockEntry.findForId(helper, pipe.id).vanstock.jobNo);
        Vanstock found = Vanstock.findForId(helper, vanstock.id);
        assertTrue(found.isSendable());
        assertEquals(2, found.countEntries(true));

        // the submit of the entry list: the message, then each unsent entry marked sent
        MessageImpl message = new MessageImpl();
        found.populateMessage(helper, message);
        assertEquals(Vanstock.MSG_NAME, message.getType());
        // The payload is an int length followed by that many bytes of XML; quantity 2.00 is
        // VALVE's, and TAP belongs to the other job.
        byte[] xml = new byte[message.readInt()];
        message.readBytes(xml);
        String text = new String(xml);
        assertTrue(text, text.contains("<jobNo>J100</jobNo>") && text.contains("<code>PIPE</code>")
                && text.contains("<quantity>2.00</quantity>") && !text.contains("TAP"));
        // Only PIPE gets a sent date, giving one entry each under UNSENT and SENT and leaving
        // allSent false.
        pipe.sentDate = new Date();
        pipe.update(helper);
        assertEquals(1, VanstockEntry.findEntriesForJob(helper, job, vanstock, VanstockEntry.UNSENT).size());
        assertEquals(1, VanstockEntry.findEntriesForJob(helper, job, vanstock, VanstockEntry.SENT).size());
        assertFalse(Vanstock.findForId(helper, vanstock.id).allSent());

        // With VALVE gone every remaining entry has a sent date, so the reloaded list is all sent
        // and has nothing to send.
        assertTrue(valve.deleteEntry(helper));
        found = Vanstock.findForId(helper, vanstock.id);
        assertTrue(found.allSent());
        assertFalse(found.isSendable());

        // The copy is a second list for J100 whose one entry counts as unsent; findWithFilter with
        // no filters then sees J100's two lists plus J200's one.
        Vanstock copy = found.copyVanstockInTransaction(helper);
        assertEquals(2, Vanstock.findForJob(helper, job).size());
        assertEquals(1, VanstockEntry.findEntriesForJob(helper, job, copy, VanstockEntry.UNSENT).size());
        assertEquals(3, Vanstock.findWithFilter(helper, null, null, null).size());
        assertEquals(1, Vanstock.findWithFilter(helper, "J200", null, null).size());

        // Deleting the original removes its entry too, leaving the copy's single entry for J100
        // and TAP for J200.
        assertTrue(found.delete(helper));
        assertEquals(1, Vanstock.findForJob(helper, job).size());
        assertEquals(1, VanstockEntry.findEntriesForJob(helper, job, null, VanstockEntry.ALL).size());
        assertEquals(1, VanstockEntry.findEntriesForJob(helper, other, null, VanstockEntry.ALL).size());
    }

    private static JobDetails job(String jobNo) {
        JobDetails job = new JobDetails();
        job.companyNo = 1;
        job.jobNo = jobNo;
        return job;
    }

    private VanstockEntry entry(Vanstock vanstock, String code, String quantity) {
        VanstockEntry entry = new VanstockEntry();
        entry.vanstock = vanstock;
        entry.code = code;
        // The description is the lower-cased code; create must succeed or the test fails here.
        entry.description = code.toLowerCase();
        entry.quantity = new BigDecimal(quantity);
        assertTrue(entry.create(helper));
        return entry;
    }
}
