package com.selretro.workforce;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationListener;
import com.selretro.workforce.messaging.MessageConnectionImpl;
import com.selretro.workforce.messaging.scheduling.Scheduler;

import java.util.Properties;

/**
 * The application: the signed-in user and the settings loaded from the stored licence
 * (LicenseDetail.setConfiguration), message ids, and the location tracker whose fixes are
 * broadcast as "location_update".
 */
public class App extends Application {
    public String mUser;
    public String mPasswd;
    public String mToken;
    /**
     * The start time of this run is part of every message id, so ids from different runs differ.
     */
    public long mCreationTime;

    private Properties mProperties = new Properties();
    private int mMessageCount;
    private LocationUtil mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        mCreationTime = System.currentTimeMillis();
    }

    public void setProperties(Properties properties) {
        mProperties = properties;
    }

    /** The setting's value, or "" when it is not set. */
    public String getProperty(String key) {
        // Never null: a missing setting reads as "", so each flag below is false unless its
        // setting is set.
        return mProperties.getProperty(key, "");
    }

    /** Jobs and plant are Vixen's (setting workforce.vixen) rather than CPA's. */
    public boolean isVixen() {
        // Only "true", in any case, counts; any other value or no setting gives false.
        return getProperty("workforce.vixen").equalsIgnoreCase("true");
    }

    /** A chosen progress code is confirmed before it is used (setting workforce.validate.selection). */
    public boolean validateSelection() {
        return getProperty("workforce.validate.selection").equalsIgnoreCase("true");
    }

    /** The intent action of the job screen. */
    public String getJobActivity() {
        return isVixen() ? "com.selretro.workforce.VIXEN_JOB" : "com.selretro.workforce.CPA_JOB";
    }

    /** The intent action of the plant screen. */
    public String getPlantActivity() {
        return isVixen() ? "com.selretro.workforce.VIXEN_PLANT" : "com.selretro.workforce.ASSET";
    }

    /** The outgoing queue of the signed-in user. */
    public String getOutmq() {
        // Needs mUser set (see AppsActivity.loadUser); otherwise the name starts with "null".
        return mUser + "_jobsclient_out";
    }

    /** A message id unique to this user and run of the app. */
    public synchronized String getNextMessageId() {
        // Synchronized so two threads never take the same count; e.g. user "u1" started at
        // 1700000000000 gives "u1-jobsclient-1700000000000-1", then "-2".
        return String.format("%s-%s-%d-%d", mUser, "jobsclient", mCreationTime, ++mMessageCount);
    }

    /**
     * Starts the services that exchange messages with the gateway for the signed-in user: the
     * periodic background job, the tidy job and the connection service that polls every poll_time.
     */
    public void startMessaging() {
        Scheduler.startMessagingBackground(this);
        Scheduler.startTidyServiceOnce(this);
        startService(new Intent(this, MessageConnectionImpl.class));
    }

    public void startLocationTracker() {
        // One tracker at a time; a second call keeps the running one.
        if (mTracker != null) {
            return;
        }
        mTracker = new LocationUtil(this, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Intent intent = new Intent("location_update");
                // Limited to this package, so only the app's own receivers get the fixes.
                intent.setPackage(getPackageName());
                intent.putExtra(LocationManager.KEY_LOCATION_CHANGED, location);
                sendBroadcast(intent);
            }
        });
        mTracker.connect();
    }

    public void stopLocationTracker() {
        if (mTracker != null) {
            mTracker.disconnect();
            // Cleared so a later startLocationTracker makes a new tracker.
            mTracker = null;
        }
    }
}
