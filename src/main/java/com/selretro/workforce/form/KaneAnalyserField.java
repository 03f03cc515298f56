/*
 * A form control that links the form to a bluetooth Kane analyser and fills the form's controls
 * from its readings. It shows a row with a Connect button, which starts a scan, and a Request Data
 * button, which starts disabled and asks the analyser for data. KaneAnalyser reports back through
 * the KaneCallback methods, which change buttons, show toasts or set control values. Each of those
 * methods posts its UI work with runOnUiThread, so they can be called from any thread. Detaching
 * the view disconnects the analyser.
 */
package com.selretro.workforce.form;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selretro.workforce.R;
import com.selretro.workforce.bluetooth.ble.kane.KaneAnalyser;
import com.selretro.workforce.bluetooth.ble.kane.KaneCallback;
import com.selretro.workforce.bluetooth.ble.kane.KaneValues;

import java.util.ArrayList;

public class KaneAnalyserField extends LinearLayout implements KaneCallback {

	private final String TAG = getClass().getSimpleName();
	
	private FormActivity mActivity;
	private FormHelper mFormHelper;
	private Button mBtnAnalyserConnect;
	private Button mBtnAnalyserRequest;
	private KaneAnalyser mKaneAnalyser;
	
    public KaneAnalyserField (FormActivity context, FormHelper helper, Component form) {
        super(context);
        mActivity = context;
        mFormHelper = helper;
        String dataType = (String) form.getAttribute("datatype");
        // The form's datatype attribute is passed to the analyser, together with this view as its
        // callback.
        mKaneAnalyser = new KaneAnalyser(mActivity,dataType, this);
        setOrientation(LinearLayout.VERTICAL);
        
        LinearLayout lin = new LinearLayout( mActivity );
		LayoutParams params1 = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT
				);
		lin.setLayoutParams( params1 ); 
		lin.setOrientation( LinearLayout.HORIZONTAL );
		addView(lin);
			
		// Connect
    	mBtnAnalyserConnect = new Button( mActivity );
		// Both buttons have width 0 and weight 0.4. With no weightSum set, the row's space is
		// split by weight, so each button gets half.
		LayoutParams params2 = new LayoutParams(
				0, // width is given by the weight
				LayoutParams.WRAP_CONTENT,
				0.4f
				);
    	mBtnAnalyserConnect.setLayoutParams( params2 );
    	enableButton(true, "Connect");
    	mBtnAnalyserConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mKaneAnalyser.startScan();
			}
    	});
		lin.addView(mBtnAnalyserConnect);
			    	
		// Request 
		mBtnAnalyserRequest = new Button( mActivity );
	   	LayoutParams params3 = new LayoutParams(
				0, // width is given by the weight
				LayoutParams.WRAP_CONTENT,
				0.4f
				);
	   	mBtnAnalyserRequest.setLayoutParams( params3 );
	   	// false selects the Request Data button, so requesting stays disabled until the analyser
	   	// calls enableButton for it.
	   	disableButton(false, "Request Data");
	   	mBtnAnalyserRequest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mKaneAnalyser.requestData();
			}
	   	});
	   	lin.addView( mBtnAnalyserRequest );
	   	
    }
	
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.i(TAG, "View is now attached");
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow(); 
        Log.i(TAG, "View is now detached, and about to be destroyed");
        // Disconnects whenever the view leaves the window, so re-attaching it would require a new
        // Connect press.
        this.mKaneAnalyser.disconnect();
    }

    /**
     * Display message
     */
    @Override
	public void show(final String msg) {
    	mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		Toast.makeText( mActivity, msg, Toast.LENGTH_SHORT).show();
            }
    	});
	}

    /**
     * Called when scan stops
     */
    @Override
	public void scanStopped() {
    	mActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
            	// Only re-enables the Connect button. Its label and background stay as last set.
            	mBtnAnalyserConnect.setEnabled(true);
            }
    	});
	}

    @Override
    public void enableButton(boolean connect, final String title) {
    	// connect chooses the button: true means Connect and false means Request Data. Text,
    	// background and enabled state are changed together on the UI thread.
    	final Button btn = connect ? mBtnAnalyserConnect : mBtnAnalyserRequest;
    	mActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                btn.setText(title);
                btn.setBackgroundDrawable( getResources().getDrawable(R.drawable.blue_button) );
                btn.setEnabled( true );
            }
    	});
    }
    
    @Override
    public void disableButton(boolean connect, final String title) {
    	final Button btn = connect ? mBtnAnalyserConnect : mBtnAnalyserRequest;
    	mActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
        		btn.setText(title);
        		btn.setBackgroundDrawable( getResources().getDrawable(R.drawable.cancel_button) );
        		btn.setEnabled(false);
            }
    	});
    }
    
    @Override
    public void setData(KaneValues values) {

		if (mActivity.forms.size() == 0) {
			Log.e(TAG, "Form Stack Empty!");
			return;
		}
		Component form = mActivity.forms.peek();
		ArrayList<Component> list = new ArrayList<Component>();
		// Collects every descendant of the top form that has a name attribute, the same way
		// FGAFormHelper.updateData does.
		mFormHelper.findDescByAttribute(form, "name", list);
		for (int i = 0; i < list.size(); i++) {
			
			final Component target = list.get(i);
			
			String type = target.getType();
			// Unlike the FGA path, comboboxes are also skipped, so analyser values never change a
			// combobox.
			if (type.equals("form") || type.equals("page") || type.equals("panel") || type.equals("button") || 
					type.equals("label") || type.equals("table") || type.equals("combobox") )
			{
				continue;
			}
			
			String bind = (String) target.getAttribute("bind"); // fields may exist that aren't bound to the DB
			if ( bind == null || bind.equals("true") ) { // control is meant to be bound to DB
				if ((View) target.getData() != null) {

					String attrName = (String) target.getAttribute("name");
					// A control is set only if the analyser has a value for its name. Controls
					// without a value keep what they already hold.
					final String value = (String) values.getValue(attrName);
					if (value != null) {
						Log.d(TAG, attrName + " -> " + value);
				    	// Each value is posted to the UI thread as its own task, so the controls
				    	// are updated after this loop returns.
				    	mActivity.runOnUiThread( new Runnable() {
				            @Override
				            public void run() {
								mFormHelper.setControlValue(target, value);
				            }
				    	});
					}
				}
			}
		}
		
    }
    
}
