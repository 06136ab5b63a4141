/*
 * Stores one referrer string in its own REFERRER preferences file and reads it back. getReferrer
 * returns an empty string when nothing was saved, and each save overwrites the previous value.
 */
package com.purplebrain.giftiz.proxy;

import android.content.Context;
import android.content.SharedPreferences;

public class ReferrerProxy {
	private static final String REFERRER = "REFERRER";
	
	public static void saveReferrer(final Context c, final String referrer) {
		final SharedPreferences prefs = c.getSharedPreferences(REFERRER, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("referrer", referrer);
		
		editor.commit();		
	}
	
	public static String getReferrer(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(REFERRER, Context.MODE_PRIVATE);
		return prefs.getString("referrer", "");
	}
}
