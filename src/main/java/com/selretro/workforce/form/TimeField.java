/*
 * A form field holding a time of day as "HH:mm" text in a non-editable box. Its button asks the
 * activity to show the dialog whose id is this view's id, and onTimeSet writes the picked time
 * back. setValue accepts "now" to fill in the current time, and getValueAsDate parses the text
 * back to a Date.
 */
package com.selretro.workforce.form;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeField extends LinearLayout {
	private static final String TAG = TimeField.class.getName();
	private EditText mEditText;
	private Activity mActivity;
	/**
	 * Uses the default locale and time zone; parsing gives a Date on the epoch day with only hour
	 * and minute set.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

	public TimeField(Activity context) {
		super(context);
		mActivity = context;
		setOrientation(VERTICAL);

		LinearLayout ll = new LinearLayout(mActivity);
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
		ll.setLayoutParams(new LayoutParams(-1, -2));
		ll.setOrientation(HORIZONTAL);
		addView(ll);

		mEditText = new EditText(mActivity);
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.7f);
		lparams.setMargins(2, 2, 2, 2);
		mEditText.setLayoutParams(lparams);
		mEditText.setText("");
		// Not clickable or focusable, so the text changes only through the button's dialog or
		// setValue.
		mEditText.setClickable(false);
		mEditText.setFocusable(false);
		ll.addView(mEditText);

		Button btn = new Button(mActivity);
		btn.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.3f));
		btn.setText("...");
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Activity.showDialog hands this id to the activity's onCreateDialog, so the
				// activity must build the picker for it.
				mActivity.showDialog(getId());	
			}
		});

		ll.addView(btn);
	}

	public Object getValue() {	
		return mEditText.getText().toString();
	}

	public void setValue(String value) {
		if (value == null) {
			value = "";
		}
		// "now" is matched ignoring case, so "NOW" also fills the current time.
		if (value.equalsIgnoreCase("now"))
			setNow();
		else
			mEditText.setText(value);
	}

	void onTimeSet(TimePicker view, int hourOfDay, int minute) {

		// Today's date is kept but the format prints only hour and minute; for example 9 and 5
		// give "09:05".
		final Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		mEditText.setText(sdf.format(c.getTime()));

	}

	public void setNow(){
		mEditText.setText(sdf.format(new Date()));
	}

	public Date getValueAsDate(){
		String tdStr = (String) getValue();
		Date theDate;
		try {
			// Empty or malformed text fails to parse; the error is logged and the current moment
			// returned, so an empty field reads as now.
			theDate = sdf.parse(tdStr);
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage(), e);
			theDate = new Date();
		}
		return theDate;
	}

	public void setTextColour(int colour) {
		mEditText.setTextColor(colour);
	}

	public void setBackgroundColour(int colour) {
		mEditText.setBackgroundColor(colour);
	}
}
