/*
 * Base for form fields built as LinearLayouts. A subclass inflates its layout, sets mEdtText and
 * then runs init, which reads the label, mandatory, editable and type attributes from a Component.
 * The shared getters, setValue and isEmpty then work on the label TextView and mEdtText.
 * Editability follows the fragment's override and lock flags before the component's own attribute,
 * and a field that ends up read-only is never mandatory. isValid turns a false from the subclass's
 * validate into a MandatoryFieldException.
 */
package com.selretro.workforce.ndr.uiconfig.widget;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.ndr.uiconfig.AbstractUIConfigFragment;
import com.selretro.workforce.ndr.uiconfig.MandatoryFieldException;
import com.selretro.workforce.ndr.uiconfig.xml.Component;

public abstract class AbstractField extends LinearLayout implements UIConfigField{

	protected TextView mTxtLabel;
	protected TextView mEdtText;
	protected String mLabelFieldname;
	protected String mTypeFieldname;
	protected String mTypeValue;
	protected boolean mMandatory = false;
	protected String mMandatoryDesc;
	protected int mMinLength = -1;
	protected String mFieldname;
	protected AbstractUIConfigFragment mFragment;
	
	public AbstractField(AbstractUIConfigFragment fragment) {
		super(fragment.getContext());
		mFragment = fragment;
	}

	/**
	 * Returns whether the current content is acceptable; when displayMessage is true an
	 * implementation may show a toast saying why not.
	 */
	protected abstract boolean validate(boolean displayMessage);

	protected void loadLayout(int resourceId) {
        // Inflate the layout
		LayoutInflater inflater = LayoutInflater.from(mFragment.getContext());
    	inflater.inflate(resourceId, this);
	}
	
	/**
	 * Must run after loadLayout, because it looks up txtLabel among the inflated views; it does
	 * not assign mEdtText.
	 */
	protected void init(Component component) {
		
		
		mTxtLabel = (TextView) findViewById(R.id.txtLabel);
		String labelValue = mFragment.getLabelText(component);
		mTxtLabel.setText(labelValue);
		
		mLabelFieldname = (String) component.getAttribute("label-fieldname");
		mTypeFieldname = (String) component.getAttribute("type-fieldname");
		mTypeValue = (String) component.getAttribute("type");
		
		String str = (String) component.getAttribute("mandatory");
		mMandatory = str != null ? Boolean.parseBoolean(str) : false;

		
		// A missing editable attribute means editable. A fragment that overrides editability skips
		// the attribute, and a locked fragment forces read-only either way.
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
				// Default warning built from the label already shown, e.g. label "Qty" gives
				// "Warning: data is mandatory for field - Qty".
				mMandatoryDesc = "Warning: data is mandatory for field - " + mTxtLabel.getText();
			}
		}
		
		mFieldname = (String) component.getAttribute("fieldname");
	}
	
    @Override
	public Object getValue() {
		// Values are read and written in upper case, so typed lower-case text comes back
		// upper-cased.
		return mEdtText.getText().toString().toUpperCase();
	}


	@Override
	public void setValue(Object value) {
		if (value==null) {
			value="";
		}
		mEdtText.setText(value.toString().toUpperCase());

	}

	@Override
	public void isValid() throws MandatoryFieldException {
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
		return mEdtText.getText().toString().trim().length() == 0;
	}

	protected void displayMessage(String msg) {
		int duration = Toast.LENGTH_LONG;

		CustomToast toast = CustomToast.makeText(getContext(), msg, duration);
		toast.show();
	}

	@Override
	public String getFieldname() {
		return mFieldname;
	}

	@Override
	public String getLabelValue() {
		return mTxtLabel.getText().toString();
	}
	
	@Override
	public String getLabelFieldname() {
		return mLabelFieldname;
	}
	
	@Override
	public String getTypeValue() {
		// Falls back to "String" when the component had no type attribute.
		return mTypeValue == null ? "String" : mTypeValue;
	}
	
	@Override
	public String getTypeFieldname() {
		return mTypeFieldname;
	}

}
