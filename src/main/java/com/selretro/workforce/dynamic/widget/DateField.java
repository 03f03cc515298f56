/*
 * Date-entry field for dynamically built forms. It shows a date as text, formatted with a pattern
 * taken from the component definition. Tapping the field opens a date picker dialog, and the
 * chosen date is written back through setValue. init reads the format, mandatory and editable
 * attributes; the fragment's override and lock flags decide editability, and a field that cannot
 * be edited is never treated as mandatory. getValue parses the shown text with the same formatter
 * that setValue uses, so text and value stay in the one pattern.
 */
package com.selretro.workforce.dynamic.widget;

import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.selretro.workforce.dynamic.AbstractDynamicFragment;
import com.selretro.workforce.dynamic.MandatoryFieldException;
import com.selretro.workforce.dynamic.xml.Component;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateField extends AppCompatEditText implements DynamicField{
	private static final String TAG = DateField.class.getCanonicalName();	
    private AbstractDynamicFragment mFragment;
    private boolean mMandatory =false;
    private String mMandatoryDesc;
    /**
     * Every constructor calls init, which replaces this pattern through applyPattern, so this
     * initial pattern is never used to format or parse.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy");
    
	public DateField(AbstractDynamicFragment fragment, AttributeSet attrs, int defStyle, Component componentDef) {
		super(fragment.getActivity(), attrs, defStyle);
		mFragment = fragment;
		init(componentDef);
	}

	public DateField(AbstractDynamicFragment fragment, AttributeSet attrs, Component componentDef) {
		super(fragment.getActivity(), attrs);
		mFragment = fragment;
		init(componentDef);
	}

	public DateField(AbstractDynamicFragment fragment, Component componentDef) {
		super(fragment.getActivity());
		mFragment = fragment;
		init(componentDef);
	}
	
	public void init(Component componentDef){
		String format = (String) componentDef.getAttribute("format");
		// Without a "format" attribute, dates are written and parsed as two-digit day, two-digit
		// month and four-digit year, separated by slashes.
		if(format == null) format = "dd/MM/yyyy";
		sdf.applyPattern(format);
		String mandatory = (String) componentDef.getAttribute("mandatory");
		mMandatory = mandatory != null ? Boolean.parseBoolean(mandatory) : false; 
		
		boolean editable = true;
    	// The "editable" attribute is read only when the fragment does not override it. The lock
    	// check below runs afterwards, so a locked fragment makes the field read-only whatever the
    	// attribute says.
    	if(!mFragment.shouldOverrideEditable()){
    		String s = (String) componentDef.getAttribute("editable");    		
            if (s != null) editable = Boolean.parseBoolean(s);
    	}   	
    	if(mFragment.shouldLockEditable()){
    		editable = false;
    	}
    	
    	// A user cannot fill in a field that is not editable, so such a field is never reported as
    	// mandatory.
    	if(mMandatory && !editable) mMandatory = false; 
		if(mMandatory){
			String mandatoryDesc = (String) componentDef.getAttribute("mandatory-desc");
			String labelTxt = mFragment.getLabelText(componentDef);
			if(mandatoryDesc == null) mandatoryDesc = "Warning: data is mandatory for field - " + labelTxt;
			mMandatoryDesc = mandatoryDesc;
		}
		
		if(editable){
			setClickable(true);
			// The field is not focusable, so no keyboard opens, and the text changes only through
			// the picker dialog or setValue.
			setFocusable(false);
			setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {		
					// The dialog opens on the date currently shown; this is null when the text is
					// empty or does not parse.
					Date d = (Date) getValue();
					DateDialogFragment dp = DateDialogFragment.newInstance(d);
					dp.setDateDialogFragmentListener(new DateDialogFragment.DateDialogFragmentListener() {
						
						@Override
						public void dateDialogFragmentDateSet(Calendar cal) {
							setValue(cal.getTime());										
						}
					});
					dp.show(mFragment.getActivity().getSupportFragmentManager(), "date picker dialog fragment");
					
				}
			});
		}else{
			setClickable(false);
			setFocusable(false);
		}
	}
	
	@Override
	public Object getValue() {
		String t = getText().toString().trim();
		Date d = null;
		try{
			// Empty text gives null without parsing. Text that does not match the pattern is
			// logged and also gives null, so callers cannot tell a bad date from a blank one.
			if(!t.equals("")) d = sdf.parse(t);		
		}catch(ParseException e){
			Log.e(TAG, e.getMessage(), e);
		}
		return d;
	}
	
	@Override
	public void setValue(Object o) {
		if(o == null){
			setText("");
		}else{
			String t = sdf.format((Date)o);
			setText(t);
		}
	}

	private boolean validate(boolean validateMandatory) {
		return true;
	}

	
	@Override
	public void isValid() throws MandatoryFieldException {
		if(!validate(true)) throw new MandatoryFieldException();
	}

	public boolean isMandatory(){
		return mMandatory;
	}

	@Override
	public boolean isEmpty() {
		// Whitespace-only text counts as empty, the same trim that getValue applies.
		return (getText().toString().trim().length() == 0);
	}

}
