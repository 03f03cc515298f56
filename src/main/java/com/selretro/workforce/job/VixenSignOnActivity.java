/*
 * Lets the user sign on or off with a mileage reading. onResume reads the stored status, where
 * "800" means signed on, and titles the screen to match. Each button sets mSignOn, then
 * performUpdate records mileage, signs on or off with the end mileage, and runs the after-forms
 * when the service API is above 7; the screen then closes. If a mandatory action is cancelled, the
 * user is signed off if needed, logged out and returned to the apps screen.
 */
package com.selretro.workforce.job;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selretro.workforce.AppsActivity;
import com.selretro.workforce.R;
import com.selretro.workforce.entities.Configuration;
import com.selretro.workforce.entities.LicenseDetail;
import com.selretro.workforce.entities.LicensedApp;
import com.selretro.workforce.entities.SystemCode;
import com.selretro.workforce.job.progress.MileageProgressActivity;
import com.selretro.workforce.job.progress.MileageView;

public class VixenSignOnActivity extends MileageProgressActivity {
	private final String LOG_TAG = this.getClass().getSimpleName();
	
	private Button mBtnSignOn;
	
	/**
	 * Drives both the sign-on/off branch and getStatusCode; overwritten from the stored status on
	 * every resume and again by whichever button is pressed.
	 */
	private boolean mSignOn = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.sign_on_off);
		
		// Before-forms run only on service API 8 and above, matching the after-forms check in
		// performUpdate.
		if (SystemCode.getServiceAPI(getHelper()) > 7)
			checkFormsBefore();
		
		MileageView mv = (MileageView)findViewById(R.id.mileage1); 
		
		// INVISIBLE rather than GONE, so the mileage view keeps its space in the layout.
		mv.setVisibility(mMileageInUse ? View.VISIBLE : View.INVISIBLE);
		
		mEdtPrevMileage = ((TextView)findViewById(R.id.previous_mileage));
		mEdtCurrMileage = ((EditText)findViewById(R.id.current_mileage));
		
		mBtnSignOn = ((Button)findViewById(R.id.btnSignOn));
		mBtnSignOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before performUpdate because both its branch and getStatusCode read this
				// flag.
				mSignOn = true;
				performUpdate();
				finish();
			}
		});
		
		((Button)findViewById(R.id.btnSignOff)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSignOn = false;
				performUpdate();
				finish();
			}
		});
		
		setBackButtonAndTitle(R.string.sys_sign_on);
	}

	@Override
	protected boolean hasTitle() {
		return true;
	}
	
    @Override
	public void onResume() {
    	super.onResume();
    	
    	setPreviousMileage(getHelper());
    	
    	Configuration config = Configuration.checkSignOnStatus(getHelper());
    	// Requires a non-null value; "800" is the signed-on code, the same one getStatusCode
    	// returns.
    	mSignOn = config.value.equals("800");
    	
    	setBackButtonAndTitle(mSignOn ? R.string.sys_signed_on : R.string.sys_sign_on);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
	protected Integer getStatusCode() {
		// Gives 800 when signing on and 810 otherwise.
		return Integer.parseInt(mSignOn ? "800" : "810");
	}

	@Override
	protected void allowUpdate() {
	}

	private void performUpdate() {
		// Mileage is updated before the end mileage is read for the sign-on or sign-off call
		// below.
		updateMileage();
		
		SignOnOffUtils utils = new SignOnOffUtils(this);
		if (mSignOn) {
			utils.signOn(getEndMileage().intValue());
		} else {
			utils.signOff(getEndMileage().intValue());
		}
		
		if (SystemCode.getServiceAPI(getHelper()) > 7) {
			checkFormsAfter();
		}
	}

	@Override
	protected void continueProgressionAfter() {
		// After the forms, a sign-off closes the screen; a sign-on leaves it open here.
		if (!mSignOn) 
			finish();
	}
	
	@Override
	protected void mandatoryActionCancelled() {
		logout();
	}
	
	/**
	 * Signs off if still signed on, logs out, then returns to AppsActivity with a "finish" extra,
	 * clearing any activities above it, and closes this screen.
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
		// Sends a sign-off, without mileage, only when JOBSCLIENT is licensed and the stored
		// status is "800".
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
