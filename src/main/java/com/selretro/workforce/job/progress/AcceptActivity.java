/*
 * Accepts a job in order: forms and photos for status 80 in the before phase, then the plant
 * warnings screen when warnings are in use, then the move to ACCEPTED, then forms and photos in
 * the after phase, which end with RESULT_OK from the base class.
 */
package com.selretro.workforce.job.progress;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.entities.job.JobStatus;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.plant.PlantWarningListActivity;

import java.util.Date;

public class AcceptActivity extends AbstractProgressActivity 
{
  	private final String LOG_TAG = this.getClass().getSimpleName();
  	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
  		setContentView(R.layout.job_accepted);
  		// When the before phase completes, the base class calls continueProgressionBefore below.
  		checkFormsBefore (); // Check for forms before continuing progression.
    }


	@Override
	protected Integer getStatusCode()
	{
		return 80;
	}


    @Override
    protected void continueProgressionBefore()
	{
        // With plant warnings in use the update waits for the warnings screen, whose result
        // arrives under SHOW_PLANT_WARNINGS in onActivityResult.
        if(JobPropertyCode.usingPlantWarnings(getHelper())) {
            Intent intent = new Intent(this, PlantWarningListActivity.class);
            intent.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
            intent.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));

            startActivityForResult(intent, SHOW_PLANT_WARNINGS);
        }
        else allowUpdate();
    }


	@Override
	protected void allowUpdate()
    {
		performUpdate();
	}


	private void performUpdate()
    {
		// Accept the job data entry from the available or scheduled list.
		JobProgressor jr = new JobProgressor(this);
		JobStatusProgress js = new JobStatusProgress();
		js.jobDetails = mJob;
		js.progressDate = new Date();
		// After-phase forms run only when the status change succeeded; the toast below is shown
		// either way.
		if (jr.executeStandard(js, JobStatus.ACCEPTED))
        {
            checkFormsAfter ();
        }

        CustomToast.makeText (this, "Job moved to WIP", Toast.LENGTH_SHORT).show();
	}


    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        if (requestCode == SHOW_PLANT_WARNINGS)
        {
            // Any result other than RESULT_OK from the warnings screen closes this screen without
            // updating.
            if (resultCode == RESULT_OK)
                allowUpdate();
            else
            {
                CustomToast.makeText(this, "Warnings must be accepted to progress job", Toast.LENGTH_LONG).show();
                finish();
            }
        }

        // The base class still receives every result so its form and photo request codes are
        // handled; it has no case for SHOW_PLANT_WARNINGS.
        super.onActivityResult(requestCode, resultCode, data);
	}


}
