/*
 * Handles a callout-creation failure report. It reads a length-prefixed JSON payload, parses it
 * with Jackson into CalloutCreateFailed, deletes the matching sent CREATE_CALLOUT tracker, then
 * posts a high-importance job notification carrying the reason. Any exception is logged and skips
 * the remaining steps, and onMessage returns false in every case.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.messaging.MessageTracker;
import com.selretro.workforce.entities.xml.CalloutCreateFailed;
import com.selretro.workforce.messaging.Message;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selretro.workforce.WorkforceContants;

import java.sql.SQLException;
import java.util.List;

public class CalloutCreateFailedMessageHandler implements MessageHandler
{
public final static String NAME = "CALLOUT_CREATE_FAILED_MSG";	
private final String TAG = this.getClass().getSimpleName();

@Override
public boolean onMessage(Message message, ServiceHelper service, NotificationManager nm)
{
	DatabaseHelper helper = service.getHelper();
	
	try 
	{
		// The payload is an int byte count followed by that many bytes; a negative count makes the
		// array allocation throw.
		int msgLen = message.readInt();
		byte[] buf = new byte[msgLen];
		message.readBytes(buf);
		
		Log.d(TAG, new String(buf));

		ObjectMapper mapper = new ObjectMapper();
		CalloutCreateFailed ccf = mapper.readValue(buf, CalloutCreateFailed.class);
		
		updateMessageTracker(helper, ccf);
		addNewCalloutCreateFailedNotification(ccf, service.getApplicationContext());
	} 
	catch(Exception e)
	{
		Log.e(TAG, e.getMessage(), e);
	}
	
	return false;
}

public void addNewCalloutCreateFailedNotification(CalloutCreateFailed ccf, Context context)
{
	// The body reads For <houseNo> <postCode>. <reason>, and the notification uses the
	// JOB_NOTIFICATION id.
	String body = "For " + ccf.houseNo + " " + ccf.postCode + ". " + ccf.reason;
	
	 new Notif.Builder(context)
	 	.setChannelName("Job Notification")
	 	.setTitle("Callout Create Failed")
	 	.setContent(body)
	 	.setImportance(NotificationManager.IMPORTANCE_HIGH)
	 	.setSoundUri("android.resource://com.selretro.workforce/raw/newjob")
		.setNotificationId(WorkforceContants.JOB_NOTIFICATION)
	 	.build()
		.send(context);
}

private void updateMessageTracker(DatabaseHelper helper, CalloutCreateFailed ccf)
{
	// The keyword is companyNo followed directly by postCode, so 12 and X1 give 12X1. Only the
	// first SENT tracker found is deleted, and a delete failure is only logged.
	String keyword = ccf.companyNo + ccf.postCode;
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
