package com.selretro.workforce;

import androidx.core.content.FileProvider;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.selretro.workforce.entities.DatabaseHelper;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * The app under test (robolectric.properties): App, with ORMLite's shared database helper closed
 * after each test so the next test opens its own new database, and FileProvider's static cache of
 * folders (each test has storage of its own) emptied.
 */
public class TestApp extends App implements TestLifecycleApplication {
    /**
     * Empty; the interface requires these hooks, and only afterTest has work to do.
     */
    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        // Closes the shared helper and clears it, so the next test's getHelper opens a new
        // database.
        OpenHelperManager.getHelper(this, DatabaseHelper.class).close();
        OpenHelperManager.setHelper(null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }
}
