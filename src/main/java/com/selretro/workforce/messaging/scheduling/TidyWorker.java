/*
 * Deletes completed jobs older than a configured number of days, using the database helper from
 * ServiceHelper both to read that limit and to delete. Any exception from either step is logged
 * and swallowed, so a failed tidy never reaches the caller.
 */
package com.selretro.workforce.messaging.scheduling;

import android.util.Log;

import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.messaging.handler.ServiceHelper;

public class TidyWorker {

    private final String TAG = this.getClass().getSimpleName();

    private ServiceHelper mServiceHelper;

    /**
     * Package-private, so only classes in the scheduling package can create a worker.
     */
    TidyWorker(ServiceHelper serviceHelper) {
        mServiceHelper = serviceHelper;
    }

    public void tidy() {

        try {

            Integer deleteDays = JobPropertyCode.deleteCompletedAfter(mServiceHelper.getHelper());

            // A limit of zero or less turns tidying off; a null limit throws on unboxing and ends
            // in the catch below.
            if (deleteDays > 0)
                JobDetails.deleteCompletedJobs(mServiceHelper.getHelper(), deleteDays);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

}
