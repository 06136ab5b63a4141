/*
 * Opens a mail-app chooser addressed to the support address held in settings__mail_address. The
 * message carries the given subject, and its body is the given opening followed by a signature of
 * device and user details. The signature reads the cached user from UserProxy and the country from
 * CountryHelper.
 */
package com.purplebrain.giftiz.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.proxy.bean.User;

public class MailHelper {
	public static void sendMail(Context c, String object, String contentStart) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, object);
		// The blank lines leave room for the user to type before the signature appended below.
		emailIntent.putExtra(Intent.EXTRA_TEXT, contentStart + "\n\n\n\n\n" + createEmailSignature(c));
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{c.getString(R.string.settings__mail_address)});
		emailIntent.setType("plain/text");
		// The chooser title reuses the address string.
		c.startActivity(Intent.createChooser(emailIntent, c.getString(R.string.settings__mail_address))); 
	}

	private static String createEmailSignature(Context c) {
		User user = UserProxy.getUserFromCache(c);
		String signature = "Device info : " + createDeviceInfo(c) + "\n" + "User info : " + createUserInfo(c, user);
		return signature;
	}

	private static String createDeviceInfo(Context c) {
		String versionName = "";
		try {
		    // Looks up this app's own version name. If the lookup fails, versionName stays empty
		    // and the rest of the device line is still built.
		    PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
		    versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		String brand = android.os.Build.BRAND;
		String manufacturer = android.os.Build.MANUFACTURER;
		String version = android.os.Build.VERSION.RELEASE;
		String model = android.os.Build.MODEL;
		// Example: "Brand - Maker - 9 - Model - Giftiz 2.1".
		return brand + " - " + manufacturer + " - " + version + " - " + model + " - Giftiz " + versionName;
	}

	private static String createUserInfo(Context c, User user) {
		String langage = c.getResources().getConfiguration().locale.getLanguage();
		String country = CountryHelper.getCountryISO(c);
		String userName = "";
		// When the email equals the display name, it is shown once. Otherwise both are joined. A
		// null email concatenates as the text "null".
		if (user.getEmail() != null && user.getEmail().equals(user.getUserDisplayName())) {
			userName = user.getEmail();
		} else {
			userName = user.getEmail() + " - " + user.getUserDisplayName();
		}
		// Appends the giftiz balance, XP, device language and country to the user part.
		return userName + " - G : " + user.getGiftiz() + " - XP : " + user.getXp() + " - language : " + langage + " - country : " + country;
	}
}
