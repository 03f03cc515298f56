/*
 * Turns an incoming new-job message into stored records and acknowledges it. onMessage has
 * OLDNewJobParser read the message into client, site and job objects plus optional SOR and plant
 * data. It saves them in one database transaction, parent before child, and records a RECEIVED
 * progress entry. jobReceived then raises a notification, queues that progress as a status message
 * for the server on the outbound queue and broadcasts a data-changed intent. Each call builds its
 * own parser, so the handler keeps no parsed state between messages.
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
import com.selretro.workforce.entities.job.JobSchedOfRate;
import com.selretro.workforce.entities.job.JobStage;
import com.selretro.workforce.entities.job.JobStatus;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.job.WorkSchedule;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCode;
import com.selretro.workforce.entities.job.staticcodes.SchedOfRate;
import com.selretro.workforce.entities.job.staticcodes.ShortCode;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.plant.PlantItemList;
import com.selretro.workforce.job.JobListActivity;
import com.selretro.workforce.job.JobUpdateReceivedActivity;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.MessageImpl;
import com.selretro.workforce.messaging.MessageStore;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;
import com.j256.ormlite.misc.TransactionManager;
import com.selretro.workforce.WorkforceContants;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Handles one message per onMessage call; the App it casts the context to supplies the vixen flag,
 * the current user, message ids and the outbound queue.
 */
public class OLDJobMessageHandler implements MessageHandler {
    public static final String NAME = "NEWJOB_MSG";

    private final String LOG_TAG = getClass().getSimpleName();

    @Override
    public boolean onMessage(Message message, final ServiceHelper helper, NotificationManager manager) {
        final DatabaseHelper HELPER = helper.getHelper();
        JobStatusProgress jsp = null;
        try {
            App app = (App) helper.getApplicationContext();
            // The vixen flag decides whether the parser also reads the plant-item XML block and
            // the priority description that follow the 44 fields.
            final OLDNewJobParser PARSER = new OLDNewJobParser();
            PARSER.parseMessage(message, app.isVixen());

            // Everything inside runs in one ORMLite transaction, so an exception in any save rolls
            // back the client, site, job, SOR, schedule and plant changes together and leaves jsp
            // null.
            jsp = TransactionManager.callInTransaction(HELPER.getConnectionSource(),
                    new Callable<JobStatusProgress>() {
                        @Override
                        public JobStatusProgress call() throws Exception {
                            // Client comes first because the site needs the stored client and the
                            // job needs the stored site; each returned object replaces the
                            // parser's copy before the next link is made.
                            PARSER.clientDetails = PARSER.clientDetails.createIfNotThere(HELPER);

                            PARSER.siteDetails.clientDetails = PARSER.clientDetails;
                            PARSER.siteDetails = PARSER.siteDetails.createOrUpdate(HELPER);

                            PARSER.jobDetails.siteDetails = PARSER.siteDetails;
                            // The custom fields are copied again from the site object returned by
                            // createOrUpdate, so they hold what that returned site carries, not
                            // only what the parser copied in.
                            PARSER.jobDetails.customField1 = PARSER.jobDetails.siteDetails.comment1;
                            PARSER.jobDetails.customField2 = PARSER.jobDetails.siteDetails.comment2;
                            PARSER.jobDetails.customField3 = PARSER.jobDetails.siteDetails.comment3;
                            PARSER.jobDetails.customField4 = PARSER.jobDetails.siteDetails.comment4;
                            PARSER.jobDetails.customField5 = PARSER.jobDetails.siteDetails.name;
                            // The chained assignment keeps the RECEIVED code in a local so the
                            // progress row at the end uses the same object; every job from this
                            // message starts as RECEIVED and OUTSTANDING, resends included.
                            JobStatusCode jobStatus =
                                    PARSER.jobDetails.jobStatus =
                                            JobStatusCode.find(HELPER, JobStatus.RECEIVED);
                            PARSER.jobDetails.jobStage =
                                    JobStageCode.find(HELPER, JobStage.OUTSTANDING);

                            final OLDJobSorTransport SOR_TRANSPORT = PARSER.mSORTransport;
                            // A short code is looked up only when the SOR XML was present and
                            // named one.
                            if (SOR_TRANSPORT != null && SOR_TRANSPORT.shortCode != null) {
                                PARSER.jobDetails.shortCode =
                                        ShortCode.find(HELPER, SOR_TRANSPORT.shortCode);
                            }
                            // From here jobDetails is the object returned by the save, and its id
                            // keys the SOR and schedule rows.
                            JobDetails jobDetails = PARSER.jobDetails.createOrUpdate(HELPER);
                            // Existing SOR rows are replaced only when there is a transport and
                            // the job has a short code; otherwise they are left as they were.
                            // getJobSorList never returns null, so a transport with no lines just
                            // clears the job's rows.
                            if (SOR_TRANSPORT != null && jobDetails.shortCode != null) {
                                JobSchedOfRate.deleteForJobId(HELPER, jobDetails.id);
                                for (OLDJobSchedOfRate jobSchedOfRate : SOR_TRANSPORT.getJobSorList()) {
                                    // Each rate entry is saved under the job's short code, and the
                                    // entry returned supplies the code and descriptions for the
                                    // job's line.
                                    SchedOfRate sorEntry = jobSchedOfRate.schedOfRate
                                            .createOrUpdate(HELPER, jobDetails.shortCode);
                                    JobSchedOfRate js = new JobSchedOfRate();
                                    js.jobDetails = jobDetails;
                                    js.qtyOrdered = jobSchedOfRate.qtyOrdered;
                                    js.qtyRequired = jobSchedOfRate.qtyRequired;
                                    js.code = sorEntry.code;
                                    // Missing descriptions are stored as empty strings, not null.
                                    js.setDesc1(sorEntry.desc1 != null ? sorEntry.desc1 : "");
                                    js.setDesc2(sorEntry.desc2 != null ? sorEntry.desc2 : "");
                                    js.setDesc3(sorEntry.desc3 != null ? sorEntry.desc3 : "");
                                    js.setDesc4(sorEntry.desc4 != null ? sorEntry.desc4 : "");
                                    js.setDesc5(sorEntry.desc5 != null ? sorEntry.desc5 : "");
                                    js.createIfNotExists(HELPER);
                                }
                            }
                            // Deleting first makes a resent job replace its schedules instead of
                            // adding to them; each of the four schedule strings is then handed to
                            // createForOld.
                            WorkSchedule.deleteForJobId(HELPER, jobDetails.id);
                            WorkSchedule.createForOld(HELPER,
                                    jobDetails.workSchedule1, jobDetails);
                            WorkSchedule.createForOld(HELPER,
                                    jobDetails.workSchedule2, jobDetails);
                            WorkSchedule.createForOld(HELPER,
                                    jobDetails.workSchedule3, jobDetails);
                            WorkSchedule.createForOld(HELPER,
                                    jobDetails.workSchedule4, jobDetails);
                            PlantItemList itemList = PARSER.mPlantItemList;
                            // Plant items come only from vixen messages and stay null if that
                            // block was absent or failed to parse.
                            if (itemList != null) {
                                PlantItem.loadPlantAndWorkItems(HELPER, itemList, jobDetails);
                            }

                            // The progress row, stamped with the current time, is the
                            // transaction's result and what jobReceived turns into the reply.
                            JobStatusProgress jobStatusProgress = new JobStatusProgress();
                            jobStatusProgress.jobDetails = jobDetails;
                            jobStatusProgress.jobStatus = jobStatus;
                            jobStatusProgress.progressDate = new Date();
                            jobStatusProgress.create(HELPER);
                            return jobStatusProgress;
                        }
                    });

            JobStageCode.find(HELPER, JobStage.OUTSTANDING);

            // jsp is set as soon as the transaction commits, so if jobReceived then throws, the
            // error is logged and the method still returns true.
            jobReceived(jsp, helper);
        } catch (Exception e) {
            // Parse, database and reply failures all end here; they are logged, and a false return
            // is the only signal that nothing was stored.
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return jsp != null;
    }

    /**
     * After a job is stored: notifies the user, queues the RECEIVED status message back to the
     * server and tells the screens that data changed.
     */
    public void jobReceived(JobStatusProgress jsp, ServiceHelper helper) throws Exception {
        App app = (App) helper.getApplicationContext();
        addNewJobNotification(jsp, helper.getApplicationContext());

        MessageImpl jspMessage = new MessageImpl();
        // Each reply takes the next id from the app and goes from the current user to the jobs
        // service on the server.
        jspMessage.setMessageID(app.getNextMessageId());
        jspMessage.setSender(app.mUser);
        jspMessage.setSenderDomain("jobsclient");
        jspMessage.setRecipient(ToUser.SERVER);
        jspMessage.setDestination(ToDestination.JOBS_SERVICE);

        // populateMessage fills the body from the progress row, so jsp must already hold the saved
        // job and its status.
        jsp.populateMessage(jspMessage);
        // The message is added to the app's outbound queue; this method does not send it itself.
        MessageStore.addMessage(helper.getHelper(), app.getOutmq(), jspMessage, helper.getApplicationContext());

        // The action string "Data Update" carries no extras; receivers only learn that stored data
        // changed.
        Intent i = new Intent("Data Update");
        helper.getApplicationContext().sendBroadcast(i);
    }

    /**
     * Builds a high-importance notification for either a new job or, when resendReason is not
     * blank, an update to one, and chooses which screen it opens.
     */
    public void addNewJobNotification(JobStatusProgress jobStatusProgress, Context context) {
        JobDetails job = jobStatusProgress.jobDetails;

        JobStageCode jobStageCode = job.jobStage;

        // A resendReason that is blank after trimming means a new job; any other text marks an
        // update and becomes the notification text in place of the description.
        boolean update = !job.resendReason.trim().equals("");

        //Put up a notification
        String title = context.getText(update ? R.string.job_update_received
                : R.string.new_job_received).toString();
        String text = update ? job.resendReason : job.description;

        // Updates open the update screen with this job's id; new jobs open the job list with the
        // job's stage code id, which onMessage has set to OUTSTANDING.
        Intent i = new Intent(context, update
                ? JobUpdateReceivedActivity.class : JobListActivity.class);
        if (update) {
            i.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", job.id);
        } else {
            i.putExtra("jobStageCodeId", jobStageCode.id);
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target screen forward and
        // removes screens above it instead of stacking another copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Set the info for the views that show in the notification panel.
        new Notif.Builder(context)
                .setChannelName("Job Notification")
                .setTitle(title)
                .setContent(text)
                .setImportance(NotificationManager.IMPORTANCE_HIGH)
                .setNotificationId(WorkforceContants.JOB_NOTIFICATION)
                .setIntent(i)
                .setSoundUri("android.resource://com.selretro.workforce/raw/newjob")
                .build()
                .send(context);
    }

}
