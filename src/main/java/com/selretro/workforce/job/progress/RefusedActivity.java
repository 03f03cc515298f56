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
import com.selretro.workforce.R;
import com.selretro.workforce.entities.job.JobStatus;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.entities.job.staticcodes.RefuseCode;

import java.util.List;

/**
 * Class updates the job status
 */
public class RefusedActivity extends AbstractProgressActivity {
    /**
     * At least five characters of reason are required.
     */
    private final int MIN_COMMENTS = 5;
	private EditText mEdtComments;
	private ArrayAdapter<RefuseCode> mDataAdapter;
    private RefuseCode mRefuseCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_refused);

		Spinner spinner = (Spinner) findViewById(R.id.spinner);
		List<RefuseCode> refuseCodeList = RefuseCode.findAll(getHelper());
        // Create an ArrayAdapter using the string array and a default spinner layout
		mDataAdapter = new ArrayAdapter<RefuseCode>(this, android.R.layout.simple_spinner_item, refuseCodeList);
		// Index 0 holds the placeholder entry; it is rejected by its "Please Select" description.
		mDataAdapter.insert(RefuseCode.forList(), 0);
        // Specify the layout to use when the list of choices appears
		mDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spinner.setAdapter(mDataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mRefuseCode = mDataAdapter.getItem(position);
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
		checkFormsBefore();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    /**
     * Refuse before if the job is still at received status, otherwise refuse after
     */
	@Override
	protected Integer getStatusCode() {
        // Refusal while still at received status records refuse-before; at any later status it is
        // refuse-after.
        boolean received = JobStatus.getValue(mJob.jobStatus.code).equals(JobStatus.RECEIVED);
        return Integer.parseInt(JobStatus.getValue(received ? JobStatus.REFUSE_BEFORE : JobStatus.REFUSE_AFTER));
	}

	/**
	 * Validates the input; invalid input is reported to the user, otherwise
	 * the selection is confirmed if required and the job progressed
	 */
	@Override
	protected void allowUpdate() {
        boolean ok = true;
        String reason = "";

		// A null code or the placeholder both count as no selection.
		if(!(mRefuseCode != null && !mRefuseCode.description.equals("Please Select"))) {
			reason = "Please select a refuse code";
			ok = false;
		}
        if (ok && mEdtComments.getText().length() < MIN_COMMENTS) {
            ok = false;
            // The minimum is padded to two places, e.g. " 5".
            reason = "Please enter reason for refusal" + " - Minimum " + String.format("%2d", MIN_COMMENTS);
        }

        if (!ok) {
			CustomToast.makeText(this, reason, Toast.LENGTH_SHORT).show();
		} else {
        	/**
        	 * If have confirmation setting, allow user to confirm
        	 */
    		if(((App) getApplicationContext()).validateSelection()) {
	        	CustomDialog customDialog = new CustomDialog(this);
	        	customDialog.setTitle("Refused Code Selection");
	            customDialog.setMessage(String.format("You have selected code: %s - %s. Are you sure you wish to continue?",
	            		mRefuseCode.code, mRefuseCode.description));
	            customDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						performUpdate();
					}
                });
	            customDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
                });
	            customDialog.show();
        	} else {
        		performUpdate();
        	}
		}
    }

	private void performUpdate() {
    	JobProgressor jp = new JobProgressor(this);
    	
        JobStatusProgress jsp = new JobStatusProgress();
        jsp.jobDetails = mJob;
        jsp.progressDate = new java.util.Date();
		// Format leaves a trailing space after the comment text.
		jsp.progressComment = String.format("%s %s: %s ",
				mRefuseCode.code, mRefuseCode.description, mEdtComments.getText().toString());

		// Forms after are only checked when the refusal was recorded.
		if(jp.executeRefuse(jsp, mJob.jobStatus)) {
			checkFormsAfter();
    	}
    }
    
}
