/*
 * Chooses a photo sender from the server's service API level and a caller flag.
 */
package com.selretro.workforce.job.photos;

import com.selretro.workforce.StdActivity;
import com.selretro.workforce.entities.SystemCode;

public class PhotoSenderFactory {
	private PhotoSenderFactory() {
	}
	
	public static PhotoSender getPhotoSender(StdActivity activity, boolean easyVersion) {
		int serverVersion = SystemCode.getServiceAPI(activity.getHelper());
		// Level 4 or above ignores easyVersion; below it, true selects v2 and false selects the
		// basic sender.
		if (serverVersion >= 4)
			return new PhotoSenderImpl_v3();
		else if (easyVersion)
			return new PhotoSenderImpl_v2();
		else
			return new PhotoSenderImpl();
	}
}
