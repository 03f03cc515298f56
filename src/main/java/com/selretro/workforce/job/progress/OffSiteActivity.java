package com.selretro.workforce.job.progress;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.selretro.workforce.App;
import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.PlantUpdate;
import com.selretro.workforce.R;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.entities.job.staticcodes.OffSiteCode;
import com.selretro.workforce.ndr.EvaluationUtility;
import com.selretro.workforce.ndr.domain.Evaluation;

import java.util.List;

/**
 * Class updates the job status
 */
public class OffSiteActivity extends AbstractProgressActivity {
    /**
     * One character is enough, so any non-empty comment passes.
     */
    private final int MIN_COMMENTS = 1;
	private EditText mEdtComments;
	private ArrayAdapter<OffSiteCode> mDataAdapter;
    private OffSiteCode mOffSiteCode;
    private boolean mAutoSubmitAssets;
	private PlantUpdate mPlantUpdate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_off_site);
		
		mAutoSubmitAssets = JobPropertyCode.autoSubmitAssets(getHelper());
        Spinner spinner = (Spinner) findViewById(R.id.spinner);
		List<OffSiteCode> offSiteCodeList = OffSiteCode.findAll(getHelper());
        // Create an ArrayAdapter using the string array and a default spinner layout
		mDataAdapter = new ArrayAdapter<OffSiteCode>(this, android.R.layout.simple_spinner_item, offSiteCodeList);
		// Index 0 holds the placeholder entry; allowUpdate rejects it by its "Please Select"
		// description.
		mDataAdapter.insert(OffSiteCode.forList(), 0);
        // Specify the layout to use when the list of choices appears
		mDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(mDataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Also fires for the initial selection, so the placeholder is held until the user
				// picks another entry.
				mOffSiteCode = mDataAdapter.getItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        	
        });
        mEdtComments = (EditText) findViewById(R.id.edtComments);
        
        Button button = (Button) findViewById(R.id.btnConfirm);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                allowUpdate();
            }
        });
        button = (Button) findViewById(R.id.btnCancel);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
            }
        });

		// Check if may have to use forms to progress job
		checkFormsBefore();
        checkOrdersBefore();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected Integer getStatusCode() {
        // Status code for off site; on site uses 100.
        return 110;
	}
	
	/**
	 * Validates the input; invalid input is reported to the user, otherwise
	 * the selection is confirmed if required and the job progressed
	 */
	@Override
	protected void allowUpdate() {
        boolean ok = true;
        String reason = "";

		// A null code or the placeholder entry both count as no selection.
		if(!(mOffSiteCode != null && !mOffSiteCode.description.equals("Please Select"))) {
			reason = "Please select an off site code";
			ok = false;
		}
        // Comments are only checked once a real code is chosen, so the toast shows one reason at a
        // time.
        if (ok && mEdtComments.getText().length() < MIN_COMMENTS) {
            ok = false;
            reason = "Please enter off site text";
        }

        if (!ok) {
			CustomToast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		} else {
        	/**
        	 * If have confirmation setting, allow user to confirm
        	 */
    		if(((App) getApplicationContext()).validateSelection()) {
	        	CustomDialog customDialog = new CustomDialog(this);
	        	customDialog.setTitle("Off Site Code Selection");
	            customDialog.setMessage(String.format("You have selected code: %s - %s. Are you sure you wish to continue?",
	            		mOffSiteCode.code, mOffSiteCode.description));
	            customDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkRebook();
					}
                });
	            customDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
                });
	            customDialog.show();
        	} else {
        		checkRebook();
        	}
		}
    }

	/**
	 * Codes that need rebooking stop here and nothing is recorded; only other codes progress the
	 * job.
	 */
	private void checkRebook() {
    	/*
    	 * Now check to see if requires rebooking
    	 */
    	boolean rebook = mOffSiteCode.rebook();
    	if(!rebook)
    		performUpdate();
	}
	
	private void performUpdate() {
    	JobProgressor jp = new JobProgressor(this);
    	
        JobStatusProgress jsp = new JobStatusProgress();
        jsp.jobDetails = mJob;
        jsp.progressDate = new java.util.Date();
		// The code is left-padded to three characters, e.g. code "A1" gives "A1  Desc: text".
		jsp.progressComment = String.format("%-3s %s: %s",
				mOffSiteCode.code, mOffSiteCode.description, mEdtComments.getText().toString());

		if(jp.executeOffSite(jsp, mOffSiteCode)) {        	
	        /*
	         * Asset code - update
	         */
        	if(mAutoSubmitAssets) {
        		updateSite();
        	}

			checkFormsAfter();
    	}
    }

    private void updateSite() {
    	/**
 		 * Send changed plant and request the site plant
 		 */
    	mPlantUpdate = new PlantUpdate(mJob.id, mJob.siteDetails.id, this);
		
		// Changed plant is sent before the site plant is requested.
		mPlantUpdate.sendChangedPlant(false);
		mPlantUpdate.sendSitePlantRequest();

    }
    
	@Override
	protected void continueProgressionBefore() {
		/**
		 * Field Assessments
		 */
		if(mJob.getNDRDetails().sentWithJob) {
			List<Evaluation> evaluations = Evaluation.findForJob(getHelper(), mJob);
			
			if(evaluations.size() == 0) {
				
				if(mJob.isCallout()) {
					EvaluationUtility.showWarning(this);

				} else {
					super.continueProgressionBefore();
				}
				
			} else {
				/**
				 * Progress to show summary
				 */
				EvaluationUtility.showSummary(this, mJob);
			}
		} else {
			/**
			 * No NDR to do
			 */
			super.continueProgressionBefore();
		}
	}

}
