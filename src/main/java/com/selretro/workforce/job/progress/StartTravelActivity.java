/*
 * Lets the user start travelling to a job: they pick an expected travel time from a spinner of
 * TimePeriod choices. The arrival time shown is the moment the screen opened plus that period, and
 * Confirm records the progress. onCreate takes a single timestamp into mNow and derives mEtaCal
 * from it, so the progress date and ETA sent by performUpdate are both relative to when the screen
 * was created, not when Confirm is pressed. Mileage fields show only when the inherited
 * mMileageInUse flag is set. checkFormsBefore runs at the end of onCreate, and checkFormsAfter
 * runs only after a successful update.
 */
package com.selretro.workforce.job.progress;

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

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.entities.job.JobStatus;
import com.selretro.workforce.entities.job.JobStatusProgress;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class StartTravelActivity extends MileageProgressActivity {

	private final int MIN_COMMENTS = 0;
	/**
	 * Spinner index selected at start; in TimePeriod.getTimeList index 2 is the 15-minute entry,
	 * so the initial ETA is now plus 15 minutes.
	 */
	private final int DEFAULT_NO = 2; 
	
	private EditText mEdtComments;
	private TextView mTxtArrvieAt;
	private Calendar mEtaCal = null;
	private Calendar mNow = null;
	/**
	 * Kept as a field so the selection listener can map a position back to its TimePeriod.
	 */
	private ArrayAdapter<TimePeriod> mDataAdapter;
	
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.job_start_travel);
        
        mTxtArrvieAt = (TextView) findViewById(R.id.txtArriveAt);
		Spinner spinner = (Spinner) findViewById(R.id.spinner);
		List<TimePeriod> timeList = TimePeriod.getTimeList();
		
		// Creating adapter for spinner
		mDataAdapter = new ArrayAdapter<TimePeriod>(this,
				android.R.layout.simple_spinner_item, timeList);

		// Drop down layout style - list view with radio button
		mDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		spinner.setAdapter(mDataAdapter);
		
		// Set a number to start with
		spinner.setSelection(DEFAULT_NO);

		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) {
				TimePeriod tp = mDataAdapter.getItem(position);
				if(tp != null) {
					adjustTime(tp);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		mEdtComments = (EditText) this.findViewById(R.id.edtComments);
		MileageView mileageView = (MileageView) this.findViewById(R.id.mileage1);
		mileageView.setVisibility(mMileageInUse ? View.VISIBLE : View.GONE);
		mEdtPrevMileage = (TextView) this.findViewById(R.id.previous_mileage);
		mEdtCurrMileage = (EditText) this.findViewById(R.id.current_mileage);
		
	   	// mEtaCal is a clone, so later add calls on it leave mNow unchanged; both must exist
	   	// before adjustTime runs, here or from the selection listener.
	   	mNow = Calendar.getInstance();
    	mEtaCal = (Calendar)mNow.clone();
    	
		// Sets the arrival label for the default choice directly, so it is filled before any
		// selection callback arrives.
		adjustTime(mDataAdapter.getItem(DEFAULT_NO));
		
		setPreviousMileage(getHelper());
		
		final Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				allowUpdate();
			}
		});  
			
		final Button cancelButton = (Button) findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Cancel reports RESULT_CANCELED to the caller and closes without recording
				// anything.
				setResult( RESULT_CANCELED);

				finish();
			}
		});  	
		
		checkFormsBefore();
	}

	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected Integer getStatusCode() {
		return 90;
	}
	
	/**
	 * Adjust the arrival time
	 * @param p - the time period to be added
	 */
	public void adjustTime(TimePeriod p) {
		// Resetting to mNow before adding keeps choices from stacking: picking 30 and then 60
		// minutes from 09:00 shows 10:00, not 10:30.
		mEtaCal.setTime(mNow.getTime());
		mEtaCal.add(p.unit, p.period);
		sdf.applyPattern("dd/MM/yyyy HH:mm");
		mTxtArrvieAt.setText(sdf.format(mEtaCal.getTime()));
	}
	
	@Override
	protected void allowUpdate() {
		boolean allowUpdate = true;
		String msg = "";
		
		// Comments must meet the minimum length
		if(allowUpdate && mEdtComments.getText().length() < MIN_COMMENTS) {
			allowUpdate = false;
			msg = "Please enter comments";
		}
		
		if(allowUpdate) {
			performUpdate();
		} else {
			CustomToast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}		
	}

	private void performUpdate() {
		JobProgressor jp = new JobProgressor(this);
		JobStatusProgress progressDetails = new JobStatusProgress();
		progressDetails.jobDetails = mJob;
		// Progress date and ETA both come from the timestamp taken in onCreate.
		progressDetails.progressDate = mNow.getTime();
		progressDetails.eta = mEtaCal.getTime();
		progressDetails.startMileage = getStartMileage();
		progressDetails.endMileage = getEndMileage();
		progressDetails.progressComment = mEdtComments.getText().toString();
    	
    	// checkFormsAfter runs only when executeStandard reports success for the TRAVELLING
    	// status.
    	if(jp.executeStandard(progressDetails, JobStatus.TRAVELLING)) {
    		checkFormsAfter();
    	}
	}
}
