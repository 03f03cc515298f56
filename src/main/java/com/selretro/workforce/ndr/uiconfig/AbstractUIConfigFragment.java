/*
 * Binds configured input widgets to one object through reflection. Subclasses set mEntity, mObject
 * and mComponent, then call the add methods, which build each widget and, except for labels,
 * register it in mUIConfigFieldMap under its field name. updateFields later walks that map and
 * writes each widget's value, plus optional label and type values, into the target object's
 * declared fields. getFieldValue reads the bound object the same way, and findViewValue searches
 * every fragment held by the activity's manager for a widget's current value.
 */
package com.selretro.workforce.ndr.uiconfig;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.WorkforceFragment;
import com.selretro.workforce.ndr.uiconfig.widget.DateField;
import com.selretro.workforce.ndr.uiconfig.widget.LabelField;
import com.selretro.workforce.ndr.uiconfig.widget.NumericField;
import com.selretro.workforce.ndr.uiconfig.widget.RadioGroup;
import com.selretro.workforce.ndr.uiconfig.widget.SpinnerField;
import com.selretro.workforce.ndr.uiconfig.widget.TextField;
import com.selretro.workforce.ndr.uiconfig.widget.UIConfigField;
import com.selretro.workforce.ndr.uiconfig.xml.Component;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbstractUIConfigFragment extends WorkforceFragment {

	private static final String TAG = AbstractUIConfigFragment.class.getSimpleName();
	
	// A map of uiconfig fields
	protected Map<String, UIConfigField> mUIConfigFieldMap = new HashMap<String, UIConfigField>();
	// Xml file component
	protected Component mComponent;
	// Entity class of the bound object
	protected Class<?> mEntity;
	// The bound object data
	protected Object mObject;
	protected boolean mOverrideEditable;
	protected boolean mLockEditable;
	
	public boolean shouldOverrideEditable() {
		return mOverrideEditable;
	}
	
	public boolean shouldLockEditable() {
		return mLockEditable;
	}
	
	/**
	 * A lookup-label attribute names a field of the bound object, and that field's value becomes
	 * the label when it is non-null. Without lookup-label, the plain label attribute is returned,
	 * which may be null.
	 */
	public String getLabelText(Component component) {
		String label = (String)component.getAttribute("lookup-label");
		
		if (label == null)
			label = (String)component.getAttribute("label");
		else {
			// The looked-up field must hold a String or null, or this cast throws
			// ClassCastException.
			String value = (String)getFieldValue(label);
			
			if (value != null)
				label = value;
		}
		
		return label;
	}
	
	public FragmentManager getSupportFragmentManager() {
		return getActivity().getSupportFragmentManager();
	}
	
	/**
	 * Reads a field declared directly on mEntity, so inherited fields are not found, from mObject.
	 * Any of the caught reflection errors is logged, and the placeholder text on the next line is
	 * returned instead of null.
	 */
	public Object getFieldValue(String fieldName) {
		Object value = "Field not found";
		
		try {
			Field field = mEntity.getDeclaredField(fieldName);
			
			value = field.get(mObject);
		}
		catch (NoSuchFieldException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		catch (IllegalAccessException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		catch (IllegalArgumentException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		
		return value;
	}
	
	/**
	 * Writes value into the named field of object. On a type mismatch, an Integer field or a
	 * String value produces a long toast and a log entry. Any other value is retried once as its
	 * toString() text, and that retry ends in either a set or a toast. Example: a Long 5 sent to a
	 * String field fails, then "5" is set.
	 */
	protected void setFieldValue(String name, Object object, Object value) {
		Field field = null;
		
		try {
			field = mEntity.getDeclaredField(name);
			field.set(object,  value);
		}
		catch (NoSuchFieldException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		catch (IllegalAccessException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
		catch (IllegalArgumentException ex) {
			if (field.getType() == Integer.class) {
				CustomToast.makeText(getActivity(),
						ex.getMessage() + " " + name, Toast.LENGTH_LONG).show();
				Log.e(TAG, ex.getMessage(), ex);
			}
			else if (value instanceof String) {
					CustomToast.makeText(getActivity(), ex.getMessage(), 
							Toast.LENGTH_LONG).show();
					Log.e(TAG,  ex.getMessage(), ex);
			}
			else {
				setFieldValue(name, object, value.toString());
			}
		}
	}

	/**
	 * Validation runs only when a widget has content or is mandatory. Then its value, and its
	 * label and type values when it names fields for them, are copied into object. HashMap
	 * iteration gives no fixed order of writes.
	 */
	protected void updateFields(Object object) throws MandatoryFieldException {
		for (String key: mUIConfigFieldMap.keySet()) {
			UIConfigField uiConfigField = mUIConfigFieldMap.get(key);
			
			if (!uiConfigField.isEmpty())
				uiConfigField.isValid();
			else if (uiConfigField.isMandatory())
				uiConfigField.isValid();
			
			setFieldValue(key, object, uiConfigField.getValue());
			
			if (uiConfigField.getLabelFieldname() != null)
				setFieldValue(uiConfigField.getLabelFieldname(), object, uiConfigField.getLabelValue());
			
			if (uiConfigField.getTypeFieldname() != null)
				setFieldValue(uiConfigField.getTypeFieldname(), object, uiConfigField.getTypeValue());
			
			// The read-back uses mObject, not the object argument.
			System.out.println("field - " + key);
			System.out.println(getFieldValue(key));
		}
	}
	
	/*
	 * Looks up the current value of a field across all fragments of the hosting activity
	 */
	public Object findViewValue(String fieldName) {
		Object value = null;
		
		List<Fragment>fragments = getActivity().getSupportFragmentManager().getFragments();
		// Returns the first non-null value in the manager's fragment order, or null. Every listed
		// fragment is cast to this class.
		for (Fragment fragment: fragments) {
			AbstractUIConfigFragment fragmentImpl = (AbstractUIConfigFragment)fragment;
			value = fragmentImpl.getViewValue(fieldName);
			if (value != null)break;
		}
		
		return value;
	}
	
	/**
	 * Null both for an unregistered name and for a widget whose value is null.
	 */
	public Object getViewValue(String fieldName) {
		UIConfigField uiConfigField = mUIConfigFieldMap.get(fieldName);
		return uiConfigField != null ? uiConfigField.getValue() : null;
	}
	
	protected void reloadSpinnerField(String fieldName) {
		for (UIConfigField configField: mUIConfigFieldMap.values()) {
			if (configField instanceof SpinnerField) {
				SpinnerField spinnerField = (SpinnerField)configField;
				spinnerField.reload(fieldName);
			}
		}
	}

	/**
	 * Labels go only into the layout, not into the map, so updateFields and getViewValue never see
	 * them.
	 */
	protected void addLabelField(LinearLayout parent, Component fieldComponent) {
		LabelField labelField = new LabelField(AbstractUIConfigFragment.this, 
				fieldComponent);
		parent.addView(labelField);
	}
	
	protected void addTextField(LinearLayout parent, Component fieldComponent) {
		TextField textField = new TextField(AbstractUIConfigFragment.this, 
				fieldComponent);
		// Keyed by field name: a later widget with the same name replaces the earlier map entry,
		// though both stay in the layout.
		mUIConfigFieldMap.put(textField.getFieldname(),  textField);
		parent.addView(textField);
	}
	
	protected void addNumericField(LinearLayout parent, Component fieldComponent) {
		NumericField numericField = new NumericField(AbstractUIConfigFragment.this, 
				fieldComponent);
		mUIConfigFieldMap.put(numericField.getFieldname(), numericField);
		parent.addView(numericField);
	}

	protected void addDateField(LinearLayout parent, Component fieldComponent) {
		DateField dateField = new DateField(AbstractUIConfigFragment.this, 
				fieldComponent);
		mUIConfigFieldMap.put(dateField.getFieldname(), dateField);
		parent.addView(dateField);
	}
	
	/**
	 * Each spinner gets its own generated view id, which lets the result of the spinner
	 * activity find it again.
	 */
	protected void addSpinnerField(LinearLayout parent, Component fieldComponent) {
		SpinnerField spinnerField = new SpinnerField(AbstractUIConfigFragment.this, 
				fieldComponent, View.generateViewId());
		mUIConfigFieldMap.put(spinnerField.getFieldname(), spinnerField);
		parent.addView(spinnerField);
	}
	
	protected void addRadioGroup(LinearLayout parent, Component fieldComponent) {
		RadioGroup radioGroup = new RadioGroup(AbstractUIConfigFragment.this, 
				fieldComponent);
		mUIConfigFieldMap.put(radioGroup.getFieldname(), radioGroup);
		parent.addView(radioGroup);
	}
}
