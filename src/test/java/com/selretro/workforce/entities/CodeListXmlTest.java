/*
 * Parses code-list XML with XMLMarshaller into a version object that holds its codes. The test
 * then stores each code and its version through ORMLite DAOs, the way the message handlers do, and
 * reads them back through the entities' finders. Each code must have its version set before it is
 * created. Each test takes the shared helper from TestSupport and releases it afterwards.
 */
package com.selretro.workforce.entities;

import static org.junit.Assert.assertEquals;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.job.staticcodes.FormTriggerCode;
import com.selretro.workforce.entities.job.staticcodes.FormTriggerCodeVersion;
import com.selretro.workforce.entities.job.staticcodes.RefuseCode;
import com.selretro.workforce.entities.job.staticcodes.RefuseCodeVersion;
import com.selretro.workforce.entities.xml.XMLMarshaller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Code lists as the UPDATE_REFUSED_CODES and form trigger messages carry them, stored as their handlers do. */
@RunWith(RobolectricTestRunner.class)
public class CodeListXmlTest {

    private final DatabaseHelper helper = TestSupport.helper();

    @After
    public void release() {
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void refuseCodeListLoadsAndIsStoredInSequence() throws Exception {
        // The codes are listed out of order, sequence 2 before 1, so the read-back can show that
        // findAll orders by sequence, not by insertion.
        String xml = "<RefusedCodeVersion><id>3</id><lastAmended>01022024 10:30:00.000</lastAmended>"
                + "<refusedCodeList><refusedCode>NA</refusedCode><description>No access</description><sequence>2</sequence></refusedCodeList>"
                + "<refusedCodeList><refusedCode>WW</refusedCode><description>Wrong work</description><sequence>1</sequence></refusedCodeList>"
                + "</RefusedCodeVersion>";
        RefuseCodeVersion version = XMLMarshaller.loadFromXML(xml, RefuseCodeVersion.class);

        Dao<RefuseCode, Integer> codeDao = helper.getCachedDao(RefuseCode.class);
        for (RefuseCode code : version.getCodeList()) {
            // Linking each code to its version before create is what ties the rows together.
            // create returns the number of rows written, 1 per code.
            code.version = version;
            assertEquals(1, codeDao.create(code));
        }
        // The version row keeps the id 3 taken from the XML, as the last check reads back.
        assertEquals(1, helper.getCachedDao(RefuseCodeVersion.class).create(version));

        List<RefuseCode> stored = RefuseCode.findAll(helper);
        // toString joins the code and its description with " ~ ", and WW comes first because it
        // has sequence 1.
        assertEquals("WW ~ Wrong work", stored.get(0).toString());
        assertEquals("NA ~ No access", stored.get(1).toString());
        assertEquals(3, helper.getCachedDao(RefuseCodeVersion.class).queryForAll().get(0).id);
    }

    @Test
    public void anEmptyFormFileIsStoredAsAnEmptyString() throws Exception {
        // The file holds two triggers: status 5 names a form, and status 7 has an empty formFile
        // element.
        String xml = "<FormTriggerPropertiesVersion><id>1</id><lastAmended>2024-02-01T10:30:00</lastAmended>"
                + trigger(5, "<formFile>GAS_SAFETY</formFile>")
                + trigger(7, "<formFile/>")
                + "</FormTriggerPropertiesVersion>";
        FormTriggerCodeVersion version = XMLMarshaller.loadFromXML(xml, FormTriggerCodeVersion.class);

        Dao<FormTriggerCode, Integer> codeDao = helper.getCachedDao(FormTriggerCode.class);
        for (FormTriggerCode code : version.getCodeList()) {
            code.version = version;
            assertEquals(1, codeDao.create(code));
        }
        helper.getCachedDao(FormTriggerCodeVersion.class).create(version);

        assertEquals("GAS_SAFETY", FormTriggerCode.findForStatusCode(helper, 5).get(0).formName);
        // An empty element is stored as an empty string, not as null.
        assertEquals("", FormTriggerCode.findForStatusCode(helper, 7).get(0).formName);
        // Both triggers were stored as separate rows.
        assertEquals(2, FormTriggerCode.findAll(helper).size());
    }

    /**
     * Builds one trigger element. Only the status and the formFile fragment vary; the fragment is
     * inserted as given, so it may be an empty element.
     */
    private static String trigger(int status, String formFile) {
        return "<formTriggerPropertiesCollection><statusCode>" + status + "</statusCode>"
                + "<description>Status " + status + "</description><questionText>Complete a form?</questionText>"
                + formFile + "<formTiming>AFTER</formTiming><formMandatory>FALSE</formMandatory>"
                + "<forceForm>NEVER</forceForm></formTriggerPropertiesCollection>";
    }
}
