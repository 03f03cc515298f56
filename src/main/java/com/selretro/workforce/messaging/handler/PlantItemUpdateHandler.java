/*
 * Decodes a length-prefixed XML list of plant items and stores it against a site inside one
 * database transaction. Subclasses supply four hooks, and this class fixes their order.
 * removePrevious runs before any item is stored, addLink runs after each item is saved, and
 * tidyPlant then updatePlantRequest run once after the loop. Each received item is saved with
 * change state CLEAR. A "Data Update" broadcast follows only when the transaction returns
 * normally; any exception propagates, so nothing is broadcast.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;
import android.content.Intent;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.plant.PlantItemUpdateList;
import com.selretro.workforce.entities.plant.PlantStatus;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public abstract class PlantItemUpdateHandler implements MessageHandler {

    @SuppressWarnings("unused")
    private final String LOG_TAG = getClass().getSimpleName();

    @Override
    public boolean onMessage(Message message, ServiceHelper serviceHelper,
            NotificationManager notificationManager) throws Exception {
        final DatabaseHelper HELPER = serviceHelper.getHelper();
        // The payload is an int byte count followed by that many bytes of XML, so the array is
        // sized from the prefix and readBytes fills exactly one document.
        byte[] bs = new byte[message.readInt()];
        message.readBytes(bs);
        final PlantItemUpdateList UPDATE_LIST = XMLMarshaller.loadFromXML(bs,PlantItemUpdateList.class) ;
        Boolean res = TransactionManager.callInTransaction(HELPER.getConnectionSource(),
                new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Dao<PlantItem,Integer> plantItemDAO = HELPER.getCachedDao(PlantItem.class);
                SiteDetails siteDetails = new SiteDetails();
                siteDetails.companyNo = UPDATE_LIST.company;
                siteDetails.accountNo = UPDATE_LIST.siteRef;
                // Only the company and account numbers are set before findForSite, and this object
                // is then attached to every item below.
                siteDetails.findForSite(HELPER);
                
                // Runs before any item of this update is saved, so the subclass removes rows while
                // none of the incoming items are stored yet.
                removePrevious(HELPER, siteDetails, UPDATE_LIST.getPlantItems());
                
                for(int i = 0; i < UPDATE_LIST.getPlantItems().size();i++) {
                    PlantItem pi = UPDATE_LIST.getPlantItems().get(i);
                    pi.siteDetails = siteDetails;
                    // The change state is forced to CLEAR whatever the XML carried.
                    pi.setChangeState(PlantStatus.CLEAR);
                    // The instance returned by createOrUpdate, not the parsed one, is what addLink
                    // receives.
                    pi= pi.createOrUpdate(plantItemDAO);
                    addLink(HELPER,pi,UPDATE_LIST.company,UPDATE_LIST.taskRef);
                }
                tidyPlant(HELPER,UPDATE_LIST);
                updatePlantRequest(HELPER,UPDATE_LIST,"Received"); 
                return true;
            }
        });
        Intent intent = new Intent("Data Update");
        serviceHelper.getApplicationContext().sendBroadcast(intent);
        // Reached only after a committed transaction, whose callable always returns true.
        return res;
    }

    /**
     * Called once per saved item, inside the transaction, with the update's company and task
     * reference.
     */
    protected abstract void addLink(DatabaseHelper helper,
            PlantItem pi, int company, String taskRef);

    /**
     * Called once inside the transaction, before any incoming item is saved, with the resolved
     * site and the full parsed list.
     */
    protected abstract void removePrevious(DatabaseHelper helper,
            SiteDetails siteDetails, List<PlantItem> plantItems);

    /**
     * Tidy up, remove items from previous jobs or requests if allocated to plantRequest
     * @param helper
     * @param updateList
     */
    protected abstract void tidyPlant(DatabaseHelper helper,
            PlantItemUpdateList updateList);

    /**
     * Update status to received
     * @param helper
     * @param updateList
     */
    protected abstract void updatePlantRequest(DatabaseHelper helper,
            PlantItemUpdateList updateList,String newStatus);

}
