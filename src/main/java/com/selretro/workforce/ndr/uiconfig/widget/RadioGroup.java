/*
 * Single-choice field: it builds one RadioButton per radio-button child of the component inside an
 * Android RadioGroup and keeps each option's fieldvalue in the button tag. The value read back is
 * the checked button's tag in upper case. setValue checks the button whose tag matches ignoring
 * case, so stored values need not match the configured case.
 */
package com.selretro.workforce.ndr.uiconfig.widget;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.selretro.workforce.R;
import com.selretro.workforce.ndr.uiconfig.AbstractUIConfigFragment;
import com.selretro.workforce.ndr.uiconfig.MandatoryFieldException;
import com.selretro.workforce.ndr.uiconfig.xml.Component;

public class RadioGroup extends AbstractField {
	
	private android.widget.RadioGroup mRdGroup;
	
	public RadioGroup(AbstractUIConfigFragment fragment, Component component) {
		super(fragment);
		init(component);
	}


    @Override
	protected void init(Component component) {

        loadLayout(R.layout.uiconfig_radio_group);

		// super.init needs the inflated txtLabel, so the layout is loaded first; it also sets
		// mMandatory and mFieldname, which are used below.
		super.init(component);

		mRdGroup = (android.widget.RadioGroup) findViewById(R.id.rdGroup);

		// orientation
		String str = (String) component.getAttribute("orientation");
		int ori = (str != null && str.equals("vertical")) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
		
		// Editability is worked out again with the same rules as in super.init, here only to
		// decide whether the buttons respond to taps.
		boolean edtable = true;
		if (!mFragment.shouldOverrideEditable()){
			str = (String) component.getAttribute("editable");
			edtable = str != null ? Boolean.parseBoolean(str) : true;
		}
		if (mFragment.shouldLockEditable()){
			edtable = false;
		}

		mRdGroup.setOrientation(ori);

		Component rad = component.getChild();
		while (rad != null) {
			// Children of other types are skipped; the loop follows the getNext chain until it
			// reaches null.
			if (!rad.getType().equals("radio-button")) {
				rad = rad.getNext();
				continue;
			}

			String label = (String) rad.getAttribute("text");
			String radVal = (String) rad.getAttribute("fieldvalue");
			// Without a text attribute the fieldvalue also serves as the caption.
			label = label != null ? label : radVal;

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.setMarginStart(15);

			RadioButton rdbtn = new RadioButton(mFragment.getContext());
			rdbtn.setLayoutParams(lp);
			rdbtn.setText(label);
			// The id is derived from the caption so that getValue can find the checked button with
			// findViewById.
			rdbtn.setId(("rdBtn" + label).hashCode());
			rdbtn.setTag(radVal);
			
			rdbtn.setClickable(edtable);
			rdbtn.setFocusable(edtable);

			mRdGroup.addView(rdbtn);

			rad = rad.getNext();
		}

		Object value = mFragment.getFieldValue(mFieldname);
		setValue(value);

	}

    
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        ((RadioButton) view).isChecked();
    }
	
	
	@Override
	public boolean isEmpty() {
		return getValue() == null;
	}

    @Override
	public Object getValue() {
		int id = mRdGroup.getCheckedRadioButtonId();
		if (id != -1) {
			RadioButton rb = (RadioButton) findViewById(id);
			return rb.getTag().toString().toUpperCase();
		}
		return null;
	}

	@Override
	public void setValue(Object value) {

		if (value == null) {
			// Null leaves any current selection as it is.
			return;
		}

		RadioButton rb = null;
		for (int i = 0; i < mRdGroup.getChildCount(); i++) {
			rb = (RadioButton) mRdGroup.getChildAt(i);
			String tag = rb.getTag().toString();
			if (tag.equalsIgnoreCase(value.toString())) {
				rb.setChecked(true);
				break;
			}
		}

	}

	@Override
	public void isValid() throws MandatoryFieldException {
		if (!validate(true)) {
			throw new MandatoryFieldException();
		}
	}

	@Override
	protected boolean validate(boolean displayMessage) {

		// Only the mandatory check exists, and only when messages are requested, so an unanswered
		// mandatory group fails isValid.
		if (mMandatory && displayMessage) {
			if (getValue()==null) {
				displayMessage(mMandatoryDesc);
				return false;
			}
		}
		return true;
	}
	
	
}
