/*
 * Shows a date as text in an EditText that opens a date-picker dialog when tapped, and converts
 * between Date values and that text with one SimpleDateFormat. The constructor creates the
 * formatter before init, because init loads the stored value through setValue, which formats with
 * it. init first swaps in the component's own pattern. getValue parses the text with that same
 * pattern, so the shown text and the Date stay in step.
 */
package com.selretro.workforce.ndr.uiconfig.widget;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.dynamic.widget.DateDialogFragment;
import com.selretro.workforce.ndr.uiconfig.AbstractUIConfigFragment;
import com.selretro.workforce.ndr.uiconfig.xml.Component;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateField extends AbstractField {

	private static final String TAG = DateField.class.getName();
	private SimpleDateFormat sdf;

	public DateField(AbstractUIConfigFragment fragment, Component component) {
		super(fragment);
		// Placeholder pattern; init replaces it with the component's format attribute or
		// dd/MM/yyyy before any value is formatted.
		sdf = new SimpleDateFormat("MMM dd yyyy");

		init(component);
	}

	@Override
	protected void init(Component component) {

		// Inflate the layout
		LayoutInflater inflater = LayoutInflater.from(mFragment.getContext());
    	inflater.inflate(R.layout.uiconfig_date_field, this);

		mTxtLabel = (TextView) findViewById(R.id.txtLabel);

		// set text
		String labelStrValue = mFragment.getLabelText(component);
		mTxtLabel.setText(labelStrValue);

		// find edittext
		mEdtText = (EditText) findViewById(R.id.edtText);

		// date format
		String str = (String) component.getAttribute("format");
		str = str == null ? "dd/MM/yyyy" : str;
		sdf.applyPattern(str);

		mFieldname = (String) component.getAttribute("fieldname");

		// set value
		Object date = mFragment.getFieldValue(mFieldname);
		// Loads the stored value before the mandatory and editable attributes are read; setValue
		// casts a non-null value to Date for formatting.
		setValue(date);

		// mandatory
		str = (String) component.getAttribute("mandatory");
		mMandatory = str != null ? Boolean.parseBoolean(str) : false;

		boolean edtable = true;
		if (!mFragment.shouldOverrideEditable()) {
			str = (String) component.getAttribute("editable");
			edtable = str != null ? Boolean.parseBoolean(str) : true;
		}
		if (mFragment.shouldLockEditable()) {
			edtable = false;
		}
		if (mMandatory && !edtable) {
			//if the field is not editable, then mandatory is disabled
			mMandatory = false;
		}
		
		if (mMandatory){
			mMandatoryDesc = (String) component.getAttribute("mandatory-desc");
			String labelStrValue1 = mFragment.getLabelText(component);
			if (mMandatoryDesc == null) {
				mMandatoryDesc = "Warning: data is mandatory for field - " + labelStrValue1;
			}
		}
		if (edtable) {
			mEdtText.setClickable(true);
			// Not focusable, so tapping never brings up the keyboard; the click listener below is
			// the only way to change the date.
			mEdtText.setFocusable(false);
			setEnabled(true);

			mEdtText.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Seeds the dialog with the date currently shown, or null when the text is
					// empty or does not parse.
					Date value = (Date) getValue();
					DateDialogFragment dialog = DateDialogFragment.newInstance(value);
					dialog.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {
						
						@Override
						public void dateDialogFragmentDateSet(Calendar c) {
							// The picked Calendar is written back through setValue, so the text
							// uses this field's pattern.
							setValue(c.getTime());		
						}
					});
					dialog.show(mFragment.getSupportFragmentManager(), "date picker dialog fragment");
				}
			});



		}
		else {
			mEdtText.setClickable(false);
			mEdtText.setFocusable(false);
			setEnabled(false);
		}

	}

    @Override
	public Object getValue() {

		String str = mEdtText.getText().toString().trim();
		Date date = null;
		try {
			// Empty text gives null; text that does not match the pattern is logged and also gives
			// null.
			date = str.equals("") ? null : sdf.parse(str);
		} catch (ParseException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		return date;
	}

	@Override
	public void setValue(Object value) {

		if (value == null) {
			mEdtText.setText("");
		} else {
			String str = sdf.format((Date) value);
			mEdtText.setText(str);
		}
	}

	@Override
	public boolean isEnabled() {
		super.isEnabled();
		// Reports the EditText's state, which setEnabled keeps in step with this layout.
		return mEdtText.isEnabled();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mEdtText.setEnabled(enabled);
		
		if (enabled) {
			// An arrow drawable marks an enabled date as tappable; disabling removes it.
			mEdtText.setCompoundDrawables(null, null, getResources().getDrawable(R.drawable.mwf_arrow_right), null);
		}else {
			mEdtText.setCompoundDrawables(null, null, null, null);
		}
	}

    @Override
    protected boolean validate(boolean displayMessage) {
        // Accepts every state, so isValid never throws and no mandatory message is shown for a
        // date field.
        return true;
    }
}
