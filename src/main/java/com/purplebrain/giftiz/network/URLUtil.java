/*
 * Builds absolute URLs for the server API by appending versioned paths to one base address. Most
 * builders add a t query parameter holding the current time in milliseconds, so calls made a
 * millisecond apart give different URLs. The icon, device-registration delete and FAQ addresses
 * have no such parameter. getParametersResource() also reads the cached user, country, SDK level
 * and device traits to build its query string. Every builder is static and independent, and each
 * URL builder declares MalformedURLException for a malformed result.
 */
package com.purplebrain.giftiz.network;

import android.content.Context;
import android.net.Uri;

import com.purplebrain.giftiz.proxy.IconProxy;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.util.AndroidVersionHelper;
import com.purplebrain.giftiz.util.CountryHelper;
import com.purplebrain.giftiz.util.DeviceHelper;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtil {

	/**
	 * Base address ending in a slash, read once when the class loads; the JVM system property
	 * giftiz.server overrides the built-in default.
	 */
	private static final String SERVER_URL = System.getProperty("giftiz.server", "https://api.service.example/resources/api/");

	/**
	 * Case-sensitive prefix test on the base address, so a plain http base returns false.
	 */
	public static boolean isHTTPS() {
		return SERVER_URL.startsWith("https");
	}

	public static URL getUserInfosResource(Context context) throws MalformedURLException {
		return new URL(SERVER_URL + "v1/user_infos?t=" + System.currentTimeMillis());
	}

	/**
	 * Query example: for user 42 in country FR on SDK 19, on a phone with an IMEI, the result is
	 * "?u=42&c=FR&a=19&it=false&i=true&t=<millis>". Without a cached user, userIdString stays null
	 * and concatenation writes the literal text "u=null".
	 */
	public static URL getParametersResource(Context context) throws MalformedURLException {
		String userIdString = null;
		// The cache is queried twice; the second call supplies the id.
		if (UserProxy.getUserFromCache(context) != null) {
			userIdString = String.valueOf(UserProxy.getUserFromCache(context).getId());
		}
		String countryCode = CountryHelper.getCountryISO(context);
		String androidSdkString = "&a=" + AndroidVersionHelper.getSdkInt();
		String isTabletString = "&it=" + DeviceHelper.isTablet(context);
		String hasImeiString = "&i=" + DeviceHelper.hasIMEI(context);
		String parametersFormat = "?u=" + userIdString + "&c=" + countryCode + androidSdkString + isTabletString + hasImeiString;
		return new URL(SERVER_URL + "v3/parameters" + parametersFormat + "&t=" + System.currentTimeMillis());
	}

	/**
	 * No timestamp is added, so the address is fixed for a given type and id.
	 */
	public static URL getIconResource(IconProxy.IconType iconType, long idIcon) throws MalformedURLException {
		return new URL(SERVER_URL + "v1/icon/" + iconType.getType() + "/" + idIcon);
	}

	public static URL getMissionDownloadResource() throws MalformedURLException {
		return new URL(SERVER_URL + "v1/mission_download?t=" + System.currentTimeMillis());
	}

	public static URL getWheelSpinResource() throws MalformedURLException {
		return new URL(SERVER_URL + "v1/wheel_spin?t=" + System.currentTimeMillis());
	}

	public static URL getUserCreateOrLoginEmailResource() throws MalformedURLException {
		return new URL(SERVER_URL + "v1/user_create_or_login/email?t=" + System.currentTimeMillis());
	}

	public static URL getUserCreateOrLoginFacebookResource() throws MalformedURLException {
		return new URL(SERVER_URL + "v1/user_create_or_login/facebook?t=" + System.currentTimeMillis());
	}

	public static URL getFacebookLoginInfosResource() throws MalformedURLException {
		return new URL(SERVER_URL + "v1/facebook_login_infos?t=" + System.currentTimeMillis());
	}

	public static URL getScratchTicketResource() throws MalformedURLException {
		return new URL(SERVER_URL + "v1/scratch_ticket?t=" + System.currentTimeMillis());
	}

	public static URL getCheckGCodeResource() throws MalformedURLException {
		return new URL(SERVER_URL + "v1/check_gcode?t=" + System.currentTimeMillis());
	}

	public static URL getGCMRegistrationResource() throws MalformedURLException {
		return new URL(SERVER_URL + "v1/gcm_device_registration?t=" + System.currentTimeMillis());
	}

	/**
	 * The device UUID is percent-encoded with Uri.encode, so characters such as '/' cannot split
	 * the path.
	 */
	public static URL getGCMRegistrationDeleteResource(String deviceUuid) throws MalformedURLException {
		return new URL(SERVER_URL + "v1/gcm_device_registration/" + Uri.encode(deviceUuid));
	}

	public static URL getWantsNotifForTicketResource() throws MalformedURLException {
		return new URL(SERVER_URL + "v1/wants_notif_for_ticket?t=" + System.currentTimeMillis());
	}

	public static URL getNewAndroidIdResource() throws MalformedURLException {
		return new URL(SERVER_URL + "v1/new_android_id?t=" + System.currentTimeMillis());
	}

	public static URL getCheckUserResource() throws MalformedURLException {
		return new URL(SERVER_URL + "v1/check_user?t=" + System.currentTimeMillis());
	}

	public static URL getUpdatePasswordResource() throws MalformedURLException {
		return new URL(SERVER_URL + "v1/update_password?t=" + System.currentTimeMillis());
	}

	public static URL getSimulateMissionCompleteResource() throws MalformedURLException {
		return new URL(SERVER_URL + "v1/simulate_mission_complete?t=" + System.currentTimeMillis());
	}

	/**
	 * Returns plain text, so no MalformedURLException can arise here.
	 */
	public static String getFAQUrl() {
		return SERVER_URL + "v1/faq";
	}

}
