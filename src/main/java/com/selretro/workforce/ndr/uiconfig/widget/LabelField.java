/*
 * Read-only caption for a form: it inflates the label layout and shows the fragment's label text
 * for the component. It extends LinearLayout directly, not AbstractField, so it has no value,
 * validation or field name.
 */
package com.selretro.workforce.ndr.uiconfig.widget;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.ndr.uiconfig.AbstractUIConfigFragment;
import com.selretro.workforce.ndr.uiconfig.xml.Component;

public class LabelField extends LinearLayout {

	protected TextView mTxtLabel;
	protected AbstractUIConfigFragment mFragment;
	
	public LabelField(AbstractUIConfigFragment fragment, Component component) {
		super(fragment.getContext());
		mFragment = fragment;
		
		init(component);
	}

	protected void init(Component component) {
        // Inflate the layout
		LayoutInflater inflater = LayoutInflater.from(mFragment.getContext());
    	inflater.inflate(R.layout.uiconfig_label_field, this);

		mTxtLabel = (TextView) findViewById(R.id.txtLabel);

		// set text
		String labelStrValue = mFragment.getLabelText(component);
		mTxtLabel.setText(labelStrValue);
		
	}

}
