/*
 * Numeric text entry whose limits come from the component's minimum, maximum and decimal
 * attributes, with -1111 meaning no limit. Three checks work together. An InputFilter rejects
 * keystrokes that would make the text non-numeric or push it past the maximum. afterTextChanged
 * trims digits beyond the allowed decimal places. validate checks the minimum, the maximum, the
 * mandatory state and whether the text parses, both on focus loss and from isValid. getValue
 * returns an Integer when no decimals are allowed and a BigDecimal at the decimal scale otherwise.
 */
package com.selretro.workforce.ndr.uiconfig.widget;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.ndr.uiconfig.AbstractUIConfigFragment;
import com.selretro.workforce.ndr.uiconfig.xml.Component;

import java.math.BigDecimal;

public class NumericField extends AbstractField implements View.OnFocusChangeListener, TextWatcher {

	private int mDecimalPlace = 0;
	/**
	 * -1111 is the no-limit sentinel, the same value as InputFilterMinMax.NO_LIMIT, which every
	 * limit comparison tests for.
	 */
	private float mMinValue = -1111;
	private float mMaxValue = -1111;
	private String mMinTxt;
	private String mMaxTxt;
	
	public NumericField(AbstractUIConfigFragment fragment, Component component) {
		super(fragment);
		
		init(component);
	}

	@Override
	protected void init(Component component) {

		// Inflate the layout
		LayoutInflater inflater = LayoutInflater.from(mFragment.getContext());
		inflater.inflate(R.layout.uiconfig_text_field, this);

		mTxtLabel = (TextView) findViewById(R.id.txtLabel);

		// set text
		String labelStrValue = mFragment.getLabelText(component);
		mTxtLabel.setText(labelStrValue);

		// find edittext
		mEdtText = (EditText) findViewById(R.id.edtText);

		mMinTxt = (String) component.getAttribute("minimum");
		// An attribute that is not a number makes Float.parseFloat throw NumberFormatException out
		// of the constructor.
		mMinValue = mMinTxt != null ? Float.parseFloat(mMinTxt) : -1111;

		mMaxTxt = (String) component.getAttribute("maximum");
		mMaxValue = mMaxTxt != null ? Float.parseFloat(mMaxTxt) : -1111;

		String str = (String) component.getAttribute("decimal");
		mDecimalPlace = str != null ? Integer.parseInt(str) : 0;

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
			if (mMandatoryDesc == null) {
				mMandatoryDesc = "Warning: data is mandatory for field - " + mTxtLabel.getText();
			}
		}
		
		// Signed decimal keyboard; whether a decimal point is really allowed is decided by the
		// filter and afterTextChanged from mDecimalPlace.
		mEdtText.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL | EditorInfo.TYPE_NUMBER_FLAG_SIGNED);
		mEdtText.setFilters(new InputFilter[] { new InputFilterMinMax() });


		// The hint lists whichever limits are set, e.g. minimum 0 and maximum 100 give "Min:0
		// Max:100"; with neither it is empty.
		StringBuilder b = new StringBuilder();

		if (mMinTxt != null) {
			b.append("Min:").append(mMinTxt).append(" ");
		}

		if (mMaxTxt != null) {
			b.append("Max:").append(mMaxTxt);
		}
		mEdtText.setHint(b.toString());

		// Focus loss on this layout runs validate(false), so range warnings appear right away
		// while mandatory messages wait for isValid.
		setOnFocusChangeListener(this);
		mEdtText.addTextChangedListener(this);
		
		

		if (edtable) {
			setClickable(true);
			setFocusable(true);

		} else {
			setClickable(false);
			setFocusable(false);
			mEdtText.setEnabled(false);
		}

		mFieldname = (String) component.getAttribute("fieldname");

		// set value
		Object value = mFragment.getFieldValue(mFieldname);
		// Set last, after the filter and text watcher are attached, so a stored value is shown
		// through the same input handling as typed text.
		setValue(value);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {

		if (!hasFocus) {
			validate(false);
		}

	}

	@Override
	public void afterTextChanged(Editable editable) {

		int len = editable.length();
		// Trims one trailing character whenever the fraction has more digits than allowed, e.g.
		// with decimal 2, typing "1.234" leaves "1.23". The delete re-enters this watcher, which
		// then finds the count within range.
		if (len > 0) {
			int dec = numOfDecimal(editable.toString());
			if (dec > mDecimalPlace) {
				editable.delete(len - 1, len);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	/**
	 * Builds the text as it would read after the edit and rejects the edit when that text fails
	 * isInRange. Returning null keeps the edit, and returning "" drops the inserted characters.
	 * The minimum is not checked here, so values below it can be typed and are caught by validate.
	 */
	class InputFilterMinMax implements InputFilter {

		static final float NO_LIMIT = -1111;

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

			try {
				String str = buildInput(source, start, end, dest, dstart, dend);

				if (isInRange(str)) {
					return null;
				}

			} catch (NumberFormatException nfe) {
			}

			return "";
		}

		private String buildInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			String str = source.toString();
			String frontStr = dest.toString().substring(0, dstart);
			String lastStr = dest.toString().substring(dend);
			// Builds the text as it would read after the edit, with the replaced range up to dend
			// removed.
			return frontStr + str + lastStr;
		}

		private boolean isInRange(String str) {

			// A lone minus sign is allowed only when a negative number is possible; with no limits
			// both are -1111, so it passes.
			if (str.equals("-")) {
				if (Math.min(mMinValue, mMaxValue) < 0) {
					return true;
				} else {
					return false;
				}
			}

			if (str.equals(".")) {
				return mDecimalPlace > 0;
			}

			// A trailing point, as in "12.", is kept only when decimals are allowed; the length of
			// the fraction is checked by afterTextChanged.
			if (str.endsWith(".")) {
				return mDecimalPlace > 0;
			}

			float d = 0;
			try {
				d = Float.parseFloat(str);
			} catch (NumberFormatException e) {
				return false;
			}

			if (mMinValue == NO_LIMIT && mMaxValue == NO_LIMIT) {
				return true;
			}

			// With a maximum set, any negative value passes and a non-negative one must not exceed
			// it, e.g. maximum 100 accepts "99" and rejects "150".
			if (mMaxValue != NO_LIMIT) {

				if (d < 0) {
					return true;
				}

				if (d <= mMaxValue) {
					return true;
				} else {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Counts the characters after the first point: "12.345" stops with idx 3 of length 6 and
	 * returns 3, and text without a point returns 0.
	 */
	private int numOfDecimal(String str) {

		int count = str.length();
		int idx = 0;
		while (idx < count) {
			if (str.charAt(idx) == '.') {
				idx++;
				break;
			}
			idx++;
		}

		return count - idx;
	}

	@Override
	public Object getValue() {
		String str = mEdtText.getText().toString().trim();
		// A lone minus, left over from typing, counts as empty.
		if (str.equals("-")) {
			str = "";
		}
		// Empty text yields zero. With decimal 2, "3.456" becomes 3.46 by half-up rounding. With
		// decimal 0 the text goes to Integer.valueOf, so "12.5" throws NumberFormatException,
		// which validate catches.
		if (mDecimalPlace > 0) {
			BigDecimal bd = new BigDecimal(str.equals("") ? "0" : str);
			return bd.setScale(mDecimalPlace, BigDecimal.ROUND_HALF_UP);

		} else {
			return Integer.valueOf(str.equals("") ? "0" : str);
		}
	}

	@Override
	public void setValue(Object value) {

		if (value == null) {
			value = "";
		}
		mEdtText.setText(value.toString());

	}

	@Override
	public boolean isEmpty() {
		return mEdtText.getText().toString().trim().length() == 0;
	}
	
    /**
     * Range warnings are shown whatever displayMessage is, while mandatory messages need
     * displayMessage true. Text that cannot be parsed is cleared and reported as invalid input.
     * The final getValue call rejects text that parses as a float but not as the type getValue
     * returns.
     */
    @Override
    protected boolean validate(boolean displayMessage) {
    	
    	if (mMinValue != InputFilterMinMax.NO_LIMIT) {
			String txt = mEdtText.getText().toString();
			if (txt!=null && txt.length()>0){
				try {
					float val = Float.parseFloat(txt);
					if (val<mMinValue) {
						displayMessage(String.format("WARNING: inputted value (%s) for field %s, is less than the minimum value: %s", txt, mTxtLabel.getText(), mMinTxt));
						return false;
					}
				}catch(NumberFormatException ex) {
					displayMessage("INVALID INPUT");
					mEdtText.setText("");
					return false;
				}
			}else {
				if (mMandatory && displayMessage) {
					displayMessage(mMandatoryDesc);
					return false;
				}
			}
		}else {
			if (mMandatory && displayMessage && isEmpty()) {
				displayMessage(mMandatoryDesc);
				return false;
			}
		}
    	if (mMaxValue != InputFilterMinMax.NO_LIMIT) {
			String txt = mEdtText.getText().toString();
			if (txt!=null && txt.length()>0){
				try {
					float val = Float.parseFloat(txt);
					if (val>mMaxValue) {
						displayMessage(String.format("WARNING: inputted value (%s) for field %s, is greater than the maximum value: %s", txt, mTxtLabel.getText(), mMaxTxt));
						return false;
					}
				}catch(NumberFormatException ex) {
					displayMessage("INVALID INPUT");
					mEdtText.setText("");
					return false;
				}
			}else {
				if (mMandatory && displayMessage) {
					displayMessage(mMandatoryDesc);
					return false;
				}
			}
		}else {
			if (mMandatory && displayMessage && isEmpty()) {
				displayMessage(mMandatoryDesc);
				return false;
			}
		}
		try {
			getValue();
		} catch (NumberFormatException ex) {
			displayMessage("INVALID INPUT");
			mEdtText.setText("");
			return false;
		}
		return true;
    }
}
