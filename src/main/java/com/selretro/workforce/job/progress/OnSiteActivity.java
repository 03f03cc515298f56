package com.selretro.workforce.job.progress;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.entities.LicensedApp;
import com.selretro.workforce.entities.job.JobStatus;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.ndr.EvaluationUtility;
import com.selretro.workforce.plant.PlantFormListActivity;
import com.selretro.workforce.plant.PlantWarningListActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Class updates the job status
 */
public class OnSiteActivity extends MileageProgressActivity {
    /**
     * Zero means comments are optional here; the check in allowUpdate can never fail.
     */
    private final int MIN_COMMENTS = 0;
    /**
     * Index into the time list used both for the spinner and the initial departure time; the list
     * must have at least six entries.
     */
    private final int DEFAULT_NO = 5;
    private ArrayAdapter<TimePeriod> mDataAdapter;
    private TextView mTxtDepartAt;
	private EditText mEdtComments;

    private Calendar mEtdCal = null;
    private Calendar mNow = null;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_on_site);

        Spinner spinner = (Spinner) findViewById(R.id.spinner);
		List<TimePeriod> list = TimePeriod.getTimeList();
        // Create an ArrayAdapter using the string array and a default spinner layout
		mDataAdapter = new ArrayAdapter<TimePeriod>(this, android.R.layout.simple_spinner_item, list);
        // Specify the layout to use when the list of choices appears
		mDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(mDataAdapter);
        // Set default selection
        spinner.setSelection(DEFAULT_NO);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TimePeriod period = mDataAdapter.getItem(position);
				if (period != null) {
					adjustTime(period);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {	
			}
        	
        });
        mTxtDepartAt = (TextView) findViewById(R.id.txtDepartAt);

        mEdtComments = (EditText) findViewById(R.id.edtComments);
        
		((MileageView) findViewById(R.id.mileage1)).setVisibility(mMileageInUse ? View.VISIBLE : View.GONE);

        mEdtPrevMileage = (TextView) findViewById(R.id.previous_mileage);
        mEdtCurrMileage = (EditText) findViewById(R.id.current_mileage);
        // Both times come from one moment, so the departure estimate is always relative to when
        // the screen opened, not when confirmed.
        mNow = Calendar.getInstance();
        mEtdCal = (Calendar) mNow.clone();
        // Set default estimated time of departure
        adjustTime(mDataAdapter.getItem(DEFAULT_NO));
        // suggest previous mileage
		setPreviousMileage(getHelper());
        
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
	}
	
	@Override
	protected void continueProgressionBefore() {
		/*
		 * Show plant warnings if in use
		 */
		if(JobPropertyCode.usingPlantWarnings(getHelper())) {
			Intent i = new Intent(this, PlantWarningListActivity.class);
			i.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
			i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
			startActivityForResult(i, SHOW_PLANT_WARNINGS);
		}
	}
	
	@Override
	protected void continueProgressionAfter() {
		/**
		 * Field Assessments
		 */
		if (mJob.isCallout() && LicensedApp.isApplicationLicensed(getHelper(), LicensedApp.Applications.MW_EVALUATIONS)) {

			if(mJob.getNDRDetails().sentWithJob) {
				EvaluationUtility.showFirstEvaluation(this, mJob);
			} else {
				super.continueProgressionAfter();
			}
		} else {
			super.continueProgressionAfter();
		}
	}	 

	@Override
	protected Integer getStatusCode() {
        // Status code for on site; off site uses 110.
        return 100;
	}
	
    public void adjustTime(TimePeriod period) {
        // Resets to the opening time before adding, so repeated selections do not accumulate.
        mEtdCal.setTime(mNow.getTime());
        mEtdCal.add(period.unit, period.period);
        sdf.applyPattern("dd/MM/yyyy HH:mm");
        mTxtDepartAt.setText(sdf.format(mEtdCal.getTime()));
    }

	/**
	 * Validates the input; invalid input is reported to the user,
	 * otherwise the job is progressed
	 */
	@Override
	protected void allowUpdate() {
        boolean ok = true;
        String reason = "";

        if (mEdtComments.getText().length() < MIN_COMMENTS) {
            ok = false;
            reason = "Please enter comments";
        }

        if (!ok) {
			CustomToast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		} else {
			performUpdate();
		}
    }

    private void performUpdate() {
    	JobProgressor jp = new JobProgressor(this);
    	
        JobStatusProgress jsp = new JobStatusProgress();
        jsp.jobDetails = mJob;
        // The progress date is the moment the screen opened, matching the departure base.
        jsp.progressDate = mNow.getTime();
        jsp.etd = mEtdCal.getTime();
        jsp.startMileage = getStartMileage();
        jsp.endMileage = getEndMileage();
		jsp.progressComment = mEdtComments.getText().toString();

		if(jp.executeStandard(jsp, JobStatus.ON_SITE)) {
			// Do forms
			checkFormsAfter();
    	}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent i;
	    switch (requestCode) {
	        // Plant warnings
	        case SHOW_PLANT_WARNINGS:
	        	if(resultCode == Activity.RESULT_OK) {
	    			i = new Intent(this, PlantFormListActivity.class);
	    			i.putExtra("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", mJob.id);
	    			i.putExtra("com.selretro.workforce.intent.extra.BACK_LABEL", getString(R.string.jb_job_view));
	    			startActivityForResult(i, SHOW_PLANT_FORMS);
	        	} else {
					CustomToast.makeText(this, "Warnings must be accepted to progress job", Toast.LENGTH_LONG).show();
					finish();
	        	}
	        	break;
	        // Plant forms
	        case SHOW_PLANT_FORMS:
	            // Forms not completed and sent close the screen; a successful result leaves the
	            // screen open to continue.
	            if (resultCode != Activity.RESULT_OK) {
					CustomToast.makeText(this, "Forms must be completed and sent to progress job", Toast.LENGTH_LONG).show();
            		finish();
	        	}
	        	break;
	    }
		// Passed on so the base class can handle its own request codes.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
