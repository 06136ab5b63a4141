/*
 * Sends the app broadcasts as GCM would and checks the notifications, dialogs and server records
 * that follow, along with the password, version, rating and device-id flows that start when home
 * loads. push builds a receive intent for the app's package with a type, a title, a text made from
 * the title and one optional extra, and notified finds a shown notification by title and checks
 * that it opens home. registered goes through the login form instead of a phone account, and
 * ratingPrompt builds on it by backdating the first launch. Catalog edits are undone in finally
 * blocks since the server is shared by every test.
 */
package com.purplebrain.giftiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.purplebrain.giftiz.activity.HomeActivity;

import com.google.android.gcm.GCMRegistrar;
import com.purplebrain.giftiz.server.GiftizServer;
import com.purplebrain.giftiz.util.DeviceUuidHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Push registration and messages, and the password update the server asks for.
 */
public class PushTest extends PhoneCase {

	private Application app = RuntimeEnvironment.getApplication();

	private void push(String type, String title, String extraKey, String extraValue) throws Exception {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.setPackage(app.getPackageName());
		push.addCategory(app.getPackageName());
		push.putExtra("type", type);
		push.putExtra("title", title);
		// The text is derived from the title, so a push titled "Hello" carries "Hello text".
		push.putExtra("text", title + " text");
		if (extraKey != null) {
			push.putExtra(extraKey, extraValue);
		}
		app.sendBroadcast(push);
	}

	/** True when a notification with this title is shown, and it opens home. */
	private boolean notified(String title) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (title.equals(shadowOf(n).getContentTitle().toString())) {
				// A match also asserts that its pending intent opens HomeActivity, so a wrong
				// target fails the test instead of returning false.
				assertEquals(HomeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
				return true;
			}
		}
		return false;
	}

	@Test
	public void homeRegistersWithGcmAndTheServerKeepsTheId() throws Exception {
		phone.signedIn("gcm@mail.example");
		final String deviceUuid = DeviceUuidHelper.getDeviceUUID(app);
		// Registration runs in the background after home starts, so the wait covers both the
		// device record and its registration id.
		phone.until(() -> server.devices.containsKey(deviceUuid) && server.devices.get(deviceUuid).registrationId != null);
		assertEquals(GCMRegistrar.getRegistrationId(app), server.devices.get(deviceUuid).registrationId);

		Intent unregistered = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		unregistered.setPackage(app.getPackageName());
		unregistered.addCategory(app.getPackageName());
		unregistered.putExtra("unregistered", app.getPackageName());
		app.sendBroadcast(unregistered);
		phone.until(() -> server.devices.get(deviceUuid).registrationId == null);
		assertEquals("", GCMRegistrar.getRegistrationId(app));
	}

	@Test
	public void customAndMissionPushesShowNotifications() throws Exception {
		phone.signedIn("notified@mail.example");
		// The app is closed first, so the pushes arrive with no screen open.
		phone.close();
		push("2", "Hello", null, null);
		phone.until(() -> notified("Hello"));
		push("1", "New mission", "missionId", "102");
		phone.until(() -> notified("New mission"));
	}

	@Test
	public void ticketPushShowsOnlyWhenATicketIsDue() throws Exception {
		// A new account gets no ticket before its first spin; once logged in again it does.
		phone.signedIn("due@mail.example");
		phone.close();
		push("0", "Too early", null, null);
		// A fixed run instead of a wait, since the check is that nothing appears within 500 ms.
		phone.run(500);
		assertFalse(notified("Too early"));
		// clearData and home sign the same account in again, after which a ticket push is shown.
		phone.clearData();
		phone.home();
		phone.close();
		push("0", "Ticket", null, null);
		phone.until(() -> notified("Ticket"));
	}

	@Test
	public void defaultPasswordIsReplacedWhenTheServerAsks() throws Exception {
		phone.signedIn("sup@mail.example");
		// The dialog comes with the user infos of a visit to home.
		phone.close();
		// The dialog shown earlier is kept so that the wait below can tell a new dialog from it.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// More than a second passes before the relaunch, so home asks for the user infos again and
		// the password request comes with them.
		Thread.sleep(1100);
		phone.launch();
		phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& app.getString(R.string.password__message).equals(Phone.dialogMessage()));
		EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		input.setText("abc");
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// Three characters are refused with the too-short message; confirming it brings the
		// password dialog back, whose input is then fetched anew.
		assertEquals(app.getString(R.string.login__too_short_password), Phone.dialogMessage());
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		phone.run(100);
		input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		input.setText("mine123");
		// The server is out of reach when the password is sent: it is sent again later.
		server.stop();
		try {
			phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
			// settle runs the phone until the app's request pool is idle and its queue empty, so
			// the send fails while the server is down.
			phone.settle();
		} finally {
			server.restart();
		}
		final GiftizServer.User user = server.userByEmail("sup@mail.example");
		// After the restart the app sends the password again; the wait ends once the server no
		// longer marks the password as the default.
		phone.until(() -> !user.hasDefaultPassword);
		assertEquals("mine123", user.password);
	}

	private void registered(String email) throws Exception {
		phone.loginScreen();
		phone.submit(email, "own1234");
		phone.until(() -> phone.top() instanceof HomeActivity);
	}

	@Test
	public void versionCheckForcesOrOffersTheUpdate() throws Exception {
		JSONObject parameters = server.catalog.getJSONObject("parameters");
		try {
			// With mv at 99 the update dialog cannot be cancelled; with mv back at 1 and cv at 99
			// it only offers the update, and declining leaves home on top.
			parameters.put("mv", 99);
			registered("old@mail.example");
			phone.until(() -> app.getString(R.string.new_version_must).equals(Phone.dialogMessage()));
			assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
			phone.clearData();

			parameters.put("mv", 1);
			parameters.put("cv", 99);
			registered("older@mail.example");
			phone.until(() -> app.getString(R.string.new_version_need).equals(Phone.dialogMessage()));
			phone.dialogButton(DialogInterface.BUTTON_NEGATIVE);
			assertTrue(phone.top() instanceof HomeActivity);
		} finally {
			parameters.put("mv", 1);
			parameters.put("cv", 1);
		}
	}

	/** Home asks whether the user likes the app, four hours after its install. */
	private void ratingPrompt(String email) throws Exception {
		// The first launch is set four hours back (4 × 3600 × 1000 ms); the prompt then appears on
		// the relaunch that follows a close.
		app.getSharedPreferences("USER_STATS", 0).edit().putLong("firstLaunchDate", System.currentTimeMillis() - 4 * 3600 * 1000L).commit();
		registered(email);
		phone.close();
		phone.launch();
		phone.until(() -> app.getString(R.string.evaluations__ask).equals(Phone.dialogMessage()));
	}

	@Test
	public void ratingPromptLikedLeadsToTheStore() throws Exception {
		ratingPrompt("liked@mail.example");
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		Dialog review = ShadowDialog.getLatestDialog();
		// The review dialog is a plain Dialog, so its yes button is found by its text in the
		// dialog's view tree.
		button(review.getWindow().getDecorView(), app.getString(R.string.evaluations__yes)).performClick();
		phone.run(100);
		assertEquals("market://details?id=com.purplebrain.giftiz", phone.lastStarted().getDataString());
		assertFalse(review.isShowing());
	}

	private static View button(View view, String text) {
		// Searches depth-first and returns the first Button whose text matches, or null when no
		// view does.
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void ratingPromptDislikedLeadsToFeedbackMail() throws Exception {
		ratingPrompt("disliked@mail.example");
		phone.dialogButton(DialogInterface.BUTTON_NEGATIVE);
		// Declining shows the unlike dialog; confirming that starts a chooser whose EXTRA_INTENT
		// is the feedback mail.
		assertEquals(app.getString(R.string.evaluations__unlike), Phone.dialogMessage());
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent mail = phone.lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.evaluations__mail_negative_object), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void changedAndroidIdIsSentToTheServer() throws Exception {
		// One id is set before registering and another while the app is closed, and the relaunch
		// must send the new one to the server.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "00aa11bb22cc33dd");
		registered("newid@mail.example");
		phone.close();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
		phone.launch();
		final GiftizServer.User user = server.userByEmail("newid@mail.example");
		phone.until(() -> user.deviceUuids.contains("1234567890abcdef"));
	}
}
