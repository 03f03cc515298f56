/*
 * Screen for recording a reason against a job, built from a screen definition. getScreenXML reads
 * the asset "reason-create.xml", and the inherited UI config code uses getFragmentAdapter to turn
 * the model into ReasonFragment pages. Save builds a new Reason from the entered fields and passes
 * it with the job details id to Evaluation.createReasonsInTransaction. On success it returns
 * RESULT_OK and closes; otherwise it shows a toast. Save is hidden when mLockEditable is set, and
 * the page indicator is always hidden.
 */
package com.selretro.workforce.ndr;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentPagerAdapter;

import com.selretro.workforce.CustomToast;
import com.selretro.workforce.R;
import com.selretro.workforce.ndr.domain.Evaluation;
import com.selretro.workforce.ndr.domain.Reason;
import com.selretro.workforce.ndr.uiconfig.MandatoryFieldException;
import com.selretro.workforce.ndr.uiconfig.UIConfigFragmentActivity;
import com.selretro.workforce.ndr.uiconfig.UIConfigModel;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReasonFragmentActivity extends UIConfigFragmentActivity {
	private final String TAG = getClass().getSimpleName();
	private final String SCREEN = "reason";
	private int mJobDetailsId;

	@Override
	protected byte[] getScreenXML() {
		return load();
	}

	/**
	 * Reads the whole asset in 2048-byte chunks into memory; an IOException gives an empty array
	 * rather than null.
	 */
	private byte[] load() {
		byte[] buffer = null;
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = null;
		try {
			inputStream = getAssets().open(SCREEN + "-create.xml");
			outputStream = new ByteArrayOutputStream();
			int count = 0;
			byte[] bytes = new byte[2048];
			// read returns -1 at end of stream, and only the count actually read is copied from
			// each chunk.
			while((count = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, count);
			}
			buffer = outputStream.toByteArray();
		} catch (IOException e) {
			buffer = new byte[0];
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {}
			}
		}
		return buffer;
	}

	@Override
	protected String getDefaultXML() {
		return SCREEN;
	}

	@Override
	protected FragmentPagerAdapter getFragmentAdapter(UIConfigModel model) {
		return new ReasonFragmentAdapter(getSupportFragmentManager(), model);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = getIntent().getExtras(); 
		mJobDetailsId = b.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");

		//handle click events
		TextView clickButton = findViewById(R.id.btnCancel);
		clickButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) { finish(); }
			}
		);
		clickButton = findViewById(R.id.btnSave);
		clickButton.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) { update(); }
			}
		);
		// mLockEditable comes from the superclass and hides Save on a locked screen.
		clickButton.setVisibility(mLockEditable ? View.GONE : View.VISIBLE);

		CirclePageIndicator circlePageIndicator = findViewById(R.id.indicator);
		circlePageIndicator.setVisibility(View.GONE);
		
		setTitle("Reason");
	}

	public void update() {
		Reason reason = new Reason();
		try {
			// Fills the new Reason from the form fields; a required field left empty ends with
			// MandatoryFieldException.
			updateFields(reason);
			
			boolean updated = Evaluation.createReasonsInTransaction(getHelper(), mJobDetailsId, reason);
			// A false result means the reason was not stored, so the screen stays open with a
			// message.
			if (updated) {
				setResult(RESULT_OK);
				finish();
			} else {
				CustomToast.makeText(this, "Unable to update reason", Toast.LENGTH_LONG).show();
			}
			
		} catch (MandatoryFieldException e) {
			
		} catch (Exception e) {
			// Any other failure shows its message and keeps the screen open.
			CustomToast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected int getContentResource() {
		return R.layout.pager_layout;
	}
}
