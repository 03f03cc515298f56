/*
 * Stores a text message attached to an existing requisition and alerts the user. The XML message
 * names its requisition by company and id. Inside one transaction the requisition is looked up,
 * linked to the message, and the message created. A message for an unknown requisition writes
 * nothing and returns false with no alert. Exceptions propagate to the caller.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selretro.workforce.R;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.req.ReqMessage;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.req.ReqMessagesActivity;
import com.j256.ormlite.misc.TransactionManager;
import com.selretro.workforce.WorkforceContants;

import java.util.concurrent.Callable;

public class ReqMessageHandler implements MessageHandler {

    public static final String NAME = "REQ_MESSAGE";


    @Override
    public boolean onMessage(Message message, 
            ServiceHelper serviceHelper, NotificationManager notificationManager) throws Exception {
        final DatabaseHelper HELPER = serviceHelper.getHelper();
        byte[] bs = new byte[message.readInt()];
        message.readBytes(bs);
        final ReqMessage REQ = XMLMarshaller.loadFromXML(bs,
                ReqMessage.class);
        ReqMessage m = TransactionManager.callInTransaction(
                HELPER.getConnectionSource(), new Callable<ReqMessage>() {
                    public ReqMessage call() throws Exception {
                        ReqDetails req = ReqDetails.findForCompanyAndReqId(HELPER, REQ.companyNo, REQ.reqId); 
                        if (req != null) {
                            // The parsed message is linked to the stored requisition before
                            // create, so the saved row references it.
                            REQ.reqDetails = req;
                            String reqId = req.reqId;
                            ReqMessage m = REQ.create(HELPER);
                            // reqId is copied from the stored requisition onto the instance
                            // returned by create.
                            m.reqId = reqId;
                            return m;
                        }
                        return null;
                    }
                });
        // The alert and broadcast happen only when a message was actually stored.
        if (m != null) {
            addReqNotification(m,serviceHelper.getApplicationContext(),notificationManager);
            Intent intent = new Intent("Data Update");
            serviceHelper.getApplicationContext().sendBroadcast(intent);
        }
        return m != null;
    }
    
    /**
     * Opens the requisition's message screen with the requisition's local id and uses the message
     * text as the body. It shares the REQ_NOTIFICATION id and channel name with the requisition
     * update handler.
     */
    public void addReqNotification(ReqMessage m, Context context, NotificationManager notificationManager) {
        String text = context.getText(R.string.rq_updated).toString();
        Intent intent = new Intent(context, ReqMessagesActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.REQ_ID", m.reqDetails.id);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                |Intent.FLAG_ACTIVITY_SINGLE_TOP);  
        Notif notif = new Notif.Builder(context)
            .setChannelName("Requisition Notification")
            .setTitle(text)
            .setContent(m.message)
            .setImportance(NotificationManager.IMPORTANCE_HIGH)
            .setNotificationId(WorkforceContants.REQ_NOTIFICATION)
            .setIntent(intent)
            .setSoundUri("android.resource://com.selretro.workforce/raw/req_data")
            .build();
        notif.send(context);
    }

}
