/*
 * Shared setup for the plant tests. job() stores a user, a client, a site and a work-in-progress,
 * on-site job, and sets the static helper that every other method then uses, so job() must be
 * called first in each test. sitePlant, deliverXml and deliverUtf build messages as the back
 * office would and hand them straight to a MessageProcessor wired to the test's application and
 * helper, with no network in between. blank fills null String fields with "" before each entity is
 * stored.
 */
package com.selretro.workforce.plant;

import android.content.Context;

import com.selretro.workforce.TestSupport;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.ClientDetails;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobStage;
import com.selretro.workforce.entities.job.JobStatus;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCode;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.plant.PlantItemUpdateList;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.MessageImpl;
import com.selretro.workforce.messaging.MessageProcessor;
import com.selretro.workforce.messaging.handler.ServiceHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Plant tests' data: a signed-in user, a job on site "SITE1", and back-office messages handed to their handlers. */
public final class PlantFixture {
    /**
     * Company number written onto the client, site, job and every plant item, and sent with the
     * plant list.
     */
    public static final int COMPANY = 1;
    public static final String SITE = "SITE1";

    /** The database of the running test. */
    public static DatabaseHelper helper;

    private PlantFixture() {
    }

    /** A stored user and an on-site job "J100" (engineer "ENG1") at SITE1. */
    public static JobDetails job() throws Exception {
        TestSupport.storeUser(1);
        helper = TestSupport.helper();
        // Blanked first, so the String fields not set below are "" rather than null.
        ClientDetails client = blank(new ClientDetails());
        client.companyNo = COMPANY;
        client.accountNo = "CL1";
        client.name = "Client";
        helper.getCachedDao(ClientDetails.class).create(client);
        SiteDetails site = blank(new SiteDetails());
        site.companyNo = COMPANY;
        site.accountNo = SITE;
        site.name = "Site One";
        site.clientDetails = client;
        // The site returned by createOrUpdate replaces the local one, so the job refers to the
        // stored row.
        site = site.createOrUpdate(helper);
        JobDetails job = blank(new JobDetails());
        job.companyNo = COMPANY;
        job.jobNo = "J100";
        job.engCode = "ENG1";
        // Job and logged dates get the same instant.
        job.jobDate = job.loggedDate = new Date();
        job.jobStage = JobStageCode.find(helper, JobStage.WIP);
        job.jobStatus = JobStatusCode.find(helper, JobStatus.ON_SITE);
        job.siteDetails = site;
        // The job is read back by id so callers get it as the database loads it; the plant tests
        // read its id and its site's id.
        return JobDetails.findForId(helper, job.createOrUpdate(helper).id);
    }

    /** The back office's SITE_PLANT_ITEM_MSG for SITE1 with these items. */
    public static void sitePlant(PlantItem... items) throws Exception {
        PlantItemUpdateList list = new PlantItemUpdateList();
        list.company = COMPANY;
        list.siteRef = SITE;
        List<PlantItem> plant = new ArrayList<PlantItem>();
        for (PlantItem item : items) {
            // Each item's id is reset to 0 and its company set before the list is sent.
            item.id = 0;
            item.company = COMPANY;
            plant.add(item);
        }
        list.setPlantItems(plant);
        deliverXml("SITE_PLANT_ITEM_MSG", list);
    }

    public static PlantItem plant(String ref, String description, String barcode) {
        PlantItem item = new PlantItem();
        item.plantRef = ref;
        item.description = description;
        item.location1 = "Plant room";
        item.barcode = barcode;
        return item;
    }

    /** A message whose payload is the object's XML, length first, as the handlers read it. */
    public static void deliverXml(String type, Object xml) throws Exception {
        // The payload is an int length followed by that many XML bytes.
        byte[] bytes = XMLMarshaller.toXML(xml);
        MessageImpl message = new MessageImpl();
        message.setType(type);
        message.writeInt(bytes.length);
        message.writeBytes(bytes);
        deliver(message);
    }

    /** A message whose payload is the object's XML as one UTF (the static code updates). */
    public static void deliverUtf(String type, Object xml) throws Exception {
        MessageImpl message = new MessageImpl();
        message.setType(type);
        // The XML bytes are decoded with the platform charset and written as a single UTF string.
        message.writeUTF(new String(XMLMarshaller.toXML(xml)));
        deliver(message);
    }

    private static void deliver(MessageImpl message) {
        // The ServiceHelper gives the processor the test app and the current helper, so handlers
        // write into the same database the tests read.
        new MessageProcessor(new ServiceHelper() {
            @Override
            public Context getApplicationContext() {
                return TestSupport.app();
            }

            @Override
            public DatabaseHelper getHelper() {
                return helper;
            }
        }).onMessage(message);
    }

    /** Fills the entity's text fields with "" (its columns are not null). */
    private static <T> T blank(T entity) throws IllegalAccessException {
        // Only the class's own declared fields are visited, not inherited ones, and static Strings
        // are left alone.
        for (Field field : entity.getClass().getDeclaredFields()) {
            if (field.getType() == String.class && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                // Values already set are kept.
                if (field.get(entity) == null) {
                    field.set(entity, "");
                }
            }
        }
        return entity;
    }
}
