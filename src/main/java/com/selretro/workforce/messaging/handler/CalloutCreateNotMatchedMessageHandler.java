/*
 * Handles a report that a callout found no matching site. The raw payload is saved with its
 * receipt time before it is parsed, so the row is kept even if the JSON then fails to parse. After
 * that, the matching sent CREATE_CALLOUT tracker is deleted and a notification is posted that
 * carries the saved row's id in its intent. Exceptions are logged and stop the remaining steps,
 * and onMessage always returns false.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JsonScript;
import com.selretro.workforce.entities.messaging.MessageTracker;
import com.selretro.workforce.entities.xml.CalloutCreate;
import com.selretro.workforce.job.CreateJobActivity;
import com.selretro.workforce.messaging.Message;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selretro.workforce.WorkforceContants;

import java.sql.Date;
import java.sql.SQLException;
import java.util.List;

/**
 * Handles a message reporting that a callout could not be created because no matching site was found.
 * <p>
 * The script is stored in the database and a notification is posted which opens the create job
 * screen so the user can try again.
 */
public class CalloutCreateNotMatchedMessageHandler implements MessageHandler
{
public final static String NAME = "CALLOUT_CREATE_NOT_MATCHED_MSG";	
private final String TAG = this.getClass().getSimpleName();

@Override
public boolean onMessage(Message message, ServiceHelper service, NotificationManager nm)
{
	DatabaseHelper helper = service.getHelper();
	
	try 
	{
		// The payload is an int byte count followed by that many bytes.
		int msgLen = message.readInt();
		byte[] buf = new byte[msgLen];
		message.readBytes(buf);
		
		// store the json script in the db for later use
		JsonScript js = new JsonScript();
		js.jsonScript = new String(buf);
		js.receivedDate = new Date(System.currentTimeMillis());
		
		js.create(helper);
		
		// Read only after create(helper), and passed in the intent extra to CreateJobActivity.
		int jsonScriptId = js.id;
		
		Log.d(TAG, new String(buf));

		ObjectMapper mapper = new ObjectMapper();
		// Parsed from the same bytes that were stored; a parse failure leaves the JsonScript row
		// in place with no tracker change and no notification.
		CalloutCreate cc = mapper.readValue(buf, CalloutCreate.class);
		
		updateMessageTracker(helper, cc);
		addNewCalloutCreateFailedNotification(cc, service.getApplicationContext(), nm, jsonScriptId);
	} 
	catch(Exception e)
	{
		Log.e(TAG, e.getMessage(), e);
	}
	
	return false;
}

public void addNewCalloutCreateFailedNotification(CalloutCreate cc, Context context, NotificationManager nm, int jsonScriptId)
{
	Intent intent = new Intent(context, CreateJobActivity.class);
	intent.putExtra("com.selretro.workforce.intent.extra.EXTRA_CALLOUT_CREATE_NOTIFICATION_ID", jsonScriptId); 
	// CLEAR_TOP with SINGLE_TOP reuses an existing CreateJobActivity in the task, closing
	// activities above it and delivering this intent through onNewIntent instead of starting
	// another instance.
	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
	String body = "For " + cc.houseNo + ", " + cc.postCode + " (tap to try again)";
	 new Notif.Builder(context)
	 	.setChannelName("Job Notification")
	 	.setTitle("No Matching Site Found")
	 	.setContent(body)
	 	.setImportance(NotificationManager.IMPORTANCE_HIGH)
	 	.setNotificationId(WorkforceContants.JOB_NOTIFICATION)
	 	.setSoundUri("android.resource://com.selretro.workforce/raw/newjob")
	 	.setIntent(intent)
	 	.build()
		.send(context);
}

private void updateMessageTracker(DatabaseHelper helper, CalloutCreate cc)
{
	// Keyword is companyNo followed directly by postCode; only the first SENT match is deleted,
	// and a delete failure is only logged.
	String keyword = cc.companyNo + cc.postCode;
	String msgType = "CREATE_CALLOUT";
	List<MessageTracker> trackers = MessageTracker.findForMsgTypeKeywordAndStatus(helper, msgType, keyword, MessageTracker.STATUS_SENT);	
	
	if (trackers.size() > 0)
	{
		MessageTracker tracker = trackers.get(0);
		try 
		{
			tracker.delete(helper);
		} 
		catch (SQLException e) 
		{
			Log.e(TAG, "ERROR: Failed to delete message tracker: " + msgType + " - " + keyword);
		}
	}
}
}
