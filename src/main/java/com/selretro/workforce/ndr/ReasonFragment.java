/*
 * Builds the form page used on the reason screen. The newInstance factory copies the job details
 * id and the lock flag from the model's bundle into the fragment arguments, together with the
 * component to show. onCreate reads the lock flag back into the inherited mLockEditable and gives
 * the page an empty Reason as its object.
 */
package com.selretro.workforce.ndr;

import android.os.Bundle;

import com.selretro.workforce.ndr.domain.Reason;
import com.selretro.workforce.ndr.uiconfig.UIConfigFragment;
import com.selretro.workforce.ndr.uiconfig.UIConfigModel;
import com.selretro.workforce.ndr.uiconfig.xml.Component;

public class ReasonFragment extends UIConfigFragment {
	private static final String TAG = "ReasonFragment";

	public static ReasonFragment newInstance(Component component, UIConfigModel model) {
		ReasonFragment ui = new ReasonFragment();

		Bundle bundle = new Bundle();
		
		// Copied through from the model bundle so each page gets the same job and lock settings.
		int jobDetailsId = model.bundle.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		bundle.putInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID", jobDetailsId);
		bundle.putSerializable("com.selretro.workforce.intent.extra.EXTRA_UICONFIG_COMPONENT", component);
		boolean lockEditable = model.bundle.getBoolean("com.selretro.workforce.intent.extra.LOCK_EDITABLE");
		bundle.putBoolean("com.selretro.workforce.intent.extra.LOCK_EDITABLE", lockEditable);
		ui.setArguments(bundle);
		
		return ui;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		args.getInt("com.selretro.workforce.intent.extra.JOB_DETAILS_ID");
		// A missing flag leaves the page editable.
		mLockEditable = args.getBoolean("com.selretro.workforce.intent.extra.LOCK_EDITABLE", false);
		
		// A fresh object is created on every onCreate, so the page starts with no reason data.
		mObject = new Reason();
	}
}
