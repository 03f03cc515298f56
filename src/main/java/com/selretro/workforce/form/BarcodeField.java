/*
 * Builds a form input that holds a scanned barcode as text, shown in a horizontal row inside a
 * vertical layout. Tapping the text asks the owning FormActivity to scan and passes this field's
 * view id, while getValue and setValue read and write the shown text.
 */
package com.selretro.workforce.form;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selretro.workforce.R;

public class BarcodeField extends LinearLayout {
	private TextView txtBarCode;
	private FormActivity mActivity;
	
	public BarcodeField(FormActivity activity) {
		super(activity);
		mActivity = activity;
		
		setOrientation(VERTICAL);
		
		LinearLayout box =  new LinearLayout(mActivity);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		box.setLayoutParams(params);
		box.setOrientation(HORIZONTAL);
		addView(box);

		txtBarCode = new TextView(mActivity);
		// Zero width with weight .7 lets the weight alone size the text within the row.
		params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, .7f);
		txtBarCode.setBackgroundResource(R.drawable.data_background_selector);
		txtBarCode.setCompoundDrawables(null, null, mActivity.getResources().getDrawable(R.drawable.arrow_right), null);
		txtBarCode.setLayoutParams(params);
		txtBarCode.setText("");
		txtBarCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// getId resolves to the enclosing BarcodeField, since the anonymous listener has
				// no such method.
				mActivity.onScanCode(getId());
			}
		});
		box.addView(txtBarCode);
	}
	
	public Object getValue() {
		return txtBarCode.getText().toString();
	}

	public void setValue(String strValue) {
		// Null becomes empty, so getValue keeps returning a non-null string.
		if (strValue == null)
			strValue = "";
		txtBarCode.setText(strValue);
	}

}
