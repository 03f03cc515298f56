/*
 * Ignores the message content and calls ProductCodeVersion.enableUpdateRequest with the database
 * helper. It returns that call's result, or false after logging any exception.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;
import android.util.Log;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.req.staticcodes.ProductCodeVersion;
import com.selretro.workforce.messaging.Message;

public class EnableProductUpdateHandler implements MessageHandler
{
public final static String NAME = "EnableProductUpdate";
private final String LOG_TAG = this.getClass().getSimpleName();

@Override
public boolean onMessage(Message message, ServiceHelper service, NotificationManager nm)
{
	boolean result = false;
	try
	{
		DatabaseHelper helper = service.getHelper();
		
		result = ProductCodeVersion.enableUpdateRequest(helper);
	}
	catch (Exception e)
	{
		Log.e(LOG_TAG, e.getMessage(), e);
		result = false;
	}
	
	return result;
}
}
