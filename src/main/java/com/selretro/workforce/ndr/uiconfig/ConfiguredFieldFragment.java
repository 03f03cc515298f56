/*
 * Shows the fields tied to one value of a configured field. newInstance packs the component, the
 * current value, the entity class name, the bound object and the override flag into arguments.
 * onCreate unpacks them, and onCreateView adds only the text and numeric children whose mask
 * equals that value. Its widgets join the inherited map, so the activity's updateFields writes
 * them back like any page field.
 */
package com.selretro.workforce.ndr.uiconfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selretro.workforce.ndr.uiconfig.xml.Component;

import java.io.Serializable;

public class ConfiguredFieldFragment extends AbstractUIConfigFragment {
	
	private static final String TAG = ConfiguredFieldFragment.class.getSimpleName();
	
	private String mFieldValue;

	public static ConfiguredFieldFragment newInstance(Component component, 
			String configuredFieldValue, String myclass, Object data, boolean overrideEditable) {
		ConfiguredFieldFragment fragment = new ConfiguredFieldFragment();
		Bundle args = new Bundle();
		args.putSerializable("com.selretro.workforce.intent.extra.EXTRA_UICONFIG_COMPONENT", component);
		fragment.setArguments(args);
		
		args.putSerializable("com.selretro.workforce.intent.extra.EXTRA_UICONFIG_COMPONENT", component);
		args.putString("com.selretro.workforce.intent.extra.EXTRA_UICONFIG_CONFIGURED_FIELD_VALUE", 
				configuredFieldValue);
		args.putBoolean("com.selretro.workforce.intent.extra.EXTRA_UICONFIG_OVERRIDE_EDITABLE", 
				overrideEditable);
		args.putString("myclass", myclass);
		// data must implement Serializable, or this cast throws ClassCastException.
		args.putSerializable("mydata", (Serializable)data);
		
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		mComponent = (Component)args.getSerializable("com.selretro.workforce.intent.extra.EXTRA_UICONFIG_COMPONENT");
		mFieldValue = args.getString("com.selretro.workforce.intent.extra.EXTRA_UICONFIG_CONFIGURED_FIELD_VALUE");
		mOverrideEditable = args.getBoolean("com.selretro.workforce.intent.extra.EXTRA_UICONFIG_OVERRIDE_EDITABLE");
		
		String myclass = args.getString("myclass");
		// Without a resolvable class name, mEntity and mObject stay null.
		if (myclass == null)
			return;
		
		try {
			mEntity = Class.forName(myclass);
		} catch (ClassNotFoundException ex) {
			return;
		}
		mObject = args.getSerializable("mydata");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		LinearLayout mainLayout = new LinearLayout(getActivity());
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		Component child = mComponent.getChild();
		while (child != null) {
			String sVisible = (String)child.getAttribute("visible");
			// A missing visible attribute means visible; any text other than true, ignoring case,
			// hides the child.
			boolean visible = sVisible != null ? Boolean.parseBoolean(sVisible) : true;
			if (visible) {				
				String mask = (String)child.getAttribute("mask");				
				// Every visible child must carry a mask attribute. With the value "A", a child
				// masked "A" is shown and one masked "B" is skipped. Other child types are
				// ignored.
				if (mask.equals(mFieldValue) == true) {
					if (child.getType().equals("text-field"))
						addTextField(mainLayout, child);
					else if (child.getType().equals("numeric-field"))
						addNumericField(mainLayout, child);
				}
			}
			child = child.getNext();
		}
		
		return mainLayout;
	}
}
