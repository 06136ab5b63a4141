/*
 * Tracks which first-run help screens the user has seen, as boolean flags in the FIRST_TIME_HELPER
 * preferences. Each help has a hasAlreadySeen query and a userSaw setter that share one key.
 * Queries go through getPref, which answers true for anyone UserStatsProxy no longer treats as
 * new, so helps are only shown to new users.
 */
package com.purplebrain.giftiz.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class FirstTimeHelperProxy {
	
	private static final String FIRST_TIME_HELPER = "FIRST_TIME_HELPER";
	
	public static boolean hasAlreadySeenMissionButtonHelp(final Context c) {
		return getPref(c, "mission_button_help");
	}
	
	public static void userSawMissionButtonHelp(final Context c) {
		saveTruePref(c, "mission_button_help");
	} 
	
	public static boolean hasAlreadySeenGiftsHelp(final Context c) {
		return getPref(c, "gifts_help");
	}
	
	public static void userSawGiftsHelp(final Context c) {
		saveTruePref(c, "gifts_help");
	}
	
	public static boolean hasAlreadySeenDownloadMissionHelp(final Context c) {
		return getPref(c, "download_mission_help");
	}
	
	public static void userSawDownloadMissionHelp(final Context c) {
		saveTruePref(c, "download_mission_help");
	}
	
	public static boolean hasAlreadySeenWheelHelp(final Context c) {
		return getPref(c, "wheel_help");
	}
	
	public static void userSawWheelHelp(final Context c) {
		saveTruePref(c, "wheel_help");
	}
	
	public static boolean hasAlreadySeenWheelJackpotHelp(final Context c) {
		return getPref(c, "wheel_jackpot_help");
	}
	
	public static void userSawWheelJackpotHelp(final Context c) {
		saveTruePref(c, "wheel_jackpot_help");
	}
	
	public static boolean hasAlreadySeenGetGiftizHelp(final Context c) {
		return getPref(c, "get_giftiz_help");
	}
	
	public static void userSawGetGiftizHelp(final Context c) {
		saveTruePref(c, "get_giftiz_help");
	}
	
	/**
	 * Flags are only ever set to true here; clear is the only way to reset them.
	 */
	private static void saveTruePref(final Context c, final String prefName) {
		SharedPreferences prefs = c.getSharedPreferences(FIRST_TIME_HELPER, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(prefName, true);
		editor.commit();
	}
	
	private static boolean getPref(final Context c, final String prefName) {
		// Users who are no longer new are treated as having seen every help
		if (!UserStatsProxy.isUserNew(c)) {
			// Returned before preferences are read, so stored flags matter only while the user is
			// new, and clear has no visible effect for other users.
			return true;
		}
		SharedPreferences prefs = c.getSharedPreferences(FIRST_TIME_HELPER, Context.MODE_PRIVATE);
		// An unset key defaults to false, so a new user sees each help until its setter runs.
		return prefs.getBoolean(prefName, false);
	}
	
	/**
	 * Removes every flag, so a user who is still new sees each help again.
	 */
	public static void clear(final Context c) {
		SharedPreferences prefs = c.getSharedPreferences(FIRST_TIME_HELPER, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

}
