package com.purplebrain.giftiz.util;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceHelper {

	/**
	 * A large or extra-large screen counts as a tablet.
	 */
	public static boolean isTablet(Context context) {
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * True when the telephony service gives a device id. Without the permission or a phone, the
	 * answer is false.
	 */
	public static boolean hasIMEI(Context context) {
		try {
			String imei = DeviceUuidHelper.getIMEI(context);
			return imei != null && imei.length() > 0;
		} catch (RuntimeException e) {
			return false;
		}
	}
}
