/*
 * Returns an upper-case country code of at most two letters. It tries the SIM country first, then
 * the network country when the phone is not CDMA, then the device locale, whose country may be an
 * empty string.
 */
package com.purplebrain.giftiz.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class CountryHelper {

	public static String getCountryISO(Context context) {
		TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String countryISO = telephonyMgr.getSimCountryIso();
		if ((countryISO == null || countryISO.length() == 0) && telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
			countryISO = telephonyMgr.getNetworkCountryIso();
		}
		if (countryISO == null || countryISO.length() == 0) {
			countryISO = context.getResources().getConfiguration().locale.getCountry();
		}
		if (countryISO != null) {
			// Using a fixed locale keeps the upper-casing the same on any device language. A
			// longer value such as "usa" becomes "USA" and then "US".
			countryISO = countryISO.toUpperCase(Locale.FRANCE);
		}
		if (countryISO != null && countryISO.length() > 2) {
			countryISO = countryISO.substring(0, 2);
		}
		return countryISO;
	}

}
