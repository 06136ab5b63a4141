/*
 * Drives the settings screen and the screens next to it on a simulated phone under Robolectric,
 * then checks the results in the app's local settings, its user cache and the test server's
 * records. Each test signs in its own account, reaches its screen by tapping view ids, and waits
 * with phone.until for the expected activity or value, because taps start activities and requests
 * that finish later. The receivers are tested by changing Robolectric shadow state, sending the
 * matching system broadcast, and running the main looper so the broadcast is delivered.
 */
package com.purplebrain.giftiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.purplebrain.giftiz.activity.FAQActivity;
import com.purplebrain.giftiz.activity.HomeActivity;
import com.purplebrain.giftiz.activity.InfosActivity;
import com.purplebrain.giftiz.activity.LoginActivity;
import com.purplebrain.giftiz.activity.SettingsActivity;
import com.purplebrain.giftiz.activity.SplashScreenActivity;
import com.purplebrain.giftiz.proxy.SettingsProxy;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.receiver.GiftizConnectivityReceiver;
import com.purplebrain.giftiz.receiver.GiftizRingerModeReceiver;
import com.purplebrain.giftiz.util.DeviceUuidHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings, infos, FAQ, log out, and the sound and network receivers.
 */
public class SettingsTest extends PhoneCase {

	/**
	 * The Robolectric application supplies system services, sends the broadcasts and is the
	 * Context for cache and receiver lookups that need no particular activity.
	 */
	private Application app = RuntimeEnvironment.getApplication();

	/**
	 * Signs in, opens settings from home, and waits until settings is on top before the cast,
	 * because the tap starts the activity asynchronously.
	 */
	private SettingsActivity settings() throws Exception {
		phone.signedIn("settings@mail.example");
		phone.tap(R.id.home__settings);
		phone.until(() -> phone.top() instanceof SettingsActivity);
		return (SettingsActivity) phone.top();
	}

	@Test
	public void volumeAndNotificationSettings() throws Exception {
		SettingsActivity settings = settings();
		((SeekBar) settings.findViewById(R.id.settings__volume_seek)).setProgress(20);
		// Lets the seek bar's listener run before the checks: a progress of 20 must be stored as a
		// volume of 0.2 and must switch the icon to the sound_1 drawable.
		phone.run(100);
		assertEquals(0.2f, SettingsProxy.getVolume(settings), 0.001f);
		assertEquals(R.drawable.settings__sound_1, shadowOf(((ImageView) settings.findViewById(R.id.settings__volume_icon)).getDrawable()).getCreatedFromResId());

		// Reads the current flag first, so the test holds whatever default the account starts
		// with; the tap only has to flip it.
		boolean wanted = SettingsProxy.getWantsNotifForTicket(settings);
		phone.tap(R.id.settings__ticket_notification);
		// The server's device records are keyed by this UUID, so the check below reads the record
		// of the same device the app uses.
		String deviceUuid = DeviceUuidHelper.getDeviceUUID(settings);
		// The ticket toggle is waited for rather than asserted at once, and the new value must
		// also reach the server's record for this device.
		phone.until(() -> SettingsProxy.getWantsNotifForTicket(settings) != wanted);
		assertEquals(!wanted, server.devices.get(deviceUuid).wantsNotifTicket);

		boolean missions = SettingsProxy.getWantsNotifForFreeMission(settings);
		phone.tap(R.id.settings__mission_notification);
		// Unlike the ticket flag, the mission flag is checked right after the tap, with no wait.
		assertEquals(!missions, SettingsProxy.getWantsNotifForFreeMission(settings));
	}

	@Test
	public void mailsInfosAndLogOut() throws Exception {
		SettingsActivity settings = settings();
		phone.tap(R.id.settings__report_bug);
		// The bug report is sent as a chooser that wraps the mail intent, so the subject and body
		// are read from its EXTRA_INTENT.
		Intent chooser = phone.lastStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(settings.getString(R.string.settings__report_bug_object), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("settings@mail.example"));

		phone.tap(R.id.settings__info);
		phone.until(() -> phone.top() instanceof InfosActivity);
		phone.back();
		// Back from the info screen must return to the same settings instance, not to a new one.
		phone.until(() -> phone.top() == settings);

		phone.tap(R.id.settings__log_out);
		// Log out takes effect only after its confirmation dialog is accepted.
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// Home finds nobody logged in: the splash screen, then the login screen, with no
		// automatic login for the device account after a logout.
		phone.until(() -> phone.top() instanceof SplashScreenActivity);
		phone.until(() -> phone.top() instanceof LoginActivity);
		// After logging out, no user is left in the app's cache.
		assertEquals(null, UserProxy.getUserFromCache(app));
	}

	@Test
	public void faqFromHomeOnlineAndOffline() throws Exception {
		phone.signedIn("faq@mail.example");
		phone.tap(R.id.home__faq);
		phone.until(() -> phone.top() instanceof FAQActivity);
		WebView webView = (WebView) phone.top().findViewById(R.id.faq__webview);
		// The FAQ web view loads the FAQ path on the test server's base URL.
		assertEquals(server.url() + "v1/faq", shadowOf(webView).getLastLoadedUrl());
		phone.back();

		// The connectivity receiver records the lost network; home then says so.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network, then the connectivity broadcast, then a looper run: the receiver
		// has to record the loss before home checks it.
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		phone.run(100);
		assertFalse(GiftizConnectivityReceiver.isLastNetworkStatusConnected(app));
		phone.tap(R.id.home__faq);
		// With the network recorded as lost, the FAQ tap shows the invalid-network dialog and home
		// stays on top.
		assertEquals(app.getString(R.string.home__invalid_network), Phone.dialogMessage());
		assertTrue(phone.top() instanceof HomeActivity);
	}

	@Test
	public void ringerModeReceiverFollowsSilentMode() throws Exception {
		phone.signedIn("ringer@mail.example");
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Each ringer change is followed by its broadcast and a looper run, so the receiver's
		// static state is read only after it has handled the change.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		phone.run(100);
		assertFalse(GiftizRingerModeReceiver.canPlaySounds());
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		phone.run(100);
		assertTrue(GiftizRingerModeReceiver.canPlaySounds());
	}
}
