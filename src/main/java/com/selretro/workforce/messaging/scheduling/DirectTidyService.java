/*
 * Runs TidyWorker.tidy once as a one-off job on an AsyncTask thread. onStartJob returns true to
 * keep the job open until the task's listener calls jobFinished with no reschedule. onStopJob
 * cancels the task, and since a cancelled AsyncTask skips onPostExecute, jobFinished is then not
 * called.
 */
package com.selretro.workforce.messaging.scheduling;

import android.app.job.JobParameters;
import android.os.AsyncTask;

import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.messaging.handler.ServiceHelper;

public class DirectTidyService extends OrmLiteBaseJobService<DatabaseHelper> implements ServiceHelper {
  private TidyTask mTidyTask;

  @Override
  public boolean onStartJob(JobParameters jobParameters) {
    TidyWorker worker = new TidyWorker(this);
    mTidyTask = new TidyTask(worker);
    mTidyTask.setListener(new AsyncTaskListener() {
      @Override
      public void onAsyncTaskFinished(Boolean reschedule) {
        jobFinished(jobParameters, false);
      }
    });
    mTidyTask.execute();
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    if (mTidyTask != null) mTidyTask.cancel(true);
    mTidyTask = null;
    // Returning true asks the scheduler to run the interrupted tidy job again later.
    return true;
  }

  static class TidyTask extends AsyncTask<String, Integer, Boolean> {
    private TidyWorker mTidyWorker;
    private AsyncTaskListener mAsyncTaskListener;

    TidyTask(TidyWorker tidyWorker) {
      this.mTidyWorker = tidyWorker;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
      mTidyWorker.tidy();
      // The listener ignores this result and always finishes without rescheduling.
      return false;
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
