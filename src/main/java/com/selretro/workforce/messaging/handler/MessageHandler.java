package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;

import com.selretro.workforce.messaging.Message;

/**
 * Handles one type of message from the gateway; each handler names its type in its NAME.
 * Returns whether the message was applied.
 */
public interface MessageHandler {

    /**
     * An exception is logged by MessageProcessor like a false return.
     */
    boolean onMessage(Message message, ServiceHelper helper, NotificationManager notificationManager) throws Exception;
}
