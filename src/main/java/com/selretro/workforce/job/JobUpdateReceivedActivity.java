/*
 * Shows a single dialog reporting that an update arrived for a job, then closes. onCreate loads
 * the JobDetails whose id is in the JOB_DETAILS_ID extra. onResume builds the message from the job
 * number and resend reason. Pressing OK finishes the activity. The content view is an empty View,
 * because the dialog is the only visible UI.
 */
package com.selretro.workforce.job;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.selretro.workforce.App;
import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;

public class JobUpdateReceivedActivity extends StdActivity {

	@SuppressWarnings(value = { "unused" })
	private final String LOG_TAG = getClass().getSimpleName();

	private JobDetails mJob;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(new View(this));

		Bundle extras = getIntent().getExtras();
		// getInt returns 0 when the key is absent; getExtras is null if the intent carries no
		// extras at all.
		int jobId = extras.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");

		mJob = JobDetails.findForId(getHelper(), jobId);

	}

	@Override
	public void onResume() {
		super.onResume();

		App app = (App) getApplicationContext();
		String jobNumber = mJob.getJob(app);
		
		
		String msg = String.format(
		  "Job update received for \njob number '%s. \n Resend Reason: '%s'.",jobNumber,mJob.resendReason);

		// The dialog is built and shown on every resume, not just once.
		new CustomDialog(this).setTitle("Job Update").setMessage(msg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				closeMe();
			}
		}).show();
	}

	private void closeMe() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected boolean hasTitle() {
		return false;
	}
}
