/*
 * Shows the sub-fields of a configured-fields component that match one selected value. newInstance
 * packs the component, the selected value, the entity class name and the entity object into the
 * arguments, and onCreate unpacks them. onCreateView then adds a text or numeric widget for each
 * visible child whose mask attribute equals the selected value.
 */
package com.selretro.workforce.dynamic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.selretro.workforce.dynamic.xml.Component;

import java.io.Serializable;

public class ConfiguredFieldFragment extends AbstractDynamicFragment {
	private static final String TAG = ConfiguredFieldFragment.class.getSimpleName();
	private String mFieldValue;

	/**
	 * The entity object is stored as Serializable, so it must implement Serializable or the cast
	 * fails. The entity is passed as a class name and resolved again in onCreate.
	 */
	public static ConfiguredFieldFragment newInstance(Component component, String fieldValue, String entity, Object object, boolean overrideEditable) {
		ConfiguredFieldFragment fragment = new ConfiguredFieldFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_COMPONENT", component);
		fragment.setArguments(bundle);
    	bundle.putSerializable("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_COMPONENT", component);
    	bundle.putString("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_CONFIGURED_FIELD_VALUE", fieldValue);
   	    bundle.putBoolean("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_OVERRIDE_EDITABLE", overrideEditable);
    	bundle.putString("myclass", entity);
    	bundle.putSerializable("mydata", (Serializable) object);
		fragment.setArguments(bundle);
		return fragment;
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle bundle = getArguments();
            mComponent = (Component) bundle.getSerializable("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_COMPONENT");
            mFieldValue = bundle.getString("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_CONFIGURED_FIELD_VALUE");
            mOverrideEditable = bundle.getBoolean("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_OVERRIDE_EDITABLE");
            
	    // Without a class name, or if the class cannot be loaded, onCreate returns early and
	    // leaves mEntity and mObject null.
	    String s = bundle.getString("myclass");
	    if (s == null)
	    	return;
	    try {
			mEntity = Class.forName(s);
		} catch (ClassNotFoundException e) {
			return;
		}
	    mObject = (Object) bundle.getSerializable("mydata");
    }
 
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout field = new LinearLayout(getActivity());
		LinearLayout.LayoutParams fieldParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		field.setLayoutParams(fieldParam); 			
		field.setOrientation(LinearLayout.VERTICAL);
		
		// Children are walked along their next links. visible defaults to true when the attribute
		// is absent, and any value other than "true" (ignoring case) hides the child.
		Component child = mComponent.getChild();
		while (child != null) {
			boolean visible = true;
			String visibleField = (String) child.getAttribute("visible");
			if (visibleField != null)
				visible = Boolean.parseBoolean(visibleField);
			if (visible)
			{
				String maskValue = (String)child.getAttribute("mask");
				// For example, with selected value "B", a child with mask="B" is shown and one
				// with mask="A" is not. Types other than text-field and numeric-field are skipped.
				if (maskValue.equals(mFieldValue))
				{
					if (child.getType().equals("text-field")) {
						addTextField(field, child);
					} else if (child.getType().equals("numeric-field")) {
						addNumericField(field, child);
					}
				}
			}
			child = child.getNext();
		}
		return field;
	}

}
