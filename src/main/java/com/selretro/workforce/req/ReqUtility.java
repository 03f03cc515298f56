/*
 * Creates a requisition for a job through ReqDetails.createNew and opens it in ReqActivity,
 * passing the new id and a back label. When creation returns null, it instead shows a long toast
 * naming the job's company.
 */
package com.selretro.workforce.req;

import android.content.Intent;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.req.ReqDetails;

public class ReqUtility {
    /**
     * The private constructor keeps the class to its static method.
     */
    private ReqUtility() {
    }

    public static void createAndShow(StdActivity activity, JobDetails jobDetails, String sMessage) {
        // Create a new requisition for the job and open it

        ReqDetails reqDetails = ReqDetails.createNew(  activity.getHelper(), jobDetails);
        // A null result means no requisition was made; the message puts this down to the company's
        // default supplier.
        if ( reqDetails != null) {
            Intent intent = new Intent(activity, ReqActivity.class);
            intent.putExtra("com.selretro.workforce.intent.extra.REQ_ID", reqDetails.id);
            intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", sMessage);
            activity.startActivity(intent);
        } else {
            String sErr = "Unable to create new requisition as the default supplier for company %s has not been configured." +
                    "\nPlease contact your administrator";
            String msg = String.format(sErr, jobDetails.companyNo);
            CustomToast.makeTextKeepCase(activity, msg,Toast.LENGTH_LONG).show();

        }
    }
}
