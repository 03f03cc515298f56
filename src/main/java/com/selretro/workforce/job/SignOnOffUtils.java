/*
 * Sends an ENG_STATUS message to the jobs service for sign-on or sign-off, then stores the
 * matching status code in the "causeway.signed_on" configuration entry. The no-argument forms take
 * mileage from the last recorded end mileage, falling back to the "causeway.mileage" configuration
 * value, then to 0. After saving, a "Data Update" broadcast lets registered screens such as the
 * job stage list refresh.
 */
package com.selretro.workforce.job;

import android.content.Intent;
import android.util.Log;

import com.selretro.workforce.AcivityHelper;
import com.selretro.workforce.entities.Configuration;
import com.selretro.workforce.entities.DatabaseHelper;
import com.selretro.workforce.entities.LicenseDetail;
import com.selretro.workforce.entities.job.JobStatusProgress;
import com.selretro.workforce.messaging.Message;
import com.selretro.workforce.messaging.ToDestination;
import com.selretro.workforce.messaging.ToUser;

public class SignOnOffUtils {

	private final String LOG_TAG = getClass().getSimpleName();

	private AcivityHelper mActivity;

	/**
	 * SignOnHook compares the stored configuration value against these codes to decide whether the
	 * user is signed on.
	 */
	public final static String SIGN_OFF = "810";
	public final static String SIGN_ON = "800";

	public SignOnOffUtils(AcivityHelper activity) {
		this.mActivity = activity;
	}

	public void signOff() {
		int mileage = getMileage(mActivity.getHelper());
		signOff(mileage);
	}

	public void signOff(int mileage) {
		performUpdate(false, mileage);
	}

	public void signOn() {
		int mileage = getMileage(mActivity.getHelper());
		signOn(mileage);
	}

	public void signOn(int mileage) {
		performUpdate(true, mileage);
	}

	private void performUpdate(boolean signOn, int mileage) {
		try {
			Message message = mActivity.createMessage(ToUser.SERVER,
					ToDestination.JOBS_SERVICE);

			// Field order is two "1" strings, the status code, the time in milliseconds, and the
			// mileage zero-padded to seven digits, so 1234 becomes "0001234".
			message.setType("ENG_STATUS");
			message.writeUTF("1");
			message.writeUTF("1");
			message.writeUTF(signOn ? SIGN_ON : SIGN_OFF);
			message.writeLong(System.currentTimeMillis());
			message.writeUTF(String.format("%07d", mileage));

			mActivity.sendMessage(message);

			Configuration obj = Configuration
					.findForProperty(mActivity.getHelper(),
							"causeway.signed_on");
			// On first use there is no entry yet, so a new one is created and linked to the
			// licence record.
			if (obj == null) {
				LicenseDetail theLicense = LicenseDetail.getLicense(mActivity
						.getHelper());
				Configuration config = new Configuration();
				config.key = "causeway.signed_on";
				config.licenseDetails = theLicense;
				obj = config;
			}
			obj.value = (signOn ? SIGN_ON : SIGN_OFF);
			obj.createOrUpdate(mActivity.getHelper());

			Intent intent = new Intent("Data Update");
			mActivity.sendBroadcast(intent);

		} catch (Exception e) {
			// Any failure is logged and swallowed, so a message may already have been sent when
			// saving the status fails.
			Log.e(LOG_TAG, e.getMessage(), e);
		}
	}

	private Integer getMileage(DatabaseHelper helper) {
		int mileage = 0;

		JobStatusProgress progress = JobStatusProgress.findLastMileage(helper);

		if (progress != null && progress.endMileage != null) {
			mileage = progress.endMileage;
		} else {
			Configuration config = Configuration.findForProperty(helper,
					"causeway.mileage");
			if (config != null) {
				// This parse runs outside performUpdate's try block, so a non-numeric stored
				// mileage throws NumberFormatException to the caller of signOn() or signOff().
				mileage = Integer.parseInt(config.value);
			}
		}
		return mileage;
	}

}
