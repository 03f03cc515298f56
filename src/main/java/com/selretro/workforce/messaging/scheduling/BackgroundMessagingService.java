/*
 * Runs messaging as a job. onStartJob builds a MessagingWorker over this service and wraps it in a
 * MessagingTask, which sends and polls, processes stored inbound messages, sends again, then
 * returns the worker's shouldReschedule result. onStartJob returns true so the job stays open
 * while the task runs off the main thread. The task's listener calls jobFinished when it is done,
 * and onStopJob cancels the task instead.
 */
package com.selretro.workforce.messaging.scheduling;

import android.app.job.JobParameters;
import android.os.AsyncTask;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.messaging.handler.ServiceHelper;

public class BackgroundMessagingService extends OrmLiteBaseJobService<DatabaseHelper> implements ServiceHelper {
  private MessagingTask mMessagingTask;

  @Override
  public boolean onStartJob(JobParameters jobParameters) {
    MessagingWorker worker = new MessagingWorker(this);
    mMessagingTask = new MessagingTask(worker);
    mMessagingTask.setListener(new AsyncTaskListener() {
      @Override
      public void onAsyncTaskFinished(Boolean reschedule) {
        // Passes the negation of the worker's shouldReschedule result as the jobFinished
        // reschedule flag.
        jobFinished(jobParameters, !reschedule);
      }
    });
    mMessagingTask.execute();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // A cancelled AsyncTask skips onPostExecute, so jobFinished is not called for it; returning
    // true asks the scheduler to run the job again.
    if (mMessagingTask != null) mMessagingTask.cancel(true);
    mMessagingTask = null;
    return true;
  }

  static class MessagingTask extends AsyncTask<String, Integer, Boolean> {
    private MessagingWorker mMessagingWorker;
    private AsyncTaskListener mAsyncTaskListener;

    MessagingTask(MessagingWorker messagingWorker) {
      this.mMessagingWorker = messagingWorker;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
      boolean successful = mMessagingWorker.processOutbound();
      if (successful) {
        mMessagingWorker.processInbound();
        mMessagingWorker.processOutbound();
      }
      return mMessagingWorker.shouldReschedule();
    }

    @Override
    protected void onPostExecute(Boolean reschedule) {
      super.onPostExecute(reschedule);
      AsyncTaskListener listener = mAsyncTaskListener;
      if (listener != null) {
        listener.onAsyncTaskFinished(reschedule);
      }
    }

    public void setListener(AsyncTaskListener listener) {
      mAsyncTaskListener = listener;
    }
  }
}
