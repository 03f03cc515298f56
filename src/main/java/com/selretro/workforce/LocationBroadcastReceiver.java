package com.selretro.workforce;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

/**
 * Hands the fixes of the app's location tracker ("location_update" broadcasts, see
 * App.startLocationTracker) to a screen.
 */
public class LocationBroadcastReceiver extends BroadcastReceiver {
    private final LocationUpdate mUpdate;

    public LocationBroadcastReceiver(LocationUpdate update) {
        mUpdate = update;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null when the intent carries no location extra; it is passed on as is.
        mUpdate.onLocation((Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED));
    }
}
