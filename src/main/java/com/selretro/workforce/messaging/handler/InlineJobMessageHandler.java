/*
 * Reads a length-prefixed XML job from the message payload and parses it. Inside one ORMLite
 * transaction it writes the client, site, job, work schedules, plant items and a RECEIVED progress
 * record. Only after the transaction commits does it hand the progress record to
 * OLDJobMessageHandler.jobReceived. The return value tells whether the transaction produced a
 * progress record.
 */
package com.selretro.workforce.messaging.handler;

import android.app.NotificationManager;
import android.util.Log;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobStage;
import com.selretro.workforce.entities.job.JobStatus;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.entities.job.SiteDetails;
import com.selretro.workforce.entities.job.WorkSchedule;
import com.selretro.workforce.entities.job.staticcodes.JobStageCode;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCode;
import com.selretro.workforce.entities.job.staticcodes.ShortCode;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.entities.xml.WorkforceJob;
import com.selretro.workforce.entities.xml.XMLMarshaller;
import com.selretro.workforce.messaging.Message;
import com.j256.ormlite.misc.TransactionManager;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Handles JOB_MESSAGE: the job as WorkforceJob XML (int length, then the bytes), with its NDR
 * details. Client, site and job are stored in one transaction as a NEWJOB_MSG job is, then the
 * user is notified and the RECEIVED status goes back to the server.
 */
public class InlineJobMessageHandler implements MessageHandler {
    public static final String NAME = "JOB_MESSAGE";

    private final String LOG_TAG = getClass().getSimpleName();

    @Override
    public boolean onMessage(Message message, ServiceHelper helper, NotificationManager manager) {
        final DatabaseHelper HELPER = helper.getHelper();
        JobStatusProgress jsp = null;
        try {
            // The int length must be read before the bytes. A negative length throws
            // NegativeArraySizeException, which is caught below and makes the handler return
            // false.
            byte[] bs = new byte[message.readInt()];
            message.readBytes(bs);
            final WorkforceJob JOB = XMLMarshaller.loadFromXML(bs, WorkforceJob.class);
            // If any step in call throws, callInTransaction rolls the whole write back and
            // rethrows, so jsp stays null.
            jsp = TransactionManager.callInTransaction(HELPER.getConnectionSource(),
                    new Callable<JobStatusProgress>() {
                        @Override
                        public JobStatusProgress call() throws Exception {
                            SiteDetails siteDetails = JOB.getSiteDetails();
                            // The client is saved first so the site refers to the stored client.
                            // The site is saved before the job for the same reason.
                            siteDetails.clientDetails = JOB.getClientDetails().createIfNotThere(HELPER);

                            JobDetails jobDetails = JOB.getJobDetails();
                            jobDetails.siteDetails = siteDetails.createOrUpdate(HELPER);
                            JobStatusCode jobStatus = jobDetails.jobStatus =
                                    JobStatusCode.find(HELPER, JobStatus.RECEIVED);
                            jobDetails.jobStage = JobStageCode.find(HELPER, JobStage.OUTSTANDING);
                            jobDetails.shortCode = ShortCode.find(HELPER, JOB.companyNo, JOB.shortCode);
                            jobDetails = jobDetails.createOrUpdate(HELPER);

                            // Runs after createOrUpdate because it works from the saved job's id.
                            // The four schedule fields are then stored against that job.
                            WorkSchedule.deleteForJobId(HELPER, jobDetails.id);
                            WorkSchedule.createForOld(HELPER, jobDetails.workSchedule1, jobDetails);
                            WorkSchedule.createForOld(HELPER, jobDetails.workSchedule2, jobDetails);
                            WorkSchedule.createForOld(HELPER, jobDetails.workSchedule3, jobDetails);
                            WorkSchedule.createForOld(HELPER, jobDetails.workSchedule4, jobDetails);
                            if (JOB.plantItemList != null) {
                                PlantItem.loadPlantAndWorkItems(HELPER, JOB.plantItemList, jobDetails);
                            }

                            JobStatusProgress jobStatusProgress = new JobStatusProgress();
                            jobStatusProgress.jobDetails = jobDetails;
                            jobStatusProgress.jobStatus = jobStatus;
                            jobStatusProgress.progressDate = new Date();
                            // The progress record uses the same RECEIVED code set on the job, so
                            // the job and its progress history agree.
                            jobStatusProgress.create(HELPER);
                            return jobStatusProgress;
                        }
                    });

            // Runs outside the transaction. If it throws, the stored job stays, and because jsp is
            // already set, the handler still returns true after logging.
            new OLDJobMessageHandler().jobReceived(jsp, helper);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return jsp != null;
    }
}
