/*
 * Gives message handlers the application context and the database helper.
 */
package com.selretro.workforce.messaging.handler;

import android.content.Context;

import com.selretro.workforce.entities.DatabaseHelper;

public interface ServiceHelper {
    
    Context getApplicationContext();

    DatabaseHelper getHelper();

}
