/*
 * Submits the app's messaging and tidy jobs to the Android JobScheduler: a periodic background
 * messaging job, a one-off messaging job and a one-off tidy job, each requiring any network
 * connection. Each call logs whether scheduling succeeded, and the job ids come from
 * WorkforceContants.
 */
package com.selretro.workforce.messaging.scheduling;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;
import com.selretro.workforce.WorkforceContants;

public class Scheduler {
  public static final String TAG = "Scheduler";

  /**
   * Don't allow Scheduler objects to be constructed.
   */
  private Scheduler() {}

  public static void startMessagingBackground(Context context) {
    ComponentName messagingService = new ComponentName(context, BackgroundMessagingService.class);
    // 300000 ms is five minutes. Scheduling with a job id already in use replaces the pending job
    // with that id, so repeated calls do not stack copies.
    JobInfo jobInfo = new JobInfo.Builder(WorkforceContants.BACKGROUND_MESSAGING_JOB_ID, messagingService )
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(300000) //5 Minute period
        .build();
    JobScheduler scheduler = (JobScheduler) (context.getSystemService(Context.JOB_SCHEDULER_SERVICE));

    // Submit the job and check whether it was successful.
    if (scheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS) {
      Log.e(TAG, "Job scheduled in background");
    } else {
      Log.e(TAG, "Failed to schedule job");
    }
  }

  public static void startMessagingOnce(Context context) {
    ComponentName messagingService = new ComponentName(context, DirectMessagingService.class);
    // With no period set, the job runs once a network is available and ends when
    // DirectMessagingService finishes it.
    JobInfo jobInfo = new JobInfo.Builder(WorkforceContants.DIRECT_MESSAGING_JOB_ID, messagingService )
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .build();
    JobScheduler scheduler = (JobScheduler) (context.getSystemService(Context.JOB_SCHEDULER_SERVICE));

    // Submit the job and check whether it was successful.
    if (scheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS) {
      Log.e(TAG, "Job scheduled Once");
    } else {
      Log.e(TAG, "Failed to schedule job");
    }
  }

  public static void startTidyServiceOnce(Context context) {
    ComponentName tidyService = new ComponentName(context, DirectTidyService.class);
    // Uses its own job id, so it does not replace a pending messaging job.
    JobInfo jobInfo = new JobInfo.Builder(WorkforceContants.DIRECT_TIDY_JOB_ID, tidyService )
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .build();
    JobScheduler scheduler = (JobScheduler) (context.getSystemService(Context.JOB_SCHEDULER_SERVICE));

    // Submit the job and check whether it was successful.
    if (scheduler.schedule(jobInfo) == JobScheduler.RESULT_SUCCESS) {
      Log.e(TAG, "Tidy job scheduled");
    } else {
      Log.e(TAG, "Failed to schedule tidy job");
    }
  }

}
