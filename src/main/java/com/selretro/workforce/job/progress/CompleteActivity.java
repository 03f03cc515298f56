/*
 * Records a job's completion: the user picks a completion code from a spinner, types a comment
 * and, when mileage is in use, enters mileage, then confirms. Before the form is usable, onCreate
 * runs checkFormsBefore and then checkOrdersBefore. A job that fails its completion check leads to
 * a dialog pointing at outstanding SORs or work items, or the screen simply closes. On confirm,
 * allowUpdate validates the input, may ask for confirmation, and performUpdate saves a
 * JobStatusProgress through JobProgressor. After a successful save it may push plant changes and
 * then runs checkFormsAfter.
 */
package com.selretro.workforce.job.progress;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.App;
import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.PlantUpdate;
import com.selretro.workforce.R;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.entities.job.staticcodes.CompleteCode;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.job.sors.JobSorListActivity;
import com.selretro.workforce.ndr.EvaluationUtility;
import com.selretro.workforce.ndr.domain.Evaluation;
import com.selretro.workforce.plant.WorkItemListActivity;

import java.util.Date;
import java.util.List;

public class CompleteActivity extends MileageProgressActivity
{
	/**
	 * Set by the spinner listener and still null until the first selection arrives; allowUpdate
	 * treats null as nothing chosen.
	 */
	private CompleteCode 		mCompleteCode;
	private EditText 			mEdtComments;
	private ArrayAdapter<CompleteCode> mDataAdapter;
	
	/**
	 * Minimum comment length; with 1, any non-empty text passes.
	 */
	private final int MIN_COMMENTS = 1;

	/**
	 * Read once in onCreate; performUpdate uses it to decide whether to send plant updates after a
	 * successful completion.
	 */
	private boolean autoSubmitAssets;
	
	private PlantUpdate mPlantUpdate;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.job_completed);
		
		Spinner spinner = (Spinner) findViewById(R.id.spinner);

		// load the completion codes to display
		List<CompleteCode> dataList = CompleteCode.findAll(getHelper());
		// create an adapter to describe how the items are displayed
		mDataAdapter = new ArrayAdapter<CompleteCode>(this, android.R.layout.simple_spinner_item, dataList );
		// The entry from forList() goes at position 0, so it is what the spinner shows first;
		// allowUpdate rejects an entry described as "Please Select".
		mDataAdapter.insert(CompleteCode.forList(), 0);
		
		autoSubmitAssets = JobPropertyCode.autoSubmitAssets(getHelper());
		
		// set the spinners adapter to the previously created one.
		mDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(mDataAdapter);
		// setup the listener
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	mCompleteCode = mDataAdapter.getItem(position);
		    }
	
		    public void onNothingSelected(AdapterView<?> arg0) {
		    }
		});

		mEdtComments = (EditText)findViewById(R.id.edtComments);
		
		// set up mileage
		MileageView mileageView = (MileageView) findViewById(R.id.mileage1);
		// mMileageInUse comes from the superclass, and when it is false the mileage inputs are
		// hidden.
		mileageView.setVisibility( !mMileageInUse ? View.GONE : View.VISIBLE );
		mEdtPrevMileage = (TextView) findViewById(R.id.previous_mileage);
		mEdtCurrMileage = (EditText) findViewById(R.id.current_mileage);
		setPreviousMileage(getHelper());
		
		Button confirmButton = (Button) findViewById(R.id.btnConfirm);
		confirmButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				allowUpdate();
			}
		});

		Button caneclButton = (Button) findViewById(R.id.btnCancel);
		caneclButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		// The forms check runs before the orders check. Either one may finish the activity.
		checkFormsBefore();
		checkOrdersBefore();
	}

	@Override
	protected Integer getStatusCode() {
		return 120;
	}

	@Override
	protected void checkFormsBefore()
	{
		// When the check fails, outstanding SORs take priority over work items. Each case builds
		// an intent for the matching list screen, and a dialog offers to open it.
		ProgressCheck check = mJob.okToComplete(getHelper());
		if ( !check.ok ) {
			Intent displayIntent = new Intent();
			String title = null;
			String showBtnLabel = null;
			if ( check.sors ) {
				displayIntent.setClass( this, JobSorListActivity.class );
				displayIntent.putExtra( "com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id );
				displayIntent.putExtra( "shortCodeId", mJob.shortCode.id);
				displayIntent.putExtra( "statusCode", mJob.jobStatus.code);
				displayIntent.putExtra( "com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view) );
				title = "Incomplete SORs";
				showBtnLabel = "Show SORs";
			}
			else if ( check.workitems ) {
				displayIntent.setClass( this, WorkItemListActivity.class );
				displayIntent.putExtra( "com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id );
				displayIntent.putExtra( "com.selretro.workforce.intent.extra.SITE_DETAILS_ID", mJob.siteDetails.id );
				displayIntent.putExtra( "com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view) );
				title = "Incomplete Work Items";
				showBtnLabel = "Show Items";
			}
			else {
				// Neither SORs nor work items caused the failure, so the screen closes without a
				// dialog.
				finish();
				return;
			}
			new CustomDialog(this)
				.setTitle(title)
				.setMessage(check.message)
				.setPositiveButtonKeepText( showBtnLabel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The screen closes before the list screen opens, so going back from the
						// list does not return to this form.
						finish();
						startActivity(displayIntent);
					}
				})
				.setNegativeButton( "No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.show();
			return;
		}
		// The superclass check runs only when the job passes okToComplete.
		super.checkFormsBefore();
	}

	@Override
	protected void continueProgressionBefore()
	{
		// With NDR details sent with the job and no evaluations recorded, a callout job gets a
		// warning and any other job goes on to the orders check. If evaluations exist, their
		// summary is shown.
		if ( mJob.getNDRDetails().sentWithJob ) {
			if ( Evaluation.findForJob(getHelper(), mJob).size() == 0) {
				if ( mJob.isCallout() ) {
					EvaluationUtility.showWarning(this);
				}
				else 
					checkOrdersBefore();
			}
			else
				EvaluationUtility.showSummary(this, mJob);
		}
		else 
			checkOrdersBefore();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // For request code RESULT_FIRST_USER (1), any result except RESULT_OK closes the screen,
        // and RESULT_OK continues to the orders check.
        if ( requestCode == Activity.RESULT_FIRST_USER + 0 ) {
        	if ( resultCode != Activity.RESULT_OK )
        		finish();
        	else 
        		checkOrdersBefore();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	protected void allowUpdate() 
	{
		boolean valid = true;
		String message = "";
		// The checks run in order and only the first failure is reported, as a toast.
		if (mCompleteCode == null || mCompleteCode.description.equals("Please Select") ) {
			valid = false;
			message = "Please select a completion code";
		}
		
		if (valid) {
			if (mEdtComments.getText().length() < MIN_COMMENTS) {
				valid = false;
				message = "Please enter completion text";
			}
		}
		
		if (valid) {
			App appState = ((App)getApplicationContext());
			// When the app asks for selection validation, the user must confirm the chosen code in
			// a dialog, and "No" leaves the form open unchanged.
			if (appState.validateSelection()) {
				CustomDialog alert = new CustomDialog(this);
				
				alert.setTitle("Completion Code Selection");
				alert.setMessage(String.format("You have selected code: %s - %s. Are you sure you wish to continue?", mCompleteCode.code, mCompleteCode.description));
				
				alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						performUpdate();
					}
				});
				
				alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Canceled.
					}
				});
				
				alert.show();
				
				return;
			}
			
			// Reached only when no confirmation is needed.
			performUpdate();
		} 
		else {
			CustomToast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void performUpdate() 
	{
		JobProgressor helper = new JobProgressor(this);
		JobStatusProgress jobStatusProgress = new JobStatusProgress();
		jobStatusProgress.jobDetails = mJob;
		jobStatusProgress.progressDate = new Date();
		jobStatusProgress.startMileage = getStartMileage();
		jobStatusProgress.endMileage = getEndMileage();
		// The code is left-aligned in three characters, so code "AB", description "Fixed" and
		// comment "done" give "AB  Fixed: done".
		jobStatusProgress.progressComment = String.format("%-3s %s: %s", 
				mCompleteCode.code, mCompleteCode.description, mEdtComments.getText().toString() );
		// If executeCompletion returns false, nothing else happens and the form stays open.
		if (helper.executeCompletion(jobStatusProgress)) {
			if (autoSubmitAssets) {
				updatePlant();
			}
			checkFormsAfter();
		}		
	}
	
	private void updatePlant() {
		mPlantUpdate = new PlantUpdate(mJob.id, mJob.siteDetails.id, this);
		// Changed plant is sent first, then a request for the site's plant.
		mPlantUpdate.sendChangedPlant(false);
		mPlantUpdate.sendSitePlantRequest();
	}
}
