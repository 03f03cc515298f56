/*
 * Applies a requisition update from the server. The XML is parsed with Boolean and Date adapters,
 * then matched to a local job and given resolved status and supplier codes. It is stored with its
 * items and delivery details in one transaction. Previously stored items whose trimmed catId no
 * longer appears in the update are deleted before the header is saved. The update's items are then
 * saved against the saved header, followed by the delivery details. An update with no matching job
 * returns false and writes nothing; otherwise an alert and "Data Update" broadcast follow.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selretro.workforce.R;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.req.BooleanAdapter;
import com.selretro.workforce.entities.req.DefaultSupplier;
import com.selretro.workforce.entities.req.DelDetails;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.req.ReqItemDetails;
import com.selretro.workforce.entities.req.ReqStatus;
import com.selretro.workforce.entities.req.staticcodes.ReqStatusCode;
import com.selretro.workforce.entities.req.staticcodes.SupplierCode;
import com.selretro.workforce.entities.xml.DateAdapter;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.req.ReqActivity;
import com.j256.ormlite.misc.TransactionManager;
import com.selretro.workforce.WorkforceContants;

import java.util.Date;
import java.util.Collection;
import java.util.concurrent.Callable;

import org.simpleframework.xml.transform.RegistryMatcher;

public class ReqUpdateHandler implements MessageHandler {
    
    public static final String NAME = "UPDATE_REQ";

    @Override
    public boolean onMessage(Message message, ServiceHelper serviceHelper,
            NotificationManager notificationManager) throws Exception {
        final DatabaseHelper HELPER = serviceHelper.getHelper();
        byte[] bs = new byte[message.readInt()];
        message.readBytes(bs);

        // The matcher is built per message, so the two adapter bindings apply only to this parse.
        RegistryMatcher registryMatcher = new RegistryMatcher();
        registryMatcher.bind(Boolean.class, BooleanAdapter.class);
        registryMatcher.bind(Date.class, DateAdapter.class);
        
        final ReqDetails REQ = XMLMarshaller.loadFromXML(bs,
                ReqDetails.class, registryMatcher);
        
        // translate runs before the first job lookup, and again after jobType is changed.
        REQ.translate();
        ReqDetails req = TransactionManager.callInTransaction(HELPER.getConnectionSource(), 
                new Callable<ReqDetails>() {
            public ReqDetails call() throws Exception {
                JobDetails jobDetails = JobDetails.findForCompanyAndJob(HELPER, 
                        REQ.companyNo, REQ.jobDetails.getJobNo());
                // If no job matches, the lookup is retried once with jobType "R" and translate
                // rerun. A second miss returns null, so nothing is written.
                if (jobDetails == null) {
                    REQ.jobType = "R";
                    REQ.translate();
                    jobDetails = JobDetails.findForCompanyAndJob(HELPER, 
                            REQ.companyNo, REQ.jobDetails.getJobNo());
                    if (jobDetails == null) {
                        return null;
                    }
                }
                REQ.jobDetails = jobDetails;
                // For a requisition reported as received, removeByTempId runs before the status
                // and supplier are resolved and before anything is saved.
                if (REQ.isRecieved() ) {
                    REQ.removeByTempId(HELPER);
                }
                // Status comes from the XML code when it maps to a stored code. Otherwise an order
                // number gives ORDERED, or DELIVERY_CONFIRMED when isComplete() is true, and no
                // order number gives RECEIVED. For example, an unknown code with order number
                // "PO1" and an incomplete requisition resolves to ORDERED.
                ReqStatusCode rsc = ReqStatusCode.find(HELPER, ReqStatus.getValue(REQ.reqStatusCode.code)); 
                if (rsc == null) {
                    if (REQ.orderNumber!= null) {
                        rsc = ReqStatusCode.find(HELPER, REQ.isComplete()? ReqStatus.DELIVERY_CONFIRMED : ReqStatus.ORDERED);
                    } else {
                        rsc = ReqStatusCode.find(HELPER, ReqStatus.RECEIVED);
                    }
                }
                REQ.reqStatusCode = rsc;
                SupplierCode sc = SupplierCode.findbyCompanyAndIds(HELPER, REQ.supplierCode);
                // An unknown supplier falls back to the company's HEAD_OFFICE default supplier.
                if (sc == null) {
                    sc = SupplierCode.findDefault(HELPER,REQ.companyNo, DefaultSupplier.HEAD_OFFICE);
                }
                REQ.supplierCode = sc;
                
                // remove previously stored items that are no longer in the update
                ReqDetails p = REQ.findForCompanyAndReq(HELPER);
                if (p != null) {
                    Collection<ReqItemDetails> prev = p.getReqItemDetailsList();
                    for(ReqItemDetails previous : prev) {
                        // Each previous item is refreshed before its catId is read. Matching
                        // compares trimmed values, so "A1 " in storage matches "A1" in the update.
                        previous.refresh(HELPER);
                        boolean contains = false;
                        for (ReqItemDetails riReq : REQ.getReqItemDetailsList()) {
                            if (previous.catId.trim().equals(riReq.catId.trim())) {
                                contains = true;
                                break;
                            }
                        }
                        if (!contains) {
                            previous.delete(HELPER);
                        }
                    } 
                }
               
                // The header returned here is the one that every item and delivery detail below is
                // linked to.
                ReqDetails reqDetails = REQ.createOrUpdate(HELPER); 
                
                for (ReqItemDetails riReq : REQ.getReqItemDetailsList()) {
                    // The id is cleared so createOrUpdate does not use any id the parsed item
                    // carried. catId is trimmed so the stored value matches how the comparison
                    // above treats it.
                    riReq.id = null;
                    riReq.catId = riReq.catId.trim();
                    riReq.reqDetails = reqDetails;
                    riReq.createOrUpdate(HELPER);
                }
                
                // Runs after all items are saved, with the saved header and the update's delivery
                // list.
                DelDetails.recreateAll(HELPER, reqDetails, REQ.getDelDetailsList());
                
                return reqDetails;
            }
        });
        if (req != null) {
            addReqNotification(req,serviceHelper.getApplicationContext());
            Intent intent = new Intent("Data Update");
            serviceHelper.getApplicationContext().sendBroadcast(intent);
        }
        return req != null; 
    }
    
    /**
     * Opens the requisition screen with the requisition's local id and shows reqId as the content.
     */
    public void addReqNotification(ReqDetails r, Context context) {
        String text = context.getText(R.string.rq_updated).toString();
        Intent intent = new Intent(context, ReqActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.REQ_ID", r.id);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                |Intent.FLAG_ACTIVITY_SINGLE_TOP); 
        Notif notif = new Notif.Builder(context)
            .setChannelName("Requisition Notification")
            .setTitle(text)
            .setContent(r.reqId )
            .setImportance(NotificationManager.IMPORTANCE_HIGH)
            .setNotificationId(WorkforceContants.REQ_NOTIFICATION)
            .setIntent(intent)
            .setSoundUri("android.resource://com.selretro.workforce/raw/req_data")
            .build();
        notif.send(context);
    }

}
