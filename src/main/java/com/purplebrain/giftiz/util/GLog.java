package com.purplebrain.giftiz.util;

import android.util.Log;

/**
 * The app's log. Messages without a tag go under the app's own tag.
 */
public class GLog {

	private static final String TAG = "Giftiz";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
