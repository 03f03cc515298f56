/*
 * Marks an existing local job as recalled when a recall message arrives, then alerts the user.
 * RecallJobParser reads the job number and company from the message. A transaction then looks the
 * job up, and only if it exists locally sets its stage to RECALLED and saves it. The notification
 * and "Data Update" broadcast follow only for a found job. Exceptions are logged and give false.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selretro.workforce.R;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobStage;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;
import com.selretro.workforce.job.JobListActivity;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.misc.TransactionManager;
import com.selretro.workforce.WorkforceContants;

import java.util.concurrent.Callable;

public class RecallJobMessageHandler implements MessageHandler {
    
    public static final String NAME = "RECALLEDJOB_MSG";

    private final String LOG_TAG = getClass().getSimpleName();


    @Override
    public boolean onMessage(Message message,
            ServiceHelper serviceHelper, NotificationManager notificationManager) {
        final DatabaseHelper HELPER = serviceHelper.getHelper();
        // Final so the anonymous Callable can read the parsed job.
        final RecallJobParser PARSER; 
        JobDetails recalledJob = null;
        try {
            PARSER = new RecallJobParser();
            PARSER.parseMessage(message);
            recalledJob = TransactionManager.callInTransaction(HELPER.getConnectionSource(), 
                    new Callable<JobDetails>() {
                public JobDetails call() throws Exception {
                    JobDetails jobDetails = PARSER.jobDetails;
                    jobDetails.findForJobNo(HELPER);
                    // The id after findForJobNo decides whether the job is known on this device;
                    // when it is null, the callable returns null and nothing is written.
                    if (jobDetails.id == null) return null;
                    jobDetails.jobStage = JobStageCode.find(HELPER, JobStage.RECALLED);
                    return jobDetails.createOrUpdate(HELPER, true);
                }
            });
            if (recalledJob != null) {
                addNewJobNotification(recalledJob,serviceHelper.getApplicationContext());
                Intent intent = new Intent("Data Update");
                serviceHelper.getApplicationContext().sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        // False both for a job unknown locally and for any caught exception.
        return recalledJob != null;
    }
    
    /**
     * The intent carries the id of the job's stage, which the transaction set to RECALLED. The
     * content text embeds the job number, so job "J123" shows "Job J123 has been recalled. Please
     * confirm."
     */
    public void addNewJobNotification(JobDetails recalledJob, Context context) {
        String text = context.getText(R.string.recalled_job_received).toString();
        String jobNo = String.format("Job %s has been recalled. Please confirm.", recalledJob.getJobNo());
        Intent intent = new Intent(context, JobListActivity.class);
        intent.putExtra("jobStageCodeId", recalledJob.jobStage.id);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notif notif = new Notif.Builder(context)
            .setChannelName("Job Notification")
            .setTitle(text)
            .setContent(jobNo)
            .setImportance(NotificationManager.IMPORTANCE_HIGH)
            .setNotificationId(WorkforceContants.JOB_NOTIFICATION)
            .setIntent(intent)
            .setSoundUri("android.resource://com.selretro.workforce/raw/newjob")
            .build();
        notif.send(context);
    }

}
