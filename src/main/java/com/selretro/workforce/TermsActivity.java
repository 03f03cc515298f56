/*
 * Shows the terms and conditions from an app asset and reports the user's decision back as the
 * activity result. The asset is rendered as HTML with bold and italic styling stripped, and the
 * Accept button is shown only while the agree box is ticked. Accept returns RESULT_OK, while
 * Cancel and the back key both return RESULT_CANCELED and close the screen.
 */
package com.selretro.workforce;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selretro.workforce.entities.DatabaseHelper;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TermsActivity extends OrmLiteBaseActivity<DatabaseHelper> {
	private TextView mTxtTCs;
	private CheckBox mChkAccept;
	private Button btnAccept;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.terms);
		
		mTxtTCs = (TextView) findViewById(R.id.txtTCs);
		mChkAccept  = (CheckBox) findViewById(R.id.chkAccept);
		
		// The listener reads btnAccept when the box changes, after onCreate has assigned it below;
		// unticking hides Accept again.
		mChkAccept.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				btnAccept.setVisibility(isChecked? View.VISIBLE : View.GONE);
			}
		});
		
		((Button)findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		btnAccept = (Button)findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_OK);
				finish();
			}
		});
		
		// Bytes are decoded with the platform default charset; a missing or unreadable asset gives
		// an empty array and so an empty terms view.
		byte[] terms = loadTerms();

		SpannableString sbtext = new SpannableString(Html.fromHtml(new String(terms)));
		StyleSpan[] spans = sbtext.getSpans(0, sbtext.length(), StyleSpan.class);//remove bold/italic styling from the html

		// Only StyleSpans are removed, so links and other spans from the HTML stay in place.
		for (StyleSpan span : spans)   
			sbtext.removeSpan(span); 
		
		mTxtTCs.setText(sbtext);
	}

	@Override
	public void onBackPressed() {
		// Back counts as declining, the same as Cancel.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private byte[] loadTerms() {
		InputStream is = null;
		try {
			is = getAssets().open("terms_and_conditions.txt");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int numRead;
			byte[] buffer = new byte[2048];
			// Copies in 2048-byte chunks until read returns -1 at end of stream.
			while ((numRead = is.read(buffer)) != -1)
				baos.write(buffer, 0, numRead);

			return baos.toByteArray();
		} catch (IOException e) {
			return new byte[] {};
		} finally {
			// The stream is closed on both the success and failure paths; a close failure is
			// ignored and does not change the returned bytes.
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignore) {
					//Ignore
				}
			}
		}
	}
}
