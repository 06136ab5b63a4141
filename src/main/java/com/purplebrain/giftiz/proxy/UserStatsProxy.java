/*
 * Keeps per-install usage counters and flags in a private shared-preferences file named
 * USER_STATS: first launch time, wheel spins, real gifts won, offerwall visits, user-info
 * refreshes, Get Giftiz views and two marker flags. Each recorder reads the stored value and
 * writes it back plus one, or writes a flag, then commits synchronously. Each query reads with a
 * default of zero, false or absent, so an empty file describes a user who has done nothing yet.
 * UserProxy reads the spin count, the new-user mark and the refresh count to decide when to allow
 * scratch tickets and when to show tips.
 */
package com.purplebrain.giftiz.proxy;

import android.content.Context;
import android.content.SharedPreferences;

public class UserStatsProxy {

	// ===========================================================
	// Constants
	// ===========================================================

	private static final String USER_STATS = "USER_STATS";

	// ===========================================================
	// Methods
	// ===========================================================

	public static void userDidLaunchApp(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		// Only the first call stores a date, and later launches leave it untouched, so the first
		// launch time holds until clear empties the file.
		if (!prefs.contains("firstLaunchDate")) {
			// a first launch date was never registered
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("firstLaunchDate", System.currentTimeMillis());
			editor.commit();
		}
	}

	public static void userDidSpinTheWheel(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// A missing key reads as 0, so the first spin stores 1 and
		// hasUserSpinnedTheWheelAtLeastOnce then returns true.
		int nbSpinWheel = prefs.getInt("nbSpinWheel", 0);
		editor.putInt("nbSpinWheel", nbSpinWheel + 1);
		editor.commit();
	}

	public static boolean hasUserSpinnedTheWheelAtLeastOnce(Context c) {
		int nbSpinWheel = getNumberOfWheelSpins(c);
		return nbSpinWheel > 0;
	}

	private static int getNumberOfWheelSpins(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		return prefs.getInt("nbSpinWheel", 0);
	}

	public static void userDidWinRealGift(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		int nbRealGiftsWon = prefs.getInt("nbRealGiftsWon", 0);
		editor.putInt("nbRealGiftsWon", nbRealGiftsWon + 1);
		editor.commit();
	}

	public static boolean hasUserWonRealGifts(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		int nbRealGiftsWon = prefs.getInt("nbRealGiftsWon", 0);
		return nbRealGiftsWon > 0;
	}

	public static void userIsNew(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// isUserNew checks only that this key exists, so the stored value is never read, and the
		// mark stays until clear removes it.
		editor.putBoolean("userIsNew", true);
		editor.commit();
	}

	public static boolean isUserNew(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		return prefs.contains("userIsNew");
	}

	/**
	 * This value represents the time the user is owning the application.
	 * It is calculated from the first launch date kept in the preferences.
	 * @param c context
	 * @return the time elapsed since the first launch, in milliseconds
	 */
	public static long getOwningTimeInMilli(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		// With no stored first launch date, the default is the current time and the result is
		// about 0. For example, a launch stored at 1,000 and a current time of 61,000 give 60,000
		// ms.
		return System.currentTimeMillis() - prefs.getLong("firstLaunchDate", System.currentTimeMillis());
	}

	public static void wentToSponsorPay(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// The count is read through the getter before anything is written. The editor from the
		// line above is not committed yet, so the read sees the stored value.
		long nbTimesWentToSponsorPay = getNbTimesWentToSponsorPay(c);
		edit.putLong("nbTimesWentToSponsorPay", nbTimesWentToSponsorPay + 1);
		edit.commit();
	}

	public static void wentToAarki(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		long nbTimesWentToAarki = getNbTimesWentToAarki(c);
		edit.putLong("nbTimesWentToAarki", nbTimesWentToAarki + 1);
		edit.commit();
	}

	public static long getNbTimesWentToSponsorPay(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		return prefs.getLong("nbTimesWentToSponsorPay", 0);
	}

	public static long getNbTimesWentToAarki(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		return prefs.getLong("nbTimesWentToAarki", 0);
	}

	public static void didRefreshUserInfos(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// UserProxy.persistAndCongratsUserInfosInPreferences calls this first and then reads the
		// new count. At counts 4, 12, 28, 44 and so on, it shows the godson code tip.
		long nbTimesRefreshUserInfos = getNbTimesRefreshUserInfos(c);
		edit.putLong("refreshUserInfos", nbTimesRefreshUserInfos + 1);
		edit.commit();
	}

	public static long getNbTimesRefreshUserInfos(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		return prefs.getLong("refreshUserInfos", 0);
	}

	public static void sawGetGiftiz(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		long nbTimesSawGetGiftiz = getNbTimesSawGetGiftiz(c);
		edit.putLong("sawGetGiftiz", nbTimesSawGetGiftiz + 1);
		edit.commit();
	}

	public static long getNbTimesSawGetGiftiz(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		return prefs.getLong("sawGetGiftiz", 0);
	}

	public static void didSawDidYouKnowMoreMissions(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("sawDidYouKnowMoreMissions", true);
		edit.commit();
	}

	public static boolean hasUserAlreadySawDidYouKnowMoreMissions(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		// Defaults to false, so the tip counts as unseen until didSawDidYouKnowMoreMissions runs.
		return prefs.getBoolean("sawDidYouKnowMoreMissions", false);
	}

	public static void clear(Context c){
		// This empties only USER_STATS. The user, mission and gift files are emptied separately by
		// UserProxy.clear.
		SharedPreferences prefs = c.getSharedPreferences(USER_STATS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}
}
