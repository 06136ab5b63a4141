/*
 * Sends the user to a mission's link. First a MissionDownloadRequest is scheduled with the mission
 * and the getGiftiz flag. Then every placeholder token in the link is replaced with a device
 * identifier, its hash, or the user id. Finally the URL is opened with ACTION_VIEW. If nothing can
 * open a "market" link, the matching Play Store web URL is tried instead. Placeholder values come
 * from DeviceUuidHelper, HashHelper and the cached user in UserProxy.
 */
package com.purplebrain.giftiz.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.purplebrain.giftiz.database.model.Mission;
import com.purplebrain.giftiz.network.requests.MissionDownloadRequest;
import com.purplebrain.giftiz.proxy.UserProxy;

public class MissionSenderHelper {

	public static void sendUserToApp(Activity activity, Mission mission, boolean getGiftiz) {
		MissionDownloadRequest missionDownloadRequest = new MissionDownloadRequest();
		missionDownloadRequest.setMission(mission);
		missionDownloadRequest.setGetGiftiz(getGiftiz);
		missionDownloadRequest.setContext(activity);
		// The download request is queued before the URL is opened, so it is sent even when no app
		// can open the link.
		missionDownloadRequest.schedule();
		String url = convert(activity, mission.linkUrl);
		openUrl(activity, url);
	}

	private static void openUrl(Activity activity, String url) {
		try {
			activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			// A non-market URL with no handler is dropped without any feedback to the user.
			if (url.startsWith("market")) {
				//Insurance if google play is not found, redirect to google play web page
				String webUrl = url;
				if (url.startsWith("market://details?")) {
					webUrl = url.replace("market://details?", "https://play.google.com/store/apps/details?");
				} else if (url.startsWith("market://search?")) {
					webUrl = url.replace("market://search?", "https://play.google.com/store/search?");
				}
				// If the web fallback also has no handler, the error is swallowed.
				try {
					activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(webUrl)));
				} catch (ActivityNotFoundException e1) {
				}
			}
		}
	}

	/**
	 * The innermost replace runs first. Order does not matter here because each token includes its
	 * closing brace: "{androidId}" never matches inside "{androidIdMD5}". Each identifier is
	 * fetched again for every token that uses it.
	 */
	static String convert(Context c, String linkUrl) {
		return replace(
		 replace(
		  replace(
		   replace(
		    replace(
		     replace(
		      replace(
		       replace(
		        replace(
		         replace(
		          replace(
		           replace(
		            replace(
		             replace(
		              replace(
		               replace(
		                replace(linkUrl, "{androidId}", DeviceUuidHelper.getAndroidId(c)),
		               "{androidIdMD5}", HashHelper.toMD5(DeviceUuidHelper.getAndroidId(c))),
		              "{androidIdSHA1}", HashHelper.toSHA1(DeviceUuidHelper.getAndroidId(c))),
		             "{googleAid}", DeviceUuidHelper.getGoogleAdvertisingId(c)),
		            "{googleAidMD5}", HashHelper.toMD5(DeviceUuidHelper.getGoogleAdvertisingId(c))),
		           "{googleAidSHA1}", HashHelper.toSHA1(DeviceUuidHelper.getGoogleAdvertisingId(c))),
		          "{macAddress}", DeviceUuidHelper.getWifiMac(c)),
		         "{macAddressMD5}", HashHelper.toMD5(DeviceUuidHelper.getWifiMac(c))),
		        "{macAddressSHA1}", HashHelper.toSHA1(DeviceUuidHelper.getWifiMac(c))),
		       "{deviceUuid}", DeviceUuidHelper.getDeviceUUID(c)),
		      "{deviceUuidMD5}", HashHelper.toMD5(DeviceUuidHelper.getDeviceUUID(c))),
		     "{deviceUuidSHA1}", HashHelper.toSHA1(DeviceUuidHelper.getDeviceUUID(c))),
		    "{imei}", DeviceUuidHelper.getIMEI(c)),
		   "{imeiMD5}", HashHelper.toMD5(DeviceUuidHelper.getIMEI(c))),
		  "{imeiSHA1}", HashHelper.toSHA1(DeviceUuidHelper.getIMEI(c))),
		 "{userId}", String.valueOf(UserProxy.getUserFromCache(c).getId())),
		"{userIdSHA1}", HashHelper.toSHA1(String.valueOf(UserProxy.getUserFromCache(c).getId())));
	}


	/**
	 * A null replacement deletes the token. For example, "a{imei}b" with a null IMEI becomes "ab".
	 * Hashes of null also come back null from HashHelper, so they are deleted the same way.
	 */
	static String replace(String string, String token, String replacementString) {
		if (replacementString != null) {
			return string.replace(token, replacementString);
		}
		return string.replace(token, "");
	}
}
