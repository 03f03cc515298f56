/*
 * Handles the reallocation request message type by returning true without reading the message or
 * touching the database.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.messaging.Message;

public class ReallocationMessageHandler implements MessageHandler {
    
    @SuppressWarnings("unused")
    public static final String NAME = "CREATE_REQ_FOR_REALLOCATION";

    @Override
    public boolean onMessage(Message message, 
            ServiceHelper serviceHelper, NotificationManager notificationManager) throws Exception {
        return true;
    }

}
