/*
 * Writes analytics events to the log through GLog, and the session calls do nothing.
 */
package com.purplebrain.giftiz.util;

import android.content.Context;

import java.util.Map;

public class GFlurryAgent {

	public static void onStartSession(Context c, String key) {
	}

	public static void onEndSession(Context c) {
	}

	public static void logEvent(String event, Map<String,String> params) {
		GLog.i(event + " - " + paramsToString(params));
	}

	public static void logEvent(String event) {
		GLog.i(event);
	}

	private static String paramsToString(Map<String,String> params) {
		StringBuffer s = new StringBuffer();
		// For example, {a: 1} gives "a=[1] ", in the map's key order, and a null map throws
		// NullPointerException.
		for (String k : params.keySet()) s.append(k+"=["+params.get(k)+"] ");
		return s.toString();
	}

	private static final boolean FLURRY_ACTIVE = true;

}
