/*
 * Builds form widgets from parsed XML components and binds each one by reflection to a field of an
 * entity object. Each add method draws a label, creates the widget, loads the entity's current
 * value through getFieldValue and registers the widget in dynamicFieldMap under its fieldname.
 * updateFields later walks that map and writes each widget's value back onto a target object
 * through setFieldValue. mEntity and mObject must be set before any add method runs, because every
 * read reflects on them.
 */
package com.selretro.workforce.dynamic;

import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.WorkforceFragment;
import com.selretro.workforce.dynamic.widget.DateField;
import com.selretro.workforce.dynamic.widget.DynamicField;
import com.selretro.workforce.dynamic.widget.NumericField;
import com.selretro.workforce.dynamic.widget.SpinnerField;
import com.selretro.workforce.dynamic.widget.TextField;
import com.selretro.workforce.dynamic.xml.Component;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbstractDynamicFragment extends WorkforceFragment {
	private static final String TAG = AbstractDynamicFragment.class.getSimpleName();
	protected Component mComponent;  
	protected Class<?> mEntity;
	protected Object mObject;
	protected boolean mOverrideEditable;
	protected boolean mLockEditable;
	
	/**
	 * Keyed by the component's "fieldname" attribute, so two components with the same fieldname
	 * leave only the last widget registered. updateFields, getViewValue and reloadSpinnerField all
	 * work from this map.
	 */
	protected Map<String, DynamicField> dynamicFieldMap = new HashMap<String, DynamicField>();
	
	public boolean shouldOverrideEditable()
	{
		return mOverrideEditable;
	}
	
	public boolean shouldLockEditable()
	{
		return mLockEditable;
	}
	
	/**
	 * Returns the static "label" attribute unless "lookup-label" is set, in which case the label
	 * is read from the entity field of that name. For example, lookup-label="category" with a null
	 * category field shows "category", and a failed lookup shows the "Field not found" text.
	 */
	public String getLabelText(Component component)
	{
		String labelText;
		String lookupFieldName = (String) component.getAttribute("lookup-label");
		if (lookupFieldName == null)
			labelText = (String) component.getAttribute("label");
		else {
			String lookupLabelValue = (String) getFieldValue(lookupFieldName);
			if (lookupLabelValue != null)
				labelText = lookupLabelValue;
			else
				labelText = lookupFieldName;
		}
		return labelText;
	}
	
	/**
	 * Reads a field declared on mEntity itself, not an inherited one, from mObject. Any reflection
	 * failure is logged and replaced by the string "Field not found", so callers get text rather
	 * than an exception. A field that holds null returns null.
	 */
	protected Object getFieldValue(String fieldname)
	{
		Object fieldValue = null;
		try {
			Field field = mEntity.getDeclaredField(fieldname);
			fieldValue = field.get(mObject); 
		} catch (NoSuchFieldException e) {
			Log.e(TAG, e.getMessage(), e);
			fieldValue = "Field not found";
		} catch (IllegalAccessException e) {
			Log.e(TAG, e.getMessage(), e);
			fieldValue = "Field not found";
		} catch (IllegalArgumentException e) {
			Log.e(TAG, e.getMessage(), e);
			fieldValue = "Field not found";
		}
		return fieldValue;
	}
	
	/**
	 * When the value's type does not fit the field, an Integer field reports the error in a toast,
	 * and a non-String value is retried once as its toString() text. A String that still does not
	 * fit is reported in a toast. Other reflection failures are only logged.
	 */
	protected void setFieldValue(String fieldname, Object object, Object value)
	{
		Field field = null;
		try {
			field = mEntity.getDeclaredField(fieldname);
			field.set(object, value); 
		} catch (NoSuchFieldException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IllegalAccessException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			if (field.getType() == Integer.class)
			{
				CustomToast.makeText(getActivity(),  e.getMessage() + " " + fieldname, Toast.LENGTH_LONG).show();
				Log.e(TAG, e.getMessage(), e);
			}
			else if (value instanceof String == false)		
			{
				setFieldValue(fieldname, object, value.toString());
			}	
			else
			{
				CustomToast.makeText(getActivity(),  e.getMessage(), Toast.LENGTH_LONG).show();
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Copies every registered widget's value onto object, in HashMap order. Widgets with content,
	 * or marked mandatory, are validated first. Empty optional widgets skip validation but still
	 * have their value written.
	 */
	protected void updateFields(Object object) throws MandatoryFieldException
	{
		String fieldName; 
		for (String key: dynamicFieldMap.keySet()) {
		    fieldName = key;
		    DynamicField view = dynamicFieldMap.get(key);
		    // validate fields that have content or are mandatory
		    if (!view.isEmpty() || view.isMandatory())
		    {
		    	view.isValid();
		    }
		    setFieldValue(fieldName, object, (Object)view.getValue());		    
		    System.out.println("field - " + fieldName);
		    // getFieldValue reads from mObject, so this prints mObject's field, which differs from
		    // what was just written when object is a different instance.
		    System.out.println(getFieldValue(fieldName));
		}
	}
	
	/**
	 * Returns the first non-null value registered under fieldname across all fragments in the
	 * activity's manager, or null. Each fragment is cast to AbstractDynamicFragment, so the
	 * manager must hold only these.
	 */
	public Object findViewValue(String fieldname)
	{
		Object fieldValue = null;
		FragmentManager manager = getActivity().getSupportFragmentManager();
		List<Fragment> fragments = manager.getFragments();
		for (Fragment fragment : fragments) {
			fieldValue = ((AbstractDynamicFragment)fragment).getViewValue(fieldname);
			if (fieldValue != null)
				break;
		}
		return fieldValue;
	}
	
	private Object getViewValue(String fieldname)
	{
		Object fieldValue = null;
		DynamicField field = dynamicFieldMap.get(fieldname);
		if (field != null)
			fieldValue = field.getValue();
		return fieldValue;
	}
	
	/**
	 * Only spinner widgets reload; other widget kinds on this fragment are left as they are.
	 */
	protected void reloadSpinnerField(String linkedFieldname)
	{
		for (DynamicField view : dynamicFieldMap.values()) {
			if (view instanceof SpinnerField)
				((SpinnerField)view).reload(linkedFieldname);
		}
	}
	
	protected void addLabel(LinearLayout page, Component component)
	{
		LinearLayout.LayoutParams pageParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		pageParam.setMargins(7, 7, 7, 7);
		// The label_left_margin dimension replaces the 7-pixel left margin set just above, while
		// the other three margins stay at 7.
		pageParam.leftMargin = (int)(getResources().getDimension(R.dimen.label_left_margin));
		
		TextView label = new TextView(getActivity());
		label.setLayoutParams(pageParam);
		label.setText(getLabelText(component));
		page.addView(label);
	}
	
	protected void addTextField(LinearLayout page, Component component)
	{
		addLabel(page, component);
		
		LinearLayout.LayoutParams fieldParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		fieldParam.setMargins(7, 7, 7, 7);		
		
		TextField textField = new TextField(this, null, R.attr.editStyleRef, component);
		textField.setLayoutParams(fieldParam);
		
		String fieldName = (String)component.getAttribute("fieldname");
		// The value is loaded before the widget is registered; a field missing from the entity
		// arrives as the "Field not found" text.
		Object value = getFieldValue(fieldName);
		textField.setValue(value);
		dynamicFieldMap.put(fieldName, textField);
		page.addView(textField);
	}
	
	protected void addNumericField(LinearLayout page, Component component)
	{
		addLabel(page, component);
		
		LinearLayout.LayoutParams fieldParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		fieldParam.setMargins(7, 7, 7, 7);		
		
		NumericField numberField = new NumericField(this, null, R.attr.editStyleRef, component);
		numberField.setLayoutParams(fieldParam);
		
		String fieldName = (String)component.getAttribute("fieldname");
		Object value = getFieldValue(fieldName);
		numberField.setValue(value);
		dynamicFieldMap.put(fieldName, numberField);
		page.addView(numberField);
	}

	protected void addDateField(LinearLayout page, Component component)
	{
		addLabel(page, component);
		
		LinearLayout.LayoutParams fieldParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		fieldParam.setMargins(7, 7, 7, 7);		
		
		DateField dateField = new DateField(this, null, R.attr.editStyleRef, component);
		dateField.setLayoutParams(fieldParam);
		
		String fieldName = (String)component.getAttribute("fieldname");
		dynamicFieldMap.put(fieldName, dateField);
		Object value = getFieldValue(fieldName);
		dateField.setValue(value);
		page.addView(dateField);
	}

}
