/*
 * Callback carrying a task's reschedule flag back to the job service that started it.
 */
package com.selretro.workforce.messaging.scheduling;

public interface AsyncTaskListener {
  void onAsyncTaskFinished(Boolean reschedule);
}
