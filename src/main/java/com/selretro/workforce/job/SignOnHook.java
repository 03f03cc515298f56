/*
 * Chooses the activity to open at sign-on, and signs off at the end, based on the
 * "vixen.jobs.mileage.inuse" property and the stored sign-on status. start() returns
 * VixenSignOnActivity when the property is "true". Otherwise it returns VixenSignOnFormActivity if
 * not signed on, or AppsActivity if signed on. end() acts only when the property is not "true" and
 * the user is signed on, sending a sign-off with mileage 0.
 */
package com.selretro.workforce.job;

import com.selretro.workforce.AppsActivity;
import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.Configuration;
import com.selretro.workforce.entities.job.staticcodes.JobPropertyCode;

public class SignOnHook {

	private StdActivity mActivity;

	public SignOnHook(StdActivity mActivity) {
		this.mActivity = mActivity;
	}

	public Class<?> start() {
		Class<?> cls = null;

		String mileageInUse = JobPropertyCode.getProperty(mActivity.getHelper(),
				"vixen.jobs.mileage.inuse");
		if (mileageInUse.equals("true")) {
			cls = VixenSignOnActivity.class;
		} else {
			Configuration config = Configuration.checkSignOnStatus(mActivity
					.getHelper());
			boolean signedOn = config.value.equals(SignOnOffUtils.SIGN_ON);
			if (!signedOn) {
				cls = VixenSignOnFormActivity.class;
			}
			else {
	            cls = AppsActivity.class;
			}
		}
		return cls;
	}

	public void end() {
		String mileageInUse = JobPropertyCode.getProperty(mActivity.getHelper(),
				"vixen.jobs.mileage.inuse");
		if (!mileageInUse.equals("true")) {
			Configuration config = Configuration.checkSignOnStatus(mActivity
					.getHelper());
			boolean signedOn = config.value.equals(SignOnOffUtils.SIGN_ON);
			SignOnOffUtils utils = new SignOnOffUtils(mActivity);
			if (signedOn) {
				utils.signOff(0);
			}
		}
	}

}
