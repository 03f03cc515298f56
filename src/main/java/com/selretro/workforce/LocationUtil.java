/*
 * Turns platform location updates into calls on a Play services listener type. connect registers
 * one platform listener on every enabled provider and reports the newest last known fix first.
 * mUpdates records whether that listener exists, so a second connect only registers again after
 * disconnect.
 */
package com.selretro.workforce;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.LocationListener;

/**
 * Location fixes for a screen from the platform's location service: connect() hands the last
 * known fix and then each new one to the listener until the updates are stopped.
 */
public class LocationUtil {
    private static final String TAG = "LocationUtil";
    /**
     * Minimum time between updates in milliseconds, passed with a minimum distance of zero.
     */
    private static final long INTERVAL = 10000;

    private final LocationManager mLocationManager;
    private final LocationListener mListener;
    private android.location.LocationListener mUpdates;

    public LocationUtil(Context context, LocationListener listener) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mListener = listener;
    }

    public void connect() {
        // Prevents registering twice. stopLocationUpdates leaves this set, so only disconnect lets
        // a later connect register again.
        if (mUpdates != null) {
            return;
        }
        mUpdates = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                mListener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            Location last = null;
            for (String provider : mLocationManager.getProviders(true)) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                // Keeps the fix with the latest timestamp across providers, so a newer network fix
                // wins over an older GPS fix.
                if (l != null && (last == null || l.getTime() > last.getTime())) {
                    last = l;
                }
                // Callbacks run on the main thread whatever thread calls connect.
                mLocationManager.requestLocationUpdates(provider, INTERVAL, 0, mUpdates, Looper.getMainLooper());
            }
            if (last != null) {
                mListener.onLocationChanged(last);
            }
        } catch (SecurityException e) {
            // Without permission the error is logged and no fix is reported; providers registered
            // before the failure stay registered.
            Log.w(TAG, "No location permission", e);
        }
    }

    public void stopLocationUpdates() {
        if (mUpdates != null) {
            mLocationManager.removeUpdates(mUpdates);
        }
    }

    public void disconnect() {
        stopLocationUpdates();
        mUpdates = null;
    }
}
