/*
 * Shows one page of the dynamic form, built from a page component whose children become text,
 * numeric, date and spinner widgets bound to the entity object. A configured-fields child becomes
 * an empty frame tagged with its fieldname, which a ConfiguredFieldFragment fills according to the
 * field's current value. When a spinner's picker returns, onActivityResult stores the choice,
 * reloads spinners on every page, clears the linked fields and swaps that frame's fragment for one
 * matching the new choice.
 */
package com.selretro.workforce.dynamic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selretro.workforce.R;
import com.selretro.workforce.dynamic.widget.SpinnerField;
import com.selretro.workforce.dynamic.xml.Component;

import java.util.List;

public class DynamicFragment extends AbstractDynamicFragment {
	private final static String TAG = DynamicFragment.class.getSimpleName();
	/**
	 * The spinner picker activity must be started with this request code; onActivityResult ignores
	 * results with any other code.
	 */
	public final static int SPINNER_FIELD_ACTIVITY = 1;
	/**
	 * Set from the component's title attribute in onCreateView. The activity reads it to set its
	 * subtitle when this page is selected.
	 */
	String mTitle;
	private LinearLayout mPage;
	
	public static DynamicFragment newInstance(Component component, DynamicModel dynamicModel) {
		DynamicFragment fragment = new DynamicFragment();
		// Each fragment gets its own copy of the model's bundle as its arguments, so the
		// component key written here is not shared with other pages.
		Bundle bundle = new Bundle(dynamicModel.bundle);
    	bundle.putSerializable("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_COMPONENT", component);
		fragment.setArguments(bundle);
		return fragment;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if ((requestCode == SPINNER_FIELD_ACTIVITY) && (resultCode == Activity.RESULT_OK))
		{
			Bundle extras = data.getExtras();
			if (extras != null)
			{
				int spinnerFieldId = extras.getInt("com.selretro.workforce.intent.extra.DYNAMIC_SPINNER_ID");
				String selectedCode = extras.getString("com.selretro.workforce.intent.extra.DYNAMIC_SPINNER_CODE");
				// The result carries the view id that addSpinnerField gave the spinner with
				// generateViewId, which is how the picked code finds its widget on this page.
				SpinnerField spinnerField = (SpinnerField) mPage.findViewById(spinnerFieldId);
				if (spinnerField != null)
				{
					spinnerField.setValue(selectedCode);
					reloadSpinners(spinnerField.mFieldname);
					
					FrameLayout frame = (FrameLayout)mPage.findViewWithTag(spinnerField.mFieldname);
					if (frame != null)
					{
						Component component = mComponent.findByTypeAndFieldName("configured-fields", spinnerField.mFieldname);
						if (component != null)
						{
							String linkedFieldname = (String) component.getAttribute("linkedfieldname");
							// Linked fields are named linkedfieldname plus an index from 1 to
							// linkedfieldcount. For example, linkedfieldname="extra" and
							// linkedfieldcount="3" set extra1, extra2 and extra3 to empty strings,
							// while the default of "0" clears none.
							String linkedFieldcount = (String) component.getAttribute("linkedfieldcount", "0");
							Integer count = Integer.valueOf(linkedFieldcount);
							if (linkedFieldname != null)
							{
								for (int i = 1; i <= count; i++)
								{
									setFieldValue(linkedFieldname + i, mObject, "");
								}
							}
							
				            
				    		// The replacement fragment is built from mObject after the clearing
				    		// above, so it shows the sub-fields for selectedCode.
				    		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
				    		ConfiguredFieldFragment configuredFieldFragment =  ConfiguredFieldFragment.newInstance(component, selectedCode, mEntity.getName(), mObject, mOverrideEditable);
				    		transaction.replace(frame.getId(), configuredFieldFragment);
				            transaction.commit();
						}
					}
					
				}
				else
				{
					Log.e(TAG, "Cannot find spinner field");
				}
			}
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle bundle = getArguments();
            // Only the component is read from the arguments here. The entity class comes from the
            // component's entity attribute, and a missing or unknown class leaves mEntity null.
            mComponent = (Component) bundle.getSerializable("com.selretro.workforce.intent.extra.EXTRA_DYNAMIC_COMPONENT");
            
        	String entity = (String) mComponent.getAttribute("entity");
        	if (entity == null)
        		return;
	    	try {
				mEntity = Class.forName(entity);
			} catch (ClassNotFoundException e) {}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        
    	// Without an entity class or object nothing can be bound, so a toast is shown and no view
    	// is returned.
    	if (mEntity == null || mObject == null)
    	{
    		Toast.makeText(getActivity(), "XML for dynamic view is invalid. Cannot show view", Toast.LENGTH_SHORT).show();
    		return null;
    	}
    	
    	ScrollView sv = new ScrollView(getActivity());
    	// The scroll view fills the viewport, so short pages still span the screen; its side
    	// margins come from dimension resources.
    	sv.setFillViewport(true);
    	LinearLayout.LayoutParams svp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	svp.leftMargin = (int)(getResources().getDimension(R.dimen.left_margin));
    	svp.rightMargin = (int)(getResources().getDimension(R.dimen.right_margin));
    	sv.setLayoutParams(svp);

    	mPage = new LinearLayout(getActivity());
    	LinearLayout.LayoutParams pageParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	mPage.setLayoutParams(pageParam); 			
    	mPage.setOrientation(LinearLayout.VERTICAL);
    	
    	sv.addView(mPage);
    	
    	mTitle = (String) mComponent.getAttribute("title");
    	
		Component child = mComponent.getChild();
		while (child != null) {
			boolean visible = true;
			String visibleField = (String) child.getAttribute("visible");
			if (visibleField != null)
				visible = Boolean.parseBoolean(visibleField);
			if (visible)
			{
				if (child.getType().equals("text-field")) {
					addTextField(mPage, child);
				} else if (child.getType().equals("numeric-field")) {
					addNumericField(mPage, child);
				} else if (child.getType().equals("date-field")) {
					addDateField(mPage, child);
				} else if (child.getType().equals("spinner-field")) {
					addSpinnerField(mPage, child);
				} else if (child.getType().equals("configured-fields")) {
					// The field's current value selects which masked sub-fields appear. The frame
					// gets a generated id to serve as the transaction container and the fieldname
					// as its tag, which onActivityResult uses to find the frame again.
					String fieldName = (String)child.getAttribute("fieldname");
					String fieldValue = (String) getFieldValue(fieldName);
					
					FrameLayout frame = new FrameLayout(getActivity());
					frame.setId(View.generateViewId());
					frame.setTag(fieldName);
					LinearLayout.LayoutParams frameParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					frame.setLayoutParams(frameParam);
					mPage.addView(frame);
			        
		    		// One transaction is committed for each configured-fields child, and each
		    		// replaces the contents of its own frame.
		    		FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		    		ConfiguredFieldFragment configuredFieldFragment =  ConfiguredFieldFragment.newInstance(child, fieldValue, mEntity.getName(), mObject, mOverrideEditable);
		    		transaction.replace(frame.getId(), configuredFieldFragment);
		            transaction.commit();
				}
					
			}
			child = child.getNext();
		}
    	return sv;
    }
 
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
    }
 
    private void addSpinnerField(LinearLayout page, Component component)
    {
        addLabel(page, component);
    	
    	LinearLayout.LayoutParams fieldParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		fieldParam.setMargins(7, 7, 7, 7);		
		
		// With a select attribute and a where list, values holds the entity's current values of
		// the listed fields in order. For example, where="region,site" gives the values of region
		// and then site; otherwise the spinner receives an empty array.
		String[] values = new String[0];
		String fieldName = (String)component.getAttribute("fieldname");
		String selectClassName = (String)component.getAttribute("select");
		if (selectClassName != null)
		{
			String whereClause = (String)component.getAttribute("where");
			if (whereClause != null)
			{
				String[] fieldNames = whereClause.split(",");
				values = new String[fieldNames.length];
				for (int i = 0; i < fieldNames.length; i++)
					values[i] = (String) getFieldValue(fieldNames[i]);
			}
		}
		
		SpinnerField spinnerField = new SpinnerField(this, component, values);
		spinnerField.setLayoutParams(fieldParam); 
		// The generated id lets onActivityResult find this spinner from the id the picker returns.
		spinnerField.setId(View.generateViewId());
		Object value = getFieldValue(fieldName);
		spinnerField.setValue(value);
		dynamicFieldMap.put(fieldName, spinnerField);
		page.addView(spinnerField);
		
    }
    
    /**
     * Reloads spinners on every page held by the activity's fragment manager, not only this one,
     * and skips null entries.
     */
    protected void reloadSpinners(String linkedFieldname)
    {
    	FragmentManager manager = getActivity().getSupportFragmentManager();
    	List<Fragment> fragments = manager.getFragments();
    	for (Fragment fragment : fragments) {
    		 if (fragment != null)
    			 ((AbstractDynamicFragment)fragment).reloadSpinnerField(linkedFieldname);
    	}
    }

 
}
