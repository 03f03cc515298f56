/*
 * A form field that shows the chosen code as text; tapping the text opens LookupActivity for a
 * result with request code 4, passing the spinner list, this view's id and the current chooser
 * mask. Masks are eight-character strings of '1' and other characters, turned into BitSets. When
 * the chooser mask changes, checkCurrent keeps the shown value only if a matching entry's choice
 * mask holds every chooser bit, and otherwise restores the default. The enabler and chooser masks
 * of the entry whose code equals the shown text are looked up on demand.
 */
package com.selretro.workforce.form;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selretro.workforce.R;
import com.selretro.workforce.StdActivity;

import java.util.BitSet;

public class SpinnerField extends LinearLayout {
	private TextView mTxtSpinner;
	private ImageView mImageArrow;
	private StdActivity mActivity;
	SpinnerList mSpinnerList = new SpinnerList(); 
	/**
	 * Value restored by checkCurrent when no entry accepts the shown text.
	 */
	String mDefaultValue = "";
	String mChooserMask;
	Component mComponent;

	public SpinnerField(StdActivity context, Component o) {
		super(context);
		mActivity = context;
		mComponent = o;

		LayoutInflater inflater = LayoutInflater.from(mActivity);
		inflater.inflate(R.layout.spinner_field, this);
		mActivity = context;

		mTxtSpinner = (TextView)findViewById(R.id.txtSpinner);
		mImageArrow = (ImageView)findViewById(R.id.imgArrow);
		mTxtSpinner.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity, LookupActivity.class);
				Bundle b = new Bundle();
				b.putSerializable("com.selretro.workforce.intent.extra.FORM_SPINNER_LIST", mSpinnerList);
				b.putInt("com.selretro.workforce.intent.extra.FORM_SPINNER_ID", getId());
				b.putString("com.selretro.workforce.intent.extra.FORM_CHOOSER_MASK", mChooserMask);
				i.putExtras(b);
				mActivity.startActivityForResult(i, 4);
			}			
		});

	}

	public Object getValue() {
		return mTxtSpinner.getText().toString();
	}

	public void setValue(String value) {	
		if (value == null)
			value = "";
		mTxtSpinner.setText(value);
	}

	private void checkCurrent(){
		String val = mTxtSpinner.getText().toString();
		BitSet globalMask = getBitSet(mChooserMask);
		for (SpinnerData data : mSpinnerList.values){
			// Entries with a blank code never match, so a blank value is always replaced by the
			// default; a null code throws here.
			if (data.code.trim().equals(""))
				continue;

			BitSet localMask = getBitSet(data.choiceMask);
			boolean ok = false;
			// If either mask is missing, code equality alone decides.
			if (globalMask == null || localMask == null){
				ok = val.equals(data.code);
			}
			else {
				// Example: chooser "10000000" sets bit 7; choice "11000000" sets bits 7 and 6, the
				// AND gives {7}, equal to the chooser, so it is kept; choice "01000000" gives {}
				// and is rejected.
				localMask.and(globalMask);
				ok = localMask.equals(globalMask) && val.equals(data.code);

			}
			if (ok)
				return;
		}
		setValue(mDefaultValue);
	}

	String getEnablerMask(){
		String val = mTxtSpinner.getText().toString();
		for (SpinnerData data : mSpinnerList.values){
			// The first entry with an equal code wins; null when none match.
			if (data.code.equals(val))
				return data.enablerMask;
		}
		return null;
	}

	String getChooserMask(){
		String val = mTxtSpinner.getText().toString();
		for (SpinnerData data : mSpinnerList.values){
			if (data.code.equals(val))
				return data.chooserMask;
		}
		return null;
	}

	public void setChooserMask(String mask) {
		// An unchanged mask skips the re-check; changing to null re-checks by code equality only.
		if (mChooserMask != null){
			if (!mChooserMask.equals(mask)){
				mChooserMask = mask;
				checkCurrent();
			}
		}	
		else {
			mChooserMask = mask;
			checkCurrent();
		}
	}

	/**
	 * Example: "00000101" sets bits 2 and 0, since the first character maps to bit 7. Masks
	 * shorter than eight characters throw StringIndexOutOfBoundsException; characters past the
	 * eighth are ignored.
	 */
	private BitSet getBitSet(String mask){
		if (mask == null)
			return null;
		BitSet bs = new BitSet();
		if (mask != null)
			for (int i = 0, b = 7; i < 8 ; i++, b--){
				String c = new String(mask.substring(i, i+1));
				if (c.equals("1"))
					bs.set(b);
			}
		return bs;
	}

	@Override
	public boolean isEnabled() {
		// The parent's result is discarded; only the text view's state counts.
		super.isEnabled();
		return mTxtSpinner.isEnabled();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mTxtSpinner.setEnabled(enabled);
		// The arrow is hidden while disabled, so a read-only field shows no picker hint.
		mImageArrow.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

}
