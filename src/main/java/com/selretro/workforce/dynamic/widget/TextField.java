/*
 * Builds a text input from a parsed Component's attributes and checks the entered text on demand.
 * The constructors store the owning fragment before calling init. init reads minlength, maxlength,
 * mandatory, editable and mandatory-desc, then sets a length filter and a hint and decides whether
 * the field can take focus. Later, isValid runs validate, which shows a long toast and fails when
 * a mandatory field is empty or the text is shorter than minlength.
 */
package com.selretro.workforce.dynamic.widget;

import android.text.Editable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.dynamic.AbstractDynamicFragment;
import com.selretro.workforce.dynamic.MandatoryFieldException;
import com.selretro.workforce.dynamic.xml.Component;

public class TextField extends EditText implements DynamicField {
	//minlength maxlength mandatory
	private String mMandatoryDesc;
	private String mLabelTxt;
	/**
	 * -1 means no minimum length, and validate then skips the length check.
	 */
	private int mMinLength = -1;
	private boolean mMandatory = false;
	private AbstractDynamicFragment mFragment;


	/**
	 * Each constructor assigns mFragment before init, because init asks the fragment about
	 * editability and label text.
	 */
	public TextField(AbstractDynamicFragment frag, AttributeSet attrs, int defStyle, Component c) {
		super(frag.getActivity(), attrs, defStyle);
		mFragment=frag;
		init(c);
	}

	public TextField(AbstractDynamicFragment frag, AttributeSet attrs, Component c) {
		super(frag.getActivity(), attrs);
		mFragment=frag;
		init(c);
	}

	public TextField(AbstractDynamicFragment frag, Component c) {
		super(frag.getActivity());
		mFragment=frag;
		init(c);
	}

	private void init(Component c) {
		String s = null;
		s  = (String) c.getAttribute("minlength");
		// A non-numeric minlength throws NumberFormatException out of the constructor.
		mMinLength = s!=null ? Integer.parseInt(s) : -1;
		
		String maxLengthStr = (String) c.getAttribute("maxlength");
		if (maxLengthStr != null) {
			int maxLen = Integer.parseInt(maxLengthStr); 
			InputFilter filterArray[] = new InputFilter[1]; 
			filterArray[0] = new InputFilter.LengthFilter(maxLen);
			// Replaces any existing filters; with maxlength 10 the widget refuses input beyond 10
			// characters.
			setFilters(filterArray);
		}
		
		StringBuilder hintTxt = new StringBuilder();
		if (s != null) { //TODO localised strings
			hintTxt.append("Min-length:").append(s).append(" ");
		}
		if (maxLengthStr != null) {
			hintTxt.append("Max-length:").append(maxLengthStr);
		}
		// For minlength 3 and maxlength 10 the hint reads "Min-length:3 Max-length:10"; with
		// neither attribute the hint is empty.
		setHint(hintTxt.toString());
		
		s = (String) c.getAttribute("mandatory");
		mMandatory = s!=null ? Boolean.parseBoolean(s) : false;
		
		//See if we should override editable from here.
		boolean editable = true;
		// When the fragment overrides editability, the component's editable attribute is ignored
		// and the field starts editable; a lock from the fragment then wins over both.
		if (!mFragment.shouldOverrideEditable()) {
			s = (String) c.getAttribute("editable");
			editable = s!=null ? Boolean.parseBoolean(s) : true;
		} 
		if (mFragment.shouldLockEditable()) {
			editable = false;
		}
		
		mLabelTxt = mFragment.getLabelText(c);
		
		// A field the user cannot edit cannot be filled in, so it is never treated as mandatory.
		if (mMandatory && !editable)
			mMandatory = false;
			
		if (mMandatory) {
			s = (String) c.getAttribute("mandatory-desc");
			// The default message names the field by the label the fragment supplies.
			mMandatoryDesc = s != null ? s : "Warning: data is mandatory for field - " + mLabelTxt;
		}
		
		
		setClickable(editable);
		setFocusable(editable);
		
	}
	
	@Override
	public Object getValue() {
		return getText().toString();
	}

	@Override
	public void setValue(Object value) {
		if (value == null) value = "";
		setText(value.toString());
	}
	@Override
	public void isValid() throws MandatoryFieldException {
		// Always applies the mandatory rule; a failed check has already shown its toast before the
		// exception is thrown.
		if (!validate(true)) {
			throw new MandatoryFieldException();
		}
	}
	
	@Override
	public boolean isMandatory() {
		return mMandatory;
	}
	
	@Override
	public boolean isEmpty() {
		Editable editable = getText();
		// Whitespace-only text counts as empty here.
		return (editable.toString().trim().length() == 0);
	}

    /*
     * Basic field validation returning a boolean, and takes a boolean which determines whether to
     * perform the mandatory check.
     */
	private boolean validate(boolean checkMandatory) {
		if (mMinLength != -1 || mMandatory) {
			Editable editable = getText();
			String s = editable.toString();
			// Empty text passes the minimum-length rule, so a non-mandatory field with minlength 3
			// may be left blank.
			if (s == null || s.length() <= 0) {
				if (mMandatory && checkMandatory) {
					displayMessage(mMandatoryDesc);
					return false;
				}
				return true;
			}
			// With minlength 3, "ab" fails and the toast names the text, the label and the limit.
			if (s.length() < mMinLength) {
				//TODO localised strings, and clean
				String message = String.format("WARNING: inputted text (%s) for field %s, needs to be at least %d characters:",
						s,mLabelTxt,mMinLength);
				displayMessage(message);
				return false;
			}
			
		}
		return true;
	}

	private void displayMessage(String message) {
        CustomToast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
	}

}
