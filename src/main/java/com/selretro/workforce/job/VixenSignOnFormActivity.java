/*
 * Signs on through a screen with no visible content and no mileage entry. On service API below 8
 * it signs on at once and closes. Otherwise, unless the mileage property is "true", it starts the
 * before-forms; continueProgressionBefore then signs on and runs the after-forms, and
 * continueProgressionAfter closes the screen. If a mandatory action is cancelled, the user is
 * signed off if needed and logged out.
 */
package com.selretro.workforce.job;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.selretro.workforce.AppsActivity;
import com.selretro.workforce.entities.Configuration;
import com.selretro.workforce.entities.LicenseDetail;
import com.selretro.workforce.entities.LicensedApp;
import com.selretro.workforce.entities.SystemCode;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;
import com.selretro.workforce.job.progress.AbstractProgressActivity;

public class VixenSignOnFormActivity extends AbstractProgressActivity {
	private final String LOG_TAG = this.getClass().getSimpleName();
	
	private boolean mSignOn = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On API 7 and below there are no forms, so the sign-on happens straight away.
		if (SystemCode.getServiceAPI(getHelper()) < 8) {
			SignOnOffUtils utils = new SignOnOffUtils(this);
			utils.signOn();
			// Finishing inside onCreate skips onStart, onResume and onPause and goes straight to
			// onDestroy.
			finish();
		}
		else {
			// An empty layout keeps the screen blank while the forms run.
			setContentView(new LinearLayout(this));
			
			String mileageInUse = JobPropertyCode.getProperty(getHelper(), 
					"vixen.jobs.mileage.inuse");
			// Only the exact text "true" skips the forms; any other value, even "TRUE", starts
			// them, and a null property would throw.
			if (!mileageInUse.equals("true")) {
				mSignOn = true;
				checkFormsBefore();
			}
		}
	}

	@Override
	protected boolean hasTitle() {
		return true;
	}
	
    @Override
	public void onResume() {
    	super.onResume();
    	
    	Configuration config = Configuration.checkSignOnStatus(getHelper());
    	// Overwritten from the stored status on each resume; continueProgressionBefore sets it to
    	// true again before updating.
    	mSignOn = config.value.equals("800");
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
	protected Integer getStatusCode() {
		return Integer.parseInt(mSignOn ? "800" : "810");
	}

	@Override
	protected void allowUpdate() {
	}

	private void performUpdate() {
		SignOnOffUtils utils = new SignOnOffUtils(this);
		if (mSignOn) {
			utils.signOn();
		} else {
			utils.signOff();
		}
		
		// The after-forms run for both sign-on and sign-off.
		checkFormsAfter();
	}

	@Override
	protected void continueProgressionAfter() {
		if (mSignOn) 
			finish();
		else
			finish();
	}
	
	@Override
	protected void continueProgressionBefore() {
		// Clears the before stage before the update, whose checkFormsAfter starts the after stage.
		setBefore(false);
		
		Configuration config = Configuration.checkSignOnStatus(
				getHelper());
		
		mSignOn = true;
		performUpdate();
	}
	
	@Override
	protected void mandatoryActionCancelled() {
		logout();
	}
	
	/**
	 * Same sequence as on the mileage sign-on screen: sign off if needed, log out, return to
	 * AppsActivity with the stack above it cleared, and close.
	 */
	private void logout() {
		checkSignOut();
		
		LicenseDetail.logOut(getHelper());
		
		Intent intent = new Intent(this, AppsActivity.class);
		intent.putExtra("finish", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

		finish();
	}
	
	private void checkSignOut() {
		if (LicensedApp.isApplicationLicensed(getHelper(), LicensedApp.Applications.JOBSCLIENT)) {		
			Configuration config = Configuration.checkSignOnStatus(
					getHelper());

			if (config.value.equals("800")) {
				// You're signed on!
				SignOnOffUtils utils = new SignOnOffUtils(this);
				utils.signOff();
			}
		}
	}
}
