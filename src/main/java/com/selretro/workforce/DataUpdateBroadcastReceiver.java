package com.selretro.workforce;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by a screen for the "Data Update" broadcast that message handlers send after they
 * store new data: the screen reloads.
 */
public class DataUpdateBroadcastReceiver extends BroadcastReceiver {
    private final Refresh mRefresh;

    public DataUpdateBroadcastReceiver(Refresh refresh) {
        mRefresh = refresh;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is not read: any broadcast this receiver is registered for triggers a reload.
        mRefresh.refresh();
    }
}
