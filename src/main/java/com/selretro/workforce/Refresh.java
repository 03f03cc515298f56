package com.selretro.workforce;

/**
 * A screen whose data can be reloaded, for example when a DataUpdateBroadcastReceiver hears that
 * the database changed.
 */
public interface Refresh {
    /**
     * Reloads what the screen shows from its current data.
     */
    void refresh();
}
