package com.selretro.workforce.job.progress;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.JobDetails;
import com.selretro.workforce.entities.job.staticcodes.JobStatusCode;
import com.selretro.workforce.entities.job.staticcodes.StatusProgressCode;

import java.util.Iterator;
import java.util.List;

/**
 * Class gives user a selection of the status codes for progressing a job
 */
public class ProgressSelectionActivity extends StdActivity {
	private JobDetails mJob;
    
	@Override
	protected boolean hasTitle() {
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.progress_selection_view);
	    
	    Bundle extras = getIntent().getExtras();
		// The extra is required; a missing extras bundle throws, and a missing key gives id 0.
		int index = extras.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		mJob = JobDetails.findForId(getHelper(), index);
        	
        LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout);
        LinearLayout view = (LinearLayout) View.inflate(ProgressSelectionActivity.this, R.layout.progress_selection_button, null);
		/**
		 * Need to set height and width from layout only with this View
		 */
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// An invisible spacer button first fixes the sizing of the list; it takes space but cannot
		// be seen or pressed.
		view.setVisibility(View.INVISIBLE);
        layout.addView(view);
		
		// One button per status the job may move to from its current status; an empty list leaves
		// only cancel.
		List<JobStatusCode> list = StatusProgressCode.findForStatusCode(getHelper(), mJob.jobStatus);
		Iterator<JobStatusCode> i = list.iterator();
		while(i.hasNext()) {
	    	final JobStatusCode JSC = i.next();
	        view = (LinearLayout) View.inflate(ProgressSelectionActivity.this, R.layout.progress_selection_button, null);
	        Button btn = (Button) view.findViewById(R.id.btn1);
	        btn.setText(JSC.description);
            // Drawable for the code's icon, shown at the button's left.
            int id = JobStatusCode.getImageResource(JSC.code);
        	Drawable img = getResources().getDrawable(id);
        	btn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        	btn.setText(JSC.description);
	        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        layout.addView(view);

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent resultIntent = new Intent();
					// The caller receives the chosen status code's id under "jobStatusCodeId".
					resultIntent.putExtra("jobStatusCodeId", JSC.id);
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
			});
		}
		
        Button button = (Button) findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
            }
        });
	}
	
}
