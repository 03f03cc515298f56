package com.selretro.workforce.ndr.uiconfig;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.view.ViewCompat;

import com.selretro.workforce.R;
import com.selretro.workforce.ndr.uiconfig.widget.SpinnerField;
import com.selretro.workforce.ndr.uiconfig.xml.Component;

import java.util.List;

/**
 * One ViewPager page; builds its widgets from a "page" component and hosts nested
 * ConfiguredFieldFragments for "configured-fields" children.
 */
public class UIConfigFragment extends AbstractUIConfigFragment {

	private static final String TAG = UIConfigFragment.class.getSimpleName();
	
	public final static int SPINNER_FIELD_ACTIVITY = 1;
	
	// This layout will be used as a container for the fields of the page
	private LinearLayout mPage;
	// The title of this page
	String mTitle;
	
	/**
	 * Each page gets its own copy of the activity's extras bundle with its component put on it.
	 */
	public static UIConfigFragment newInstance(Component component, UIConfigModel uiConfigModel) {
		UIConfigFragment fragment = new UIConfigFragment();
		Bundle bundle = new Bundle(uiConfigModel.bundle);
		bundle.putSerializable("com.selretro.workforce.intent.extra.EXTRA_UICONFIG_COMPONENT", component);		
		fragment.setArguments(bundle);
		return fragment;
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// After a spinner pick, the chosen code is set, dependent spinners reload, and the
    	// configured-field block tied to that spinner is rebuilt for the new code.
    	if (requestCode == SPINNER_FIELD_ACTIVITY && resultCode == Activity.RESULT_OK) {
    		Bundle bundle = data.getExtras();
    		if (bundle != null) {
    			int spinnerId = bundle.getInt("com.selretro.workforce.intent.extra.UICONFIG_SPINNER_ID");
    			String code = bundle.getString("com.selretro.workforce.intent.extra.UICONFIG_SPINNER_CODE");
    			
    			SpinnerField spinnerField = (SpinnerField)mPage.findViewById(spinnerId);
    			if (spinnerField != null) {
	    			spinnerField.setValue(code);
	    			reloadSpinners(spinnerField.getFieldname());
	    			
	    			FrameLayout frameLayout = 
	    					(FrameLayout)mPage.findViewWithTag(spinnerField.getFieldname());
	
	    			if (frameLayout != null) {
	    				Component component = 
	    						mComponent.findByTypeAndFieldName("configured-fields", 
	    								spinnerField.getFieldname());
	    				if (component != null) {
	    					String linkedField = (String)component.getAttribute("linkedfieldname");
	    					// Linked fields are named linkedfieldname plus 1..count; with
	    					// "linkedfieldname"="x" and count 3, fields x1, x2 and x3 are cleared
	    					// to "".
	    					Integer linkedFieldCount = 
	    							Integer.valueOf((String)component.getAttribute("linkedfieldcount", "0"));
	    					
	    					// If linked fields exist, clear off their old values
	    					if (linkedField != null) {
	    						for (int n=1; n<=linkedFieldCount.intValue(); n++) {
									setFieldValue(linkedField + n, mObject, "");
	    						}
	    					}
	    					
							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							ConfiguredFieldFragment configuredFieldFragment = 
									ConfiguredFieldFragment.newInstance(component, code, 
											mEntity.getName(), mObject, mOverrideEditable);
							ft.replace(frameLayout.getId(), configuredFieldFragment);
							ft.commit();	    					
	    				}
	    			}
    			}
    			else {
    				Log.e(TAG, "Cannot find spinner field");
    			}
    		}
    	}  
    }
	
	/**
	 * mObject is never set here, so onCreateView shows the invalid-XML toast unless a subclass
	 * assigns it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		mComponent = (Component)args.getSerializable("com.selretro.workforce.intent.extra.EXTRA_UICONFIG_COMPONENT");

		String myclass = (String)mComponent.getAttribute("entity");
		
		if (myclass == null)
			return;		// just return if invalid component passed
		
		// An entity name containing "plant" is mapped to "asset"
		int pos = myclass.indexOf("plant");
		// For example "com.a.plantItem" becomes "com.a.assetItem"; only the first occurrence is
		// replaced.
		if (pos != -1)
			myclass = myclass.substring(0, pos) + "asset" + myclass.substring(pos + 5);
		
		try {
			mEntity = Class.forName(myclass);
		} catch (ClassNotFoundException ex) {	
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		if (mEntity == null || mObject == null) {
			Toast.makeText(getActivity(), "XML for uiconfig view is invalid. Cannot show view", 
					Toast.LENGTH_SHORT).show();
			return null;
		}
		
		/**
		 * This sequence of containers is important.
		 * The outermost container is a ScrollView, so the page content is not constrained
		 * to the page given by ViewPager. The view can be as big as necessary and the ScrollView 
		 * will handle the scroll.
		 */
		
		// This scrollView should be the only one held by ViewPager as the view 
		ScrollView scrollView = new ScrollView(getActivity());
		scrollView.setFillViewport(true);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = (int)getResources().getDimension(R.dimen.left_margin);
		params.rightMargin = (int)getResources().getDimension(R.dimen.right_margin);
		scrollView.setLayoutParams(params);
		scrollView.setPadding(0,  10, 0, 0);
		
		// The only child of scrollView is an intermediate layout containing the children fields
		mPage = new LinearLayout(getActivity());
		mPage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mPage.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(mPage);
		
		mTitle = (String)mComponent.getAttribute("title");
		
		Component child = mComponent.getChild();
		while (child != null) {
			String sVisible = (String)child.getAttribute("visible");
			boolean visible = sVisible != null ? Boolean.parseBoolean(sVisible) : true;
			if (visible) {				
				if (child.getType().equals("label-field")) {
					addLabelField(mPage, child);
				}
				else if (child.getType().equals("text-field")) {
					addTextField(mPage, child);
				}
				else if (child.getType().equals("numeric-field")) {
					addNumericField(mPage, child);
				}
				else if (child.getType().equals("date-field")) {
					addDateField(mPage, child);
				}
				else if (child.getType().equals("spinner-field")) {
					addSpinnerField(mPage, child);
				}
				else if (child.getType().equals("radio-group")) {
					addRadioGroup(mPage, child);
				}
				else if (child.getType().equals("configured-fields")) {

					String fieldName = (String)child.getAttribute("fieldname");
					// The controlling field must be a String; getFieldValue may return "Field not
					// found", which then matches no mask.
					String fieldValue = (String)getFieldValue(fieldName);
					
					FrameLayout frameLayout = new FrameLayout(getActivity());
					// A generated unique id identifies each frame as a fragment container; the tag lets
					// onActivityResult find the frame by spinner field name.
					frameLayout.setId(ViewCompat.generateViewId());
					frameLayout.setTag(fieldName);
					frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT));
					mPage.addView(frameLayout);
					
					FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
					ConfiguredFieldFragment configuredFieldFragment = 
							ConfiguredFieldFragment.newInstance(child, fieldValue, 
									mEntity.getName(), mObject, mOverrideEditable);
					ft.replace(frameLayout.getId(), configuredFieldFragment);
					ft.commit();
				}
			}
			
			child = child.getNext();
		}
	
		return scrollView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	protected void reloadSpinners(String fieldName) {
		List<Fragment>fragments = getActivity().getSupportFragmentManager().getFragments();
		for (Fragment fragment: fragments) {
			if (fragment != null) {
				AbstractUIConfigFragment uiconfigFragment = (AbstractUIConfigFragment)fragment;
				uiconfigFragment.reloadSpinnerField(fieldName);
			}
		}
	}
}
