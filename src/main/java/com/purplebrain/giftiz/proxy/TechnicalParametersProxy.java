/*
 * Keeps device identifiers in the TECHNICAL_PARAMETERS preferences: one under aid, and the
 * advertising identifier under googleAid with the time of its last check under googleAid_fetched.
 * updateAdvertisingIdentifier compares a freshly obtained identifier with the stored one. When it
 * has changed, it stores the new one and schedules a NewAndroidIdRequest. It always records the
 * check time, which isGoogleAdvertisingIdentifierFetched and
 * needsToUpdateGoogleAdvertisingIdentifier then read.
 */
package com.purplebrain.giftiz.proxy;

import android.content.Context;
import android.content.SharedPreferences;

import com.purplebrain.giftiz.network.requests.NewAndroidIdRequest;

import java.util.Date;

public class TechnicalParametersProxy {
	private static final String TECHNICAL_PARAMETERS = "TECHNICAL_PARAMETERS";
	
	/**
	 * Returns null until saveAndroidId has stored a value.
	 */
	public static String getAndroidId(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(TECHNICAL_PARAMETERS, Context.MODE_PRIVATE);
		return prefs.getString("aid", null);
	}
	
	public static void saveAndroidId(final Context c, final String androidId) {
		final SharedPreferences prefs = c.getSharedPreferences(TECHNICAL_PARAMETERS, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("aid", androidId);
		
		editor.commit();	
	}
	
	public static void updateAdvertisingIdentifier(final Context c, final String advertisingIdentifier) {
		final SharedPreferences prefs = c.getSharedPreferences(TECHNICAL_PARAMETERS, Context.MODE_PRIVATE);
		
		final String currentAdvertisingIdentifier = prefs.getString("googleAid", null);
		
		final SharedPreferences.Editor editor = prefs.edit();

		// A change means null to a value, or a stored value to a different one or to null; null to
		// null and equal strings leave the stored id alone and send no request.
		if ((currentAdvertisingIdentifier == null && advertisingIdentifier != null) || (currentAdvertisingIdentifier != null && !currentAdvertisingIdentifier.equals(advertisingIdentifier))) {
			editor.putString("googleAid", advertisingIdentifier);
			
			/* Update android id on server */
			final NewAndroidIdRequest newAndroidIdRequest = new NewAndroidIdRequest();
			newAndroidIdRequest.setContext(c);
			newAndroidIdRequest.schedule();
		}
		
		// The time is stamped even when nothing changed, so the one-day window in
		// needsToUpdateGoogleAdvertisingIdentifier restarts from this call.
		editor.putLong("googleAid_fetched", new Date().getTime());
		
		editor.commit();
	}
	
	public static String getGoogleAdvertisingIdentifier(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(TECHNICAL_PARAMETERS, Context.MODE_PRIVATE);
		return prefs.getString("googleAid", null);
	}
	
	public static boolean isGoogleAdvertisingIdentifierFetched(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(TECHNICAL_PARAMETERS, Context.MODE_PRIVATE);
		// -1 marks a check that was never recorded; any stored time counts as fetched, even if no
		// identifier was stored with it.
		final long advertisingIdentifierFetchTimestamp = prefs.getLong("googleAid_fetched", -1);
		return advertisingIdentifierFetchTimestamp != -1;
	}
	
	public static boolean needsToUpdateGoogleAdvertisingIdentifier(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(TECHNICAL_PARAMETERS, Context.MODE_PRIVATE);
		final long advertisingIdentifierFetchTimestamp = prefs.getLong("googleAid_fetched", -1);
		// This refreshes when no fetch was ever recorded, when more than a day has passed, or
		// when the stored time lies in the future because the clock moved back.
		return (advertisingIdentifierFetchTimestamp == -1 ||
				(new Date().getTime() - advertisingIdentifierFetchTimestamp) > UserProxy.NB_MILLISECONDS_IN_A_DAY ||
				new Date().getTime() < advertisingIdentifierFetchTimestamp);
	}
	
	/**
	 * Writes the identifier directly, without touching googleAid_fetched or scheduling a request,
	 * so the refresh checks above see no difference.
	 */
	public static void saveGoogleAdvertisingId(final Context context, final String googleAid) {
		final SharedPreferences prefs = context.getSharedPreferences(TECHNICAL_PARAMETERS, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("googleAid", googleAid);
		
		editor.commit();	
	}
}
