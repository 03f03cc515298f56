/*
 * Declares what a screen lends to message-building code: database access, message creation for a
 * recipient and destination, sending one or many messages, broadcasting intents and reading the
 * app's version code.
 */
package com.selretro.workforce;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.MessagingException;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;

import java.util.List;

/**
 * What a screen offers to the helpers that build and queue messages for it.
 */
public interface AcivityHelper {
    DatabaseHelper getHelper();

    Message createMessage(ToUser recipient, ToDestination destination);

    void sendMessage(Message msg) throws MessagingException;

    void sendMessages(List<Message> msgList) throws MessagingException;

    void sendBroadcast(Intent intent);

    Integer getVersionCode() throws PackageManager.NameNotFoundException;
}
