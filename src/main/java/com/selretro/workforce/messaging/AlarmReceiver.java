package com.selretro.workforce.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm MessageConnectionImpl sets for its next poll and starts the connection
 * service again.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // If the service is already running, Android delivers another start to it rather than
        // creating a second instance.
        context.startService(new Intent(context, MessageConnectionImpl.class));
    }
}
