/*
 * A date entry widget made of a read-only text box that shows the date and a button that asks the
 * hosting activity to open the managed dialog whose id is this view's id. The chosen date comes in
 * through onDateSet, which writes it in the field's month-day-year pattern. getValueAsDate parses
 * that same text back into a Date.
 */
package com.selretro.workforce.form;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.selretro.workforce.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateField extends LinearLayout {
	
	private static final String TAG = DateField.class.getCanonicalName();

	private Activity mActivity;
	/**
	 * Month names follow the default locale, and parsing expects this same pattern, e.g. text like
	 * "Mar 07" followed by a four-digit year.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy");
	private EditText editText;

    public DateField(Activity context) {

    	super (context);   	
    	mActivity = context; 	
    	
    	setOrientation(VERTICAL);
    	
    	LinearLayout hPanel = new LinearLayout(mActivity);
    	hPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	hPanel.setOrientation(LinearLayout.HORIZONTAL);
    	addView(hPanel);

		// Create an edit field to contain the date 
    	editText = new EditText(mActivity);
    	editText.setTextAppearance(mActivity, R.style.EditStyle);
    	
    	/* === Set the layout weighting and margins === */
    	LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,0.70f);
		params.setMargins(2,2,2,2);
    	editText.setLayoutParams(params);
    	editText.setText("");
		// With clicks and focus off, the keyboard never opens, and dates arrive only through the
		// button, setValue or setToday.
		editText.setClickable(false);
		editText.setFocusable(false);
		hPanel.addView(editText);

		// Create a Date Selection Button
		Button dateButton = new Button(mActivity);
		LayoutParams smallParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,0.30f);
		dateButton.setLayoutParams(smallParams);
		dateButton.setText("...");
    	dateButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	// The dialog id is this view's id, so two date fields with the same id would open
            	// the same dialog.
            	mActivity.showDialog(getId());
            }});
    	
    	hPanel.addView(dateButton);

    }

    public Object getValue() {
    	return editText.getText().toString();
    }

    public void setValue(String value) {
    	if(value == null) {
    		value = "";
        }
        /* Check to see if today's date is required */
    	if(value.equalsIgnoreCase("today")) {
            setToday();
        }
        else {
        	editText.setText(value);
        }
    }
    
    public void onDateSet(DatePicker arg0, int year, int monthOfYear, int dayOfMonth) {
    	Calendar cal = Calendar.getInstance();
    	cal.set(Calendar.YEAR,year);
    	// monthOfYear is zero-based like Calendar.MONTH, so month 0 with day 7 formats as "Jan 07"
    	// plus the year.
    	cal.set(Calendar.MONTH,monthOfYear);
    	cal.set(Calendar.DAY_OF_MONTH,dayOfMonth);
    	editText.setText(sdf.format(cal.getTime()));
   }

    public void setToday() {
    	editText.setText(sdf.format(new Date()));    	
    }

	public Date getValueAsDate() {

		String date = (String)getValue();
		Date res;
		try {
			res = sdf.parse(date);
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage(), e);
			// Empty or unparsable text is logged, and the method then returns the current date and
			// time instead of null.
			res = new Date();
		}

		return res;
	}

	public void setTextColour(int colour) {
		editText.setTextColor(colour);
	}

	public void setBackgroundColour(int colour) {
		editText.setBackgroundColor(colour);
	}
	
}
