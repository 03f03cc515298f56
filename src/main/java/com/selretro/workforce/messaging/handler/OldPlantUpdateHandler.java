/*
 * Shared flow for plant-list messages. onMessage reads a version string it skips, a task
 * reference, a site reference, a count and that many OldPlant XML strings, converting each to a
 * PlantItem. In one transaction it saves the items against the site and lets the subclass link
 * each one, then has the subclass mark the plant request as Received. Subclasses supply the
 * no-plant marker test, the link step and the request update, and a data-changed broadcast
 * follows.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;
import android.content.Intent;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.plant.OldPlant;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.plant.PlantItemUpdateList;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public abstract class OldPlantUpdateHandler implements MessageHandler {
    private final String LOG_TAG = getClass().getSimpleName();

    @Override
    public boolean onMessage(Message message, final ServiceHelper helper, NotificationManager manager) throws Exception {
        final DatabaseHelper HELPER = helper.getHelper();

        final PlantItemUpdateList UPDATE_LIST = new PlantItemUpdateList();

        message.readUTF(); /** plant version, not used */
        // The company is fixed at 1 rather than read from the message.
        UPDATE_LIST.company = 1; /** companyNo */
        UPDATE_LIST.taskRef = message.readUTF(); /** taskRefNo */
        UPDATE_LIST.siteRef = message.readUTF(); /** siteRefNo */

        // A count of zero or less reads no plant strings.
        int len = message.readInt();
        for (int i = 0; i < len; i++) {
            OldPlant oldPlant = XMLMarshaller.loadFromXML(message.readUTF(), OldPlant.class);
            PlantItem plantItem = new PlantItem();
            plantItem.mapOldToNew(oldPlant);
            UPDATE_LIST.getPlantItems().add(plantItem);
        }

        // Read and transaction exceptions propagate from onMessage, so no broadcast is sent when
        // saving fails.
        boolean plantsAdded = TransactionManager.callInTransaction(HELPER.getConnectionSource(),
                new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Dao<PlantItem, Integer> itemDao = HELPER.getCachedDao(PlantItem.class);

                // A single marker item, as judged by the subclass, means there is no plant:
                // nothing is saved, but the request status is still updated.
                if (!isNoPlant(UPDATE_LIST.getPlantItems())) {
                    // Find the site
                    SiteDetails siteDetails = new SiteDetails();
                    siteDetails.companyNo = UPDATE_LIST.company;
                    siteDetails.accountNo = UPDATE_LIST.siteRef;
                    siteDetails.findForSite(HELPER);

                    for (int x = 0; x < UPDATE_LIST.getPlantItems().size(); x++) {
                        PlantItem plantItem = UPDATE_LIST.getPlantItems().get(x);
                        plantItem.siteDetails = siteDetails;
                        // The returned item is the stored one, so addLink links the saved record;
                        // the task reference is what the link is keyed by.
                        plantItem = plantItem.createOrUpdate(itemDao);
                        addLink(HELPER, plantItem, UPDATE_LIST.company, UPDATE_LIST.taskRef);
                    }
                }
                // Arguments go in as company, site reference, task reference, matching the
                // abstract signature; each subclass uses the reference it needs.
                updatePlantRequest(HELPER, UPDATE_LIST.company, UPDATE_LIST.siteRef, UPDATE_LIST.taskRef, "Received");
                return true;
            }
        });

        Intent i = new Intent("Data Update");
        helper.getApplicationContext().sendBroadcast(i);
        // Only true can come back here, since the transaction either returns true or throws.
        return plantsAdded;
    }

    protected abstract void updatePlantRequest(DatabaseHelper helper, int company, String siteRef, String taskRef, String status) throws Exception;
    protected abstract boolean isNoPlant(List<PlantItem> plantItems) throws Exception;
    protected abstract void addLink(DatabaseHelper helper, PlantItem plantItem, int company, String taskRefNo) throws Exception;
}
