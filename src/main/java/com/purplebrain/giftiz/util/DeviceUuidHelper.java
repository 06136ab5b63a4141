/*
 * Reads device and SIM identifiers from system services and settings. getDeviceUUID prefers the
 * Android id and falls back to the upper-cased Wi-Fi MAC when the id fails the rule in isBrokenId.
 * checkGoogleAdvertisingId fetches the advertising id on a background thread and saves it through
 * TechnicalParametersProxy, and getGoogleAdvertisingId reads it back from there.
 */
package com.purplebrain.giftiz.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.purplebrain.giftiz.proxy.TechnicalParametersProxy;

import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceUuidHelper {

	private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

	public static String getDeviceUUID(Context context) {
		String deviceUUID = getAndroidId(context);
		// The id is rejected when it equals BROKEN_ANDROID_ID, is null or has fewer than 3
		// characters. isBrokenId repeats the same test, so change both together.
		if (BROKEN_ANDROID_ID.equals(deviceUUID) || deviceUUID == null || deviceUUID.length() < 3) {
			deviceUUID = getWifiMac(context);
		}
		return deviceUUID;
	}

	public static boolean isBrokenId(Context c) {
		String deviceUUID = getAndroidId(c);
		return (BROKEN_ANDROID_ID.equals(deviceUUID) || deviceUUID == null || deviceUUID.length() < 3);
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getIMEI(Context context) {
		TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyMgr.getDeviceId();
	}

	public static String getIMSI(Context context) {
		TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyMgr.getSubscriberId();
	}

	public static String getSimSerial(Context context) {
		TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyMgr.getSimSerialNumber();
	}

	public static String getWifiMac(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String macAddress = wm.getConnectionInfo().getMacAddress();
		// A fixed locale keeps the MAC's upper-case form the same on any device language.
		return macAddress != null ? macAddress.toUpperCase(Locale.US) : null;
	}

	public static String getAndroidSerial(Context context) {
		String androidSerial = null;
		try {
			// android.os.SystemProperties is not public API, so it is reached by reflection. Any
			// failure leaves null, while a missing property yields "unknown".
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			androidSerial = (String) (get.invoke(c, "ro.serialno", "unknown"));
		} catch (final Exception e) {
		}
		return androidSerial;
	}

	public static void checkGoogleAdvertisingId(final Context c) {
		if (TechnicalParametersProxy.needsToUpdateGoogleAdvertisingIdentifier(c)) {
			// The lookup runs off the calling thread. Each Throwable is caught so the thread ends
			// quietly, and a failed lookup still passes null to updateAdvertisingIdentifier.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String advertisingIdentifier = null;
					try {
						GoogleAdvertisingIdHelper.AdInfo adInfo = GoogleAdvertisingIdHelper.getAdvertisingIdInfo(c);
						advertisingIdentifier = adInfo.getId();
					} catch (Throwable e) {
						// don't break
					}
					try {
						TechnicalParametersProxy.updateAdvertisingIdentifier(c, advertisingIdentifier);
					} catch (Throwable e) {
						// don't break
					}
				}
			}).start();
		}
	}

	public static String getGoogleAdvertisingId(Context c) {
		return TechnicalParametersProxy.getGoogleAdvertisingIdentifier(c);
	}

}
