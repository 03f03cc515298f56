/*
 * Deletes a stored requisition, named by company number and requisition id, in response to a
 * length-prefixed XML delete message. The deletion runs in one transaction, and the Boolean from
 * ReqDetails.deleteForCompanyAndReqId is returned unchanged. No notification or broadcast is sent.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.req.ReqDelete;
import com.selretro.workforce.entities.req.ReqDetails;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.misc.TransactionManager;

import java.util.concurrent.Callable;

/**
 * Delete requisition
 *
 */
public class ReqDeleteHandler implements MessageHandler {
    
    public static final String NAME = "DELETE_REQ";

    @Override
    public boolean onMessage(Message message, ServiceHelper serviceHelper,
            NotificationManager notificationManager) throws Exception {
        final DatabaseHelper HELPER = serviceHelper.getHelper();
        byte[] bs = new byte[message.readInt()];
        message.readBytes(bs);
        final ReqDelete REQ = XMLMarshaller.loadFromXML(bs, ReqDelete.class);
        Boolean res = TransactionManager.callInTransaction(HELPER.getConnectionSource(), 
                new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ReqDetails.deleteForCompanyAndReqId(HELPER, REQ.companyNo, REQ.reqId); 
            }
        });
        
        // Exceptions from reading, parsing or deleting propagate to the caller.
        return res; 
    }

}
