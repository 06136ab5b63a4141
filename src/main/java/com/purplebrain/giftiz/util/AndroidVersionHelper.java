/*
 * Reports the platform API level and treats level 8 or lower as the older platform checked by
 * isAndroidFroyo.
 */
package com.purplebrain.giftiz.util;

import android.annotation.TargetApi;
import android.os.Build;

public class AndroidVersionHelper {

	public static boolean isAndroidFroyo() {
		return AndroidVersionHelper.getSdkInt() <= 8;
	}

	public static int getSdkInt() {
		int sdkInt = 3;
		if (!Build.VERSION.RELEASE.startsWith("1.5")) {
			try {
				// SDK_INT is read inside a nested class, so a VerifyError is caught here and the
				// default of 3 is kept.
				sdkInt = HelperInternal.getSdkIntInternal();
			} catch (VerifyError e) {
			}
		}
		return sdkInt;
	}

	@TargetApi(4)
	private static class HelperInternal {
		private static int getSdkIntInternal() {
			return android.os.Build.VERSION.SDK_INT;
		}
	}

}
