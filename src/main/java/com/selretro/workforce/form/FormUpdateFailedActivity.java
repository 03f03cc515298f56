/*
 * Shows a dialog saying that a form could not be updated because unsent forms exist for a job, and
 * closes when OK is pressed. onCreate reads the form id and job reference from the intent extras
 * and looks up the form's title. onResume then builds the message and shows the dialog.
 */
package com.selretro.workforce.form;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.selretro.workforce.CustomDialog;
import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.job.staticcodes.FormDetailCode;

/**
 * Purpose: to inform user that a form could not be updated because unsent forms exist for the job.
 * 
 */
public class FormUpdateFailedActivity extends StdActivity {

	private String mJobRef;
	private FormDetailCode mFormDetailCode; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // An empty view fills the screen, so the dialog is the only visible content.
        View v = new View(this);
        setContentView(v);

	    Bundle extras = getIntent().getExtras();
	    // getInt returns 0 when the extra is missing, and findForId then receives that 0.
	    int formId = extras.getInt("com.selretro.workforce.intent.extra.FORM_DETAIL_ID");
	    mJobRef = extras.getString( "com.selretro.workforce.intent.extra.JOB_REF" );
	    mFormDetailCode = FormDetailCode.findForId(getHelper(), formId); 
	}
	
	@Override
	protected boolean hasTitle()
	{
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

        // The message is rebuilt and the dialog shown on every resume.
        String msg = String.format( 
        		"Unable to update form %s." 
        		+ " Unsent forms exist for %s." 
        		+ " Please send all unsent forms and request a further update"  
                , mFormDetailCode.title, mJobRef );
        
        CustomDialog cd = new CustomDialog( this );
        cd.setTitle( getString( R.string.failed_formlet_update ) ).
            setMessage( msg ).
            setPositiveButton("OK", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                        	   closeMe();
                           }
                       }).show();
	}
	
	private void closeMe() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
