/*
 * Stores a site history list from a length-prefixed XML message and alerts the user about the
 * affected site. SiteHistory.createHistory does the storing inside one transaction and returns the
 * site it applied to. A null site gives false with no alert or broadcast. Exceptions propagate to
 * the caller.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selretro.workforce.R;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.site.SiteHistory;
import com.selretro.workforce.entities.site.SiteHistoryUpdateList;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.site.SiteHistoryListActivity;
import com.j256.ormlite.misc.TransactionManager;
import com.selretro.workforce.WorkforceContants;

import java.util.concurrent.Callable;

public class SiteHistoryUpdateHandler implements MessageHandler {

    public static final String NAME = "SITE_HISTORY_MSG";

    @Override
    public boolean onMessage(Message message,
            ServiceHelper serviceHelper, NotificationManager notificationManager) throws Exception {
        final DatabaseHelper HELPER = serviceHelper.getHelper();
        byte[] bs = new byte[message.readInt()];
        message.readBytes(bs);
        final SiteHistoryUpdateList HISTORY = XMLMarshaller.loadFromXML(bs,SiteHistoryUpdateList.class) ;
        // Logs the parsed list re-serialised to XML, not the raw bytes, with NAME as the log tag.
        Log.d(NAME, new String(XMLMarshaller.toXML(HISTORY)));
        SiteDetails site = TransactionManager.callInTransaction(HELPER.getConnectionSource(), 
                new Callable<SiteDetails>() {
            public SiteDetails call() throws Exception {
                return SiteHistory.createHistory(HELPER, HISTORY);
            }
        });
        if (site != null) {
            addHistoryNotification(site,serviceHelper.getApplicationContext());
            Intent intent = new Intent("Data Update");
            serviceHelper.getApplicationContext().sendBroadcast(intent);
        }
        return site != null; 
    }
    
    /**
     * Opens the site history list with the site's local id. The content names the account, so
     * account "A100" shows "For site A100". Unlike the other handlers' alerts, no sound is set.
     */
    public void addHistoryNotification(SiteDetails site, Context context) {
        String text = context.getText(R.string.site_history_update).toString();
        Intent intent = new Intent(context, SiteHistoryListActivity.class);
        intent.putExtra("com.selretro.workforce.intent.extra.SITE_DETAILS_ID", site.id);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP); 
        Notif notif = new Notif.Builder(context)
            .setChannelName("History Notification")
            .setTitle(text)
            .setContent(String.format("For site %s", site.accountNo))
            .setImportance(NotificationManager.IMPORTANCE_HIGH)
            .setNotificationId(WorkforceContants.HISTORY_NOTIFICATION)
            .setIntent(intent)
            .build();
        notif.send(context);
    }

}
