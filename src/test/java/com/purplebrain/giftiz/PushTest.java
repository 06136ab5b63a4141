package com.purplebrain.giftiz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gcm.GCMRegistrar;
import com.purplebrain.giftiz.server.GiftizServer;
import com.purplebrain.giftiz.util.DeviceUuidHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Push registration and messages, and the password update the server asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private Phone phone;
	private GiftizServer server;
	private Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		phone = new Phone();
		server = Phone.server();
	}

	@After
	public void tearDown() throws Exception {
		phone.clearData();
	}

	private void push(String type, String title, String extraKey, String extraValue) throws Exception {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.setPackage(app.getPackageName());
		push.addCategory(app.getPackageName());
		push.putExtra("type", type);
		push.putExtra("title", title);
		push.putExtra("text", title + " text");
		if (extraKey != null) {
			push.putExtra(extraKey, extraValue);
		}
		app.sendBroadcast(push);
	}

	private boolean notified(String title) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (title.equals(shadowOf(n).getContentTitle().toString())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void homeRegistersWithGcmAndTheServerKeepsTheId() throws Exception {
		phone.signedIn("gcm@mail.example");
		final String deviceUuid = DeviceUuidHelper.getDeviceUUID(app);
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
		phone.close();
		push("2", "Hello", null, null);
		phone.until(() -> notified("Hello"));
		push("1", "New mission", "missionId", "102");
		phone.until(() -> notified("New mission"));
	}

	@Test
	public void defaultPasswordIsReplacedWhenTheServerAsks() throws Exception {
		phone.signedIn("sup@mail.example");
		phone.until(() -> app.getString(R.string.password__message).equals(Phone.dialogMessage()));
		EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		input.setText("abc");
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.login__too_short_password), Phone.dialogMessage());
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		phone.run(100);
		input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		input.setText("mine123");
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		final GiftizServer.User user = server.userByEmail("sup@mail.example");
		phone.until(() -> !user.hasDefaultPassword);
		assertEquals("mine123", user.password);
	}
}
