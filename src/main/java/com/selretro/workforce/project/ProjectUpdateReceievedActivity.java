/*
 * Shows a one-button dialog about an update received for a project, giving its costing reference
 * and resend reason, over a blank view with no title bar. The job is loaded from the intent's job
 * id at creation, the dialog appears on each resume, and pressing OK finishes the activity.
 */
package com.selretro.workforce.project;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;

public class ProjectUpdateReceievedActivity extends StdActivity {

	private final String TAG = this.getClass().getSimpleName();
	
	
	private JobDetails mJob;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		View v = new View(this);
		setContentView(v);
		
		Bundle bundle = getIntent().getExtras();
		
		int id = bundle.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		
		// onResume reads mJob for the message, so it has to be loaded here first.
		mJob = JobDetails.findForId(getHelper(), id);
		
	}
	
	@Override
	protected boolean hasTitle(){
		return false;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		String msg = String.format("Project update received for \nreference '%s. \n Resend Reason: '%s'.", mJob.costingRef, mJob.resendReason);
		
		CustomDialog cd = new CustomDialog(this);
		cd.setTitle("Job Update")
		.setMessage(msg)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				closeMe();
				
			}
		})
		.show();
		
		
	}

	private void closeMe() {
	
		finish();
		
	}
	
}
