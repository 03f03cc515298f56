/*
 * Records that the worker will leave late for a job. A spinner of time periods, with the third one
 * preselected, sets an estimated departure time. That time is the moment the screen opened plus
 * the chosen period, and it is shown as text. Confirm saves a JobStatusProgress through
 * JobProgressor, and on success the activity returns RESULT_OK and closes.
 */
package com.selretro.workforce.job.progress;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.entities.job.JobStatusProgress;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Activity that lets you specify when you're delayed leaving for the job
 */
public class DelayedActivity extends AbstractProgressActivity	
{
	private ArrayAdapter<TimePeriod> mDataAdapter;
	private TextView mTxtDepartAt;

	/**
	 * Index of the preselected period, which is the third entry of TimePeriod.getTimeList().
	 */
	private final int DEFAULT_NO = 2;
	
	private Calendar mEtdCal = null;
	/**
	 * Captured once in onCreate; every estimate and the saved progress date are based on this
	 * moment, not on when Confirm is pressed.
	 */
	private Calendar mNow = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.job_delayed);

		Spinner spinner = (Spinner) findViewById(R.id.spinner);

		// get the time periods to display
		List<TimePeriod> dataList = TimePeriod.getTimeList();
		// create an adapter to describe how the items are displayed
		mDataAdapter = new ArrayAdapter<TimePeriod>(this, android.R.layout.simple_spinner_item, dataList);
		// set the spinners adapter to the previously created one.
		mDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(mDataAdapter);
		spinner.setSelection(DEFAULT_NO);
		// setup the listener
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TimePeriod period = mDataAdapter.getItem(position);
				if (period != null)
					adjustTime(period);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		mTxtDepartAt = (TextView) findViewById(R.id.txtDepartAt);
		mNow = Calendar.getInstance();
		mEtdCal = (Calendar)mNow.clone();
		// Fills in the departure text right away, using the default period, from the clocks set
		// just above.
		adjustTime( mDataAdapter.getItem(DEFAULT_NO));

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
    }

	@Override
	protected Integer getStatusCode() {
		return 105;
	}
    
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	public void adjustTime(TimePeriod period)
	{
		// Resetting to mNow first stops periods from adding up. If mNow is 13:00 and the period
		// adds one hour, the result is 14:00 however many times the selection changes.
		mEtdCal.setTime(mNow.getTime());
		mEtdCal.add( period.unit, period.period );
		sdf.applyPattern("dd/MM/yyyy HH:mm");
		mTxtDepartAt.setText( sdf.format(mEtdCal.getTime()) );
	}
	
	protected void allowUpdate() 
	{
		// No validation is done, since the spinner always holds a period.
		performUpdate();
	}
	
	private void performUpdate() 
	{
		JobProgressor helper = new JobProgressor(this);
		JobStatusProgress jobStatusProgress = new JobStatusProgress();
		jobStatusProgress.jobDetails = mJob;
		// The progress date is when the screen opened, not when Confirm was pressed.
		jobStatusProgress.progressDate = mNow.getTime();
		jobStatusProgress.etd = mEtdCal.getTime();
		if (helper.executeDelayed(jobStatusProgress)) {
			setResult(Activity.RESULT_OK, new Intent());
			finish();
		}		
	}
}
