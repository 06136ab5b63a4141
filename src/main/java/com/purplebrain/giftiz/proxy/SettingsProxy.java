/*
 * Reads and writes the user's own choices in the USER_SETTINGS preferences: music volume and two
 * notification switches, each getter falling back to a fixed default when its key is absent. clear
 * wipes every setting at once and marks the logout, so afterwards the getters return their
 * defaults and didUserUnlog returns true.
 */
package com.purplebrain.giftiz.proxy;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsProxy {
	private static final String USER_SETTINGS = "USER_SETTINGS";
	
	/**
	 * getVolume returns this until saveVolume has stored a value.
	 */
	private static final float DEFAULT_VOLUME = 0.6f;
	
	public static float getVolume(final Context context) {
		final SharedPreferences settings = context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
        return settings.getFloat("musicVolume", DEFAULT_VOLUME);
	}
	
	public static void saveVolume(final Context context, final float volume) {
		final SharedPreferences prefs = context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("musicVolume", volume);
		
		editor.commit();	
	}
	
	/**
	 * Notifications default to on: both notification getters return true until the user saves a
	 * choice.
	 */
	public static boolean getWantsNotifForTicket(final Context context) {
		final SharedPreferences settings = context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
        return settings.getBoolean("wantsNotifForTicket", true);
	}
	
	public static void saveWantsNotifForTicket(final Context context, final boolean wantsNotifForTicket) {
		final SharedPreferences prefs = context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("wantsNotifForTicket", wantsNotifForTicket);
		
		editor.commit();	
	}

	public static boolean getWantsNotifForFreeMission(final Context context) {
		final SharedPreferences settings = context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
        return settings.getBoolean("wantsNotifForFreeMission", true);
	}
	
	public static void saveWantsNotifForFreeMission(final Context context, final boolean wantsNotifForFreeMission) {
		final SharedPreferences prefs = context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("wantsNotifForFreeMission", wantsNotifForFreeMission);
		
		editor.commit();	
	}
	
	/**
	 * Only clear writes this key, and no method here sets it back to false, so once clear has run
	 * it stays true.
	 */
	public static boolean didUserUnlog(final Context context) {
		final SharedPreferences settings = context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
        return settings.getBoolean("didUnlog", false);
	}
	
	public static void clear(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(USER_SETTINGS, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		// Within one editor Android applies clear before any put, whatever the call order, so
		// didUnlog survives the wipe in the same commit.
		editor.clear();
		editor.putBoolean("didUnlog", true);
		
		editor.commit();	
	}
}
