/*
 * Keeps one ORMLite database helper for the lifetime of a JobService. onCreate obtains it through
 * getHelperInternal, onDestroy hands it to releaseHelper, and getHelper and getConnectionSource
 * work only in between. The created and destroyed flags let a null helper be reported as either
 * too early or too late.
 */
package com.selretro.workforce.messaging.scheduling;

import android.app.job.JobService;
import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

/**
 * A JobService holding the database helper from onCreate to onDestroy, as ormlite-android's
 * OrmLiteBaseService does for a Service.
 */
public abstract class OrmLiteBaseJobService<H extends OrmLiteSqliteOpenHelper> extends JobService {

    private volatile H helper;
    private volatile boolean created = false;
    private volatile boolean destroyed = false;

    public H getHelper() {
        if (helper == null) {
            if (!created) {
                throw new IllegalStateException("A call has not been made to onCreate() yet so the helper is null");
            } else if (destroyed) {
                throw new IllegalStateException("A call to onDestroy has already been made and the helper cannot be used after that point");
            } else {
                throw new IllegalStateException("Helper is null for some unknown reason");
            }
        }
        return helper;
    }

    public ConnectionSource getConnectionSource() {
        return getHelper().getConnectionSource();
    }

    @Override
    public void onCreate() {
        // created is set only when this call is the one that obtained the helper.
        if (helper == null) {
            helper = getHelperInternal(this);
            created = true;
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroyed is set after the release, so any later getHelper call reports use after
        // onDestroy.
        releaseHelper(helper);
        destroyed = true;
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    protected H getHelperInternal(Context context) {
        // The cast is unchecked, so a helper of another class fails only where it is used as H.
        return (H) OpenHelperManager.getHelper(context);
    }

    protected void releaseHelper(H helper) {
        OpenHelperManager.releaseHelper();
        this.helper = null;
    }
}
