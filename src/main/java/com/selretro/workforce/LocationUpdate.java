package com.selretro.workforce;

import android.location.Location;

/**
 * Receives the fixes that the app's location tracker broadcasts (see LocationBroadcastReceiver).
 */
public interface LocationUpdate {
    /**
     * location may be null when the broadcast carries no fix.
     */
    void onLocation(Location location);
}
