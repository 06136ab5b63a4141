/*
 * Registers the device with GCMRegistrar when it has no registration id yet, or when the app
 * version differs from the one saved at the last registration. That version is kept in private
 * preferences named by GCM_REGISTRATION_VERSION.
 */
package com.purplebrain.giftiz.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gcm.GCMRegistrar;

public class GCMHelper {

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String GCM_REGISTRATION_VERSION = "GCM_REGISTRATION_VERSION";

	public static void registerGCM(Context context) {
		GCMRegistrar.checkDevice(context);
		if (GCMRegistrar.getRegistrationId(context).equals("") || isVersionOutdated(context)) {
			GCMRegistrar.register(context, SENDER_ID);
			// Saving right after register means a newer app version registers again only once.
			saveVersion(context);
		}
	}

	private static void saveVersion(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(GCM_REGISTRATION_VERSION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		try {
			// If the version can't be read, nothing is put, so commit keeps the earlier value.
			editor.putInt("version", VersionHelper.getCurrentVersion(c));
		} catch (PackageManager.NameNotFoundException e) {
		}
		editor.commit();
	}

	private static boolean isVersionOutdated(Context c) {
		// The default of 0 applies before any save. If the version can't be read, the method
		// reports the saved version as current.
		int lastSavedVersion = c.getSharedPreferences(GCM_REGISTRATION_VERSION, Context.MODE_PRIVATE).getInt("version", 0);
		try {
			int currentVersion = VersionHelper.getCurrentVersion(c);
			if (currentVersion != lastSavedVersion) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}
}
