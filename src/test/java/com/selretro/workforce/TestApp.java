package com.selretro.workforce;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.selretro.workforce.entities.DatabaseHelper;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app under test (robolectric.properties): App, with ORMLite's shared database helper closed
 * after each test so the next test opens its own new database.
 */
public class TestApp extends App implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        OpenHelperManager.getHelper(this, DatabaseHelper.class).close();
        OpenHelperManager.setHelper(null);
    }
}
