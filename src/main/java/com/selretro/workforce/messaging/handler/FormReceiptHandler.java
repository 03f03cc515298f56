/*
 * Records when a sent form was received: it sets the received date on the matching SentForm, saves
 * it and broadcasts Data Update. Returns true only when a form was found and updated.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;
import android.content.Intent;
import android.util.Log;

import com.selretro.workforce.entities.job.SentForm;
import com.selretro.workforce.messaging.Message;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FormReceiptHandler implements MessageHandler 
{
    public final static String NAME = "FORMLET_RECEIPT";
    private final String LOG_TAG = this.getClass().getSimpleName();
    private SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    @Override
    public boolean onMessage(Message message, ServiceHelper service, NotificationManager nm)
    {
        boolean result = false;
        try {
            // Flag 1 means an int form id and a UTF date string follow; any other value reads
            // nothing more and returns false.
            int hasDate = message.readInt();
            Date receivedDate = null;
            if (hasDate == 1) {
                int targetId = message.readInt();
                String date = message.readUTF();

                // Parsed with the pattern dd/MM/yyyy HH:mm in the device default time zone; a
                // mismatch throws ParseException, which is logged and gives false.
                receivedDate = df.parse(date);                
                SentForm sf = SentForm.findForId(service.getHelper(), targetId);

                // An unknown id leaves result false and sends no broadcast.
                if (sf != null) {                	
                	sf.receivedDate = receivedDate;
                	sf.update(service.getHelper());            	            		
                	result = true;
            		
                	Intent intent = new Intent("Data Update");                	
                	service.getApplicationContext().sendBroadcast(intent);
                	
                	result = true;
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        return result;
    }
}
