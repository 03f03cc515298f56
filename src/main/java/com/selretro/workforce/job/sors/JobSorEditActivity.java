/*
 * Edits the required and done quantities of one schedule-of-rate line on a job, either an existing
 * record or a new one built from a rate lookup. onCreate picks the mode from the JOB_SOR_ID extra.
 * A real id loads the saved line, while -1 copies the code, trimmed descriptions and unit from the
 * SchedOfRate named by SOR_ID, and attaches a JobDetails holding only the JOB_DETAILS_ID. The
 * screen shows the quantities with two decimals. Save validates the input and then creates or
 * updates according to the same id, and a successful Save or Cancel closes the screen.
 */
package com.selretro.workforce.job.sors;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.JobSchedOfRate;
import com.selretro.workforce.entities.job.staticcodes.SchedOfRate;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class JobSorEditActivity extends StdActivity {

	private final String LOG_TAG = getClass().getSimpleName();
	
	private JobSchedOfRate mJobSor;
	private EditText mEdtAuthorised;
	private EditText mEdtRequired;
	private EditText mEdtDone;
	
	/**
	 * Uses US symbols so the decimal separator is always '.', which BigDecimal can parse back on
	 * save; 3 is shown as 3.00 and 12.5 as 12.50.
	 */
	private DecimalFormat mDf = new DecimalFormat("###0.00", new DecimalFormatSymbols(Locale.US));
	/**
	 * -1 marks a new line; the same value later decides between create and update on save.
	 */
	private int mJobSorId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_sor_edit);
	    
		Bundle extras = getIntent().getExtras();
		
		mJobSorId = extras.getInt("com.selretro.workforce.intent.extra.JOB_SOR_ID", -1);
		if(mJobSorId != -1) {
			mJobSor = JobSchedOfRate.findForId(getHelper(), mJobSorId);
		} else {
			// As we've created a new one we need to get the lookup object using the id
			int sorId = extras.getInt("com.selretro.workforce.intent.extra.SOR_ID");
			int jobDetailsId = extras.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
			SchedOfRate sor = SchedOfRate.findForId(getHelper(), sorId);
			mJobSor = new JobSchedOfRate();
			mJobSor.code = sor.code;
			mJobSor.setDesc1(sor.desc1.trim());
			mJobSor.setDesc2(sor.desc2.trim());
			mJobSor.setDesc3(sor.desc3.trim());
			mJobSor.setDesc4(sor.desc4.trim());
			mJobSor.setDesc5(sor.desc5.trim());
			mJobSor.setUnitm(sor.getUnitM());
			JobDetails jobDetails = new JobDetails();
			// Only the id is set on this JobDetails; no other job fields are loaded.
			jobDetails.id = jobDetailsId; 
			mJobSor.jobDetails = jobDetails;
		}
		
		TextView txtCode = (TextView) findViewById(R.id.txtCode);
		TextView txtDescs = (TextView) findViewById(R.id.txtDesc);
		TextView txtUnitM = (TextView) findViewById(R.id.txtUnitM);
		TextView txtUnitMLbl = (TextView) findViewById(R.id.txtUnitMLbl);
		
		mEdtAuthorised = (EditText) findViewById(R.id.edtAuthorised);
		mEdtRequired = (EditText) findViewById(R.id.edtRequired);
		mEdtDone = (EditText) findViewById(R.id.edtDone);
		
		txtCode.setText(mJobSor.code.trim());
		txtDescs.setText(mJobSor.getAllDescriptions());
		// The unit label and value are hidden together when the unit is empty.
		if(!mJobSor.getUnitM().equals("")) {
			txtUnitM.setText(mJobSor.getUnitM());
			txtUnitM.setVisibility(View.VISIBLE);
			txtUnitMLbl.setVisibility(View.VISIBLE);
		} else {
			txtUnitM.setVisibility(View.GONE);
			txtUnitMLbl.setVisibility(View.GONE);
		}
		
		mEdtAuthorised.setText(mDf.format(mJobSor.qtyOrdered));
		mEdtRequired.setText(mDf.format(mJobSor.qtyRequired));
		mEdtDone.setText(mDf.format(mJobSor.qtyDone));
		
		final Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		final Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				allowUpdate();
			}
			
		});
		
		// Finally set title
		setBackButtonAndTitle(R.string.edit);
	}
	
	private void allowUpdate() {
		if(!isValidNumber(mEdtRequired)) {
			CustomToast.makeText(JobSorEditActivity.this, "Please enter the quantity required", Toast.LENGTH_SHORT).show();			
		} else if(!isValidNumber(mEdtDone)) {
			CustomToast.makeText(JobSorEditActivity.this, "Please enter the quantity done", Toast.LENGTH_SHORT).show();			
		} else { 
			// Both values are rounded to two places half-up before comparing and storing, so 2.345
			// becomes 2.35 and 2.344 becomes 2.34.
			BigDecimal required = new BigDecimal(mEdtRequired.getText().toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
			BigDecimal done = new BigDecimal(mEdtDone.getText().toString()).setScale(2, BigDecimal.ROUND_HALF_UP);
			// compareTo gives 1 only when done exceeds required, so equal quantities pass; for
			// example, required 4.00 with done 4.00 is saved.
			if(done.compareTo(required) == 1) {
				CustomToast.makeText(JobSorEditActivity.this, "Done quantity cannot be greater than required", Toast.LENGTH_SHORT).show();
			} else {
				// Not ideal to have add/update in one class but ...
				mJobSor.qtyRequired = required;
				mJobSor.qtyDone = done;
				// The choice comes from the id in the intent, not from any state of mJobSor.
				if(mJobSorId == -1)
					mJobSor.create(getHelper());
				else
					mJobSor.update(getHelper());
				// Return and it'll display the amendments
				finish();
			}
		}
	}
	
	/**
	 * Valid means BigDecimal can parse the text; blank text or letters throw NumberFormatException
	 * and give false.
	 */
	private boolean isValidNumber(EditText edt) {
		boolean isValid = false;
		try {
			new BigDecimal(edt.getText().toString());
			isValid =  true;
		} catch(NumberFormatException nfe) {
			// Not a number
		}
		return isValid;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// New lines start with focus on the required quantity, existing ones on the done quantity.
		if (mJobSorId == -1)
			mEdtRequired.requestFocus();
		else
			mEdtDone.requestFocus();
	}
}
