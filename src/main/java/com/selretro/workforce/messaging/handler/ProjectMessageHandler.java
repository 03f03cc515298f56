/*
 * Turns a project message into local client, site and job records, records a RECEIVED progress
 * row, alerts the user and queues a receipt for the server. The XML payload is stored in one
 * transaction that returns the new progress row. Only after that commit are the notification, the
 * outgoing PROJECT_RECEIPT message and the "Data Update" broadcast produced. Any exception is
 * logged and swallowed. The result is true whenever the transaction returned a row, even if a
 * later step such as queuing the receipt then failed.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selretro.workforce.App;
import com.selretro.workforce.R;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.ClientDetails;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobStage;
import com.selretro.workforce.entities.job.JobStatus;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCode;
import com.selretro.workforce.entities.xml.WorkforceProject;
import com.selretro.workforce.entities.xml.WorkforceProjectReceipt;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.MessageImpl;
import com.selretro.workforce.messaging.MessageStore;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.selretro.workforce.project.ProjectListActivity;
import com.selretro.workforce.project.ProjectUpdateReceievedActivity;
import com.j256.ormlite.misc.TransactionManager;
import com.selretro.workforce.WorkforceContants;

import java.util.Date;
import java.util.concurrent.Callable;

public class ProjectMessageHandler implements MessageHandler {
    
    private final String TAG = getClass().getSimpleName();

    public static final String NAME = "PROJECT_MSG";

    @Override
    public boolean onMessage(Message message,
            ServiceHelper serviceHelper, NotificationManager notificationManager) {
        final DatabaseHelper HELPER = serviceHelper.getHelper();
        // Stays null unless the transaction returns, and the method's result depends only on it.
        JobStatusProgress p = null;
        try {
            byte[] bs = new byte[message.readInt()];
            message.readBytes(bs);
            // Logs the raw XML at debug level, decoded with the platform default charset.
            Log.d(TAG, new String(bs));
            final WorkforceProject PROJECT = XMLMarshaller.loadFromXML(bs,WorkforceProject.class) ;
            p = TransactionManager.callInTransaction(HELPER.getConnectionSource(), 
                    new Callable<JobStatusProgress>() {
                public JobStatusProgress call() throws Exception {
                    ClientDetails clientDetails = PROJECT.getClientDetails();
                    // Stored in dependency order: the client first, then the site that references
                    // it, then the job that references the site.
                    clientDetails = clientDetails.createIfNotThere(HELPER);
                    SiteDetails siteDetails = PROJECT.getSiteDetails();
                    siteDetails.clientDetails = clientDetails;
                    siteDetails = siteDetails.createOrUpdate(HELPER);
                    JobDetails jobDetails = PROJECT.getJobDetails();
                    jobDetails.siteDetails = siteDetails;
                    // The job's five custom fields are overwritten from the stored site's comments
                    // 1 to 4 and its name, replacing whatever the XML held for them.
                    jobDetails.customField1 = jobDetails.siteDetails.comment1;
                    jobDetails.customField2 = jobDetails.siteDetails.comment2;
                    jobDetails.customField3 = jobDetails.siteDetails.comment3;
                    jobDetails.customField4 = jobDetails.siteDetails.comment4;
                    jobDetails.customField5 = jobDetails.siteDetails.name;
                    // One RECEIVED code object is shared by the job and its progress row, so both
                    // record the same status.
                    JobStatusCode received = JobStatusCode.find(HELPER, JobStatus.RECEIVED);
                    jobDetails.jobStatus = received;
                    // The stage is always set to OUTSTANDING, whatever the payload says.
                    jobDetails.jobStage = JobStageCode.find(HELPER, JobStage.OUTSTANDING);
                    
                    jobDetails = jobDetails.createOrUpdate(HELPER);
                    
                    // Each received message adds one progress row, dated by the device clock.
                    JobStatusProgress p = new JobStatusProgress();
                    p.jobDetails = jobDetails;
                    
                    p.jobStatus = received;
                    p.progressDate = new Date();
                    p.create(HELPER);
                    return p;
                }
            });

            // p is non-null here because callInTransaction returned normally.
            addNewProjectNotification(p.jobDetails,serviceHelper.getApplicationContext());

            //send confirmation
            App application = (App)serviceHelper.getApplicationContext();
            // The receipt is a new outgoing message that takes the application's next message id
            // and user as sender, addressed to the server's project service.
            MessageImpl m = new MessageImpl();
            m.setMessageID(application.getNextMessageId());
            m.setSender(application.mUser);
            m.setSenderDomain("jobsclient");
            m.setRecipient(ToUser.SERVER);
            m.setDestination(ToDestination.PROJECT_SERVICE);
            m.setType("PROJECT_RECEIPT");
            WorkforceProjectReceipt projectReceipt = new WorkforceProjectReceipt();
            projectReceipt.companyNo = p.jobDetails.getCompanyNo();
            projectReceipt.jobNo = p.jobDetails.getJobNo();
            projectReceipt.userCode = p.jobDetails.engCode;
            // Receipt time is epoch milliseconds from the device clock.
            projectReceipt.received = System.currentTimeMillis();
            byte[] bytedata = XMLMarshaller.toXML(projectReceipt);
            // Uses the same layout as incoming payloads: byte count first, then the XML bytes.
            m.writeInt(bytedata.length);
            m.writeBytes(bytedata);
            // The receipt is handed to MessageStore with the application's outgoing queue instead
            // of being sent from here.
            MessageStore.addMessage(HELPER, application.getOutmq(), m, serviceHelper.getApplicationContext());      
            Intent intent = new Intent("Data Update");
            serviceHelper.getApplicationContext().sendBroadcast(intent);
        }  catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return p != null;
    }

    /**
     * A job counts as a resend when its trimmed resendReason is non-empty. For example, a blank
     * reason gives a new-project alert that opens the project list. A reason of "Site changed"
     * gives an update alert that opens the update screen, with the job's id passed as an extra.
     */
    public void addNewProjectNotification(JobDetails j, Context c) {
        boolean resend = ! j.resendReason.trim().equals("");
        String text = c.getText(resend?R.string.pr_project_update_received :R.string.pr_new_project_received ).toString();
        Class<?> o = resend? ProjectUpdateReceievedActivity.class : ProjectListActivity.class;
        Intent intent = new Intent(c, o);
        if (resend) {
            intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", j.id);
        }
        // With CLEAR_TOP plus SINGLE_TOP, an existing instance of the target activity is brought
        // forward and reused instead of another copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                |Intent.FLAG_ACTIVITY_SINGLE_TOP); 

        // All project alerts use the single PROJECT_NOTIFICATION id constant and show the job
        // number as content.
        Notif notif = new Notif.Builder(c)
            .setChannelName("Project Notification")
            .setTitle(text)
            .setContent(j.getJobNo())
            .setImportance(NotificationManager.IMPORTANCE_HIGH)
            .setNotificationId(WorkforceContants.PROJECT_NOTIFICATION)
            .setIntent(intent)
            .setSoundUri("android.resource://com.selretro.workforce/raw/newjob")
            .build();
        notif.send(c);
    }

}
