/*
 * Lets the user report a problem and an action against one plant item and sends them to the server
 * as a PLANTACTION_MSG. onCreate loads the item by the plantId extra and fills two spinners with
 * problem and action codes, each headed by a forList entry. A selection is recorded only when the
 * chosen code is valid. Save runs allowUpdate, which checks both codes and the comment length and
 * then asks for confirmation; Yes calls sendPlantAction, which writes the fields to a message in a
 * fixed order and finishes the activity.
 */
package com.selretro.workforce.plant;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.staticcodes.PlantActionCode;
import com.selretro.workforce.entities.job.staticcodes.PlantProblemCode;
import com.selretro.workforce.entities.plant.PlantItem;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;

import java.util.List;

public class PlantActionActivity extends StdActivity {

	private final String LOG_TAG = this.getClass().getSimpleName();
	
	/**
	 * Comments must be longer than this value, so at least two characters are needed.
	 */
	private final int MIN_COMMENTS = 1;
	
	private PlantItem mPlantItem;
	private int mJobId;
	
	private PlantProblemCode mPlantProblemCode;
	private PlantActionCode mPlantActionCode;
	private EditText mTxtComments;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plant_action);
		
		// get data from intent (i.e. machine reference)
		Bundle bundle = getIntent().getExtras();
        // get the item id
        int id = bundle.getInt("plantId");
        // Unlike the plantId key, the job id uses the full intent-extra key; it is only read when
        // sending.
        mJobId = bundle.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		
		// mPlantItem is used only in sendPlantAction, where its plantRef goes into the message.
		mPlantItem = PlantItem.findForId(getHelper(), id);
		
		// The Problem Code Drop Down
		List<PlantProblemCode> problems = null;
		Spinner sp = (Spinner) findViewById(R.id.spinner1);
		problems = PlantProblemCode.findAll(getHelper());
		final ArrayAdapter<PlantProblemCode> problemAdapter = new ArrayAdapter<PlantProblemCode>(this, android.R.layout.simple_spinner_item, problems);
		final PlantProblemCode noCodes = PlantProblemCode.forList();
		// Inserting the forList entry at position 0 makes it the spinner's initial selection.
		problemAdapter.insert(noCodes, 0);
		problemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(problemAdapter);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				PlantProblemCode problem = problemAdapter.getItem(arg2);
				// Only valid codes are stored, so choosing an invalid entry after a valid one
				// keeps the earlier code; mPlantProblemCode is never reset to null.
				if (problem.isValid()) {
					mPlantProblemCode = problem;
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
        // The Action Code Drop Down
		List<PlantActionCode> actions = null;
		sp = (Spinner) findViewById(R.id.spinner2);
		actions = PlantActionCode.findAll(getHelper());
		final ArrayAdapter<PlantActionCode> actionAdapter = new ArrayAdapter<PlantActionCode>(this, android.R.layout.simple_spinner_item, actions);
		// Same pattern as the problem spinner: a forList entry at position 0, and only valid picks
		// stored in mPlantActionCode.
		final PlantActionCode noActions = PlantActionCode.forList();
		actionAdapter.insert(noActions, 0);
		actionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(actionAdapter);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				PlantActionCode action = actionAdapter.getItem(arg2);
				if (action.isValid()) {
					mPlantActionCode = action;
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
		
		// comments
		mTxtComments = (EditText) findViewById(R.id.editText5);
		// cancel
		Button btn = (Button) findViewById(R.id.btnCancel);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		// send
		btn = (Button) findViewById(R.id.btnSave);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				allowUpdate();
			}
		});

		setBackButtonAndTitle(R.string.plant_action);
		
		return;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void allowUpdate() {
		boolean success = true;
        String message = "";

        // The checks run in order (problem code, then action code, then comments) and stop at the
        // first failure, so only one message is shown.
        if( success )
        {
            if (mPlantProblemCode == null) {
                message = "Please Select A Problem Code";
                success = false;
            }
        }

        if( success )
        {
            if (mPlantActionCode == null) {
                message = "Please select an action code";
                success = false;
            }
        }

        if( success )
        {
            // With MIN_COMMENTS at 1, empty and one-character comments fail; a two-character
            // comment such as ok passes because 2 > 1.
            if (!(mTxtComments.getText().length() > MIN_COMMENTS)) {
                message = "Please enter some comments";
                success = false;
            }
        }

		if (!success) {
			CustomToast.makeText(this, message, Toast.LENGTH_SHORT).show();
			return;
		}
			
		// Nothing is sent until the user taps Yes; the No handler does nothing.
		CustomDialog dialog = new CustomDialog(this);
		dialog.setTitle(getString(R.string.please_confirm))
			.setMessage(getString(R.string.plant_action_send) + "?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					sendPlantAction();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
	}
	
	private void sendPlantAction() {
		try {
			// The job is looked up again by mJobId so that its company number, job number and site
			// account can go into the message.
			JobDetails jobDetails = JobDetails.findForId(getHelper(), mJobId);
			
			Message message = createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
			message.setType("PLANTACTION_MSG");
			// Fields are written as UTF strings in a fixed order starting with version 1;
			// reordering these calls changes the message layout.
			message.writeUTF("1");		// version
			message.writeUTF(String.valueOf(jobDetails.companyNo));	// org no
			message.writeUTF(jobDetails.jobNo);		// job no
			message.writeUTF(jobDetails.siteDetails.accountNo);			// site
			message.writeUTF(mPlantItem.plantRef);	// machine ref
			message.writeUTF(mPlantProblemCode.code);	// problem code
			message.writeUTF(mPlantActionCode.code);	// action code
			message.writeUTF(mTxtComments.getText().toString());	// comments
			// finish runs only after sendMessage returns; any exception is logged and the activity
			// stays open with no notice to the user.
			sendMessage(message);
			finish();
		} catch (Exception exception) {
			Log.e(LOG_TAG, exception.getMessage(), exception);
		}
	}
}
