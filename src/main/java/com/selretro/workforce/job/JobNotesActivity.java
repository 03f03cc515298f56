/*
 * Shows a job's engineer notes for editing, loading the job by the id passed in the intent. Save
 * writes the text into the job, stores it through the helper and closes the screen, while Cancel
 * closes it without storing anything.
 */
package com.selretro.workforce.job;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;

public class JobNotesActivity extends StdActivity {
	private EditText mEdtNotes;
	private JobDetails mJob;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.job_notes_view);
		Bundle extras = getIntent().getExtras();
		// Bundle.getInt returns 0 when the key is absent.
		Integer id = extras.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		
		mJob = JobDetails.findForId(getHelper(), id);
		
		mEdtNotes = (EditText)findViewById(R.id.edtNotes);
		mEdtNotes.setText(mJob.engJobNotes);
		
		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The notes are stored before the activity finishes.
				save();
				JobNotesActivity.this.finish();
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				JobNotesActivity.this.finish();
			}
		});
		
		setBackButtonAndTitle(R.string.jb_notes);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	private void save(){
		// Overwrites the job's notes with the whole field text, empty text included; update then
		// persists the job through the helper.
		mJob.engJobNotes = mEdtNotes.getText().toString();
		mJob.update(getHelper());
	}
	
	private void send(){
		save();
		try {
			Message msg = createMessage(ToUser.SERVER, ToDestination.JOBS_SERVICE);
			msg.setType("ENG_NOTES");
			msg.writeUTF("1");
			msg.writeUTF(mJob.jobNo);
			msg.writeInt(mJob.companyNo);
			msg.writeUTF(mEdtNotes.getText().toString());
			
			sendMessage(msg);
		} catch (Exception e){
			throw new RuntimeException(e);
		}
		
	}
}
