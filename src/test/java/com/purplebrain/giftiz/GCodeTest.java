/*
 * Robolectric tests for the g-code screen, run through the phone helper, with the server's records
 * read and edited directly. gcode signs in and opens the screen from home. enter opens the code
 * dialog, types into its EditText and confirms. refused enters a code, waits for a given refusal
 * message and dismisses it. The synchronized blocks hold the server's monitor while back is
 * pressed, and the tests expect the check to stay pending until they release it. userOnDevice
 * clears local data and device accounts and sets the Android id before signing in.
 */
package com.purplebrain.giftiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.widget.WebDialog;
import com.purplebrain.giftiz.activity.GCodeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The g-code screen: the user's code, entering a godfather's code, and sharing.
 */
public class GCodeTest extends PhoneCase {


	private GCodeActivity gcode(String email) throws Exception {
		phone.signedIn(email);
		phone.tap(R.id.home__g_code);
		phone.until(() -> phone.top() instanceof GCodeActivity);
		return (GCodeActivity) phone.top();
	}

	private void enter(String code) throws Exception {
		phone.tap(R.id.gcode__enter_gcode);
		// The dialog's custom view is the text field itself, so it is cast directly.
		EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		input.setText(code);
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void showsTheUsersCodeAndRevealsTheShareButtons() throws Exception {
		GCodeActivity gcode = gcode("code@mail.example");
		assertEquals(server.userByEmail("code@mail.example").gCode, ((TextView) gcode.findViewById(R.id.gcode__code)).getText().toString());
		// The share buttons are checked only after the clock is advanced three seconds.
		phone.run(3000);
		assertEquals(View.VISIBLE, gcode.findViewById(R.id.gcode__share_twitter).getVisibility());
		assertEquals(View.VISIBLE, gcode.findViewById(R.id.gcode__share_facebook).getVisibility());
		assertEquals(View.VISIBLE, gcode.findViewById(R.id.gcode__share_mail).getVisibility());
	}

	@Test
	public void enteringAGodfathersCode() throws Exception {
		phone.signedIn("godfather@mail.example");
		String godfatherCode = server.userByEmail("godfather@mail.example").gCode;
		// Local data and device accounts are cleared so the godson signs in as a separate user.
		phone.clearData();
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).removeAllAccounts();

		final GCodeActivity gcode = gcode("godson@mail.example");
		// Asserted without waiting, so this refusal shows at once, before any server answer.
		enter("ABC");
		assertEquals(gcode.getString(R.string.gcode__invalid_code), Phone.dialogMessage());
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);

		// While the server is busy with the check, back asks first; "cancel" stays.
		phone.tap(R.id.gcode__enter_gcode);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("000000");
		synchronized (server) {
			phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
			// Positive here dismisses the wait dialog and keeps the screen; the forced test below
			// presses negative instead.
			gcode.onBackPressed();
			assertEquals(gcode.getString(R.string.gcode__request_wait), Phone.dialogMessage());
			phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		}
		// After the monitor is released the check completes; this code is refused with the same
		// invalid message, and the enter button is shown again.
		phone.until(() -> gcode.getString(R.string.gcode__invalid_code).equals(Phone.dialogMessage()) && gcode.findViewById(R.id.gcode__enter_gcode).getVisibility() == View.VISIBLE);
		assertFalse(gcode.isFinishing());
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		// The user's own code gets its own refusal message.
		enter(server.userByEmail("godson@mail.example").gCode);
		phone.until(() -> gcode.getString(R.string.gcode__invalid_code_same_user).equals(Phone.dialogMessage()));
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);

		enter(godfatherCode);
		final View entered = gcode.findViewById(R.id.gcode__gcode_already_entered);
		phone.until(() -> entered.getVisibility() == View.VISIBLE);
		// Success shows the already-entered view and sets the bar's giftiz to 8; the server
		// records one godson and links the godson to the godfather's id.
		assertEquals("8", ((TextView) gcode.findViewById(R.id.user_bar__giftiz)).getText().toString());
		assertEquals(1, server.userByEmail("godfather@mail.example").godsonCount);
		assertEquals(server.userByEmail("godfather@mail.example").id, (long) server.userByEmail("godson@mail.example").godfatherId);
	}

	@Test
	public void shareByChooserAndOnFacebook() throws Exception {
		gcode("share@mail.example");
		phone.run(3000);
		phone.tap(R.id.gcode__share_twitter);
		// With no app resolving a plain-text send, sharing goes through a chooser wrapping a text
		// intent that carries the user's code.
		Intent chooser = phone.lastStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String code = server.userByEmail("share@mail.example").gCode;
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(code));
		phone.tap(R.id.gcode__share_mail);
		assertEquals(Intent.ACTION_CHOOSER, phone.lastStarted().getAction());

		// With the Twitter app on the phone, the text goes straight to it.
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.name = "com.twitter.android.PostActivity";
		twitter.activityInfo.applicationInfo = new ApplicationInfo();
		twitter.activityInfo.applicationInfo.packageName = "com.twitter.android";
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		// Once a resolver is registered for plain-text SEND, the tap must start that activity
		// directly instead of a chooser.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, twitter);
		phone.tap(R.id.gcode__share_twitter);
		assertEquals("com.twitter.android.PostActivity", phone.lastStarted().getComponent().getClassName());
		assertTrue(phone.lastStarted().getStringExtra(Intent.EXTRA_TEXT).contains(code));

		System.setProperty("facebook.me", "{\"id\":\"777\",\"name\":\"Sha Rer\",\"email\":\"share@mail.example\"}");
		phone.tap(R.id.gcode__share_facebook);
		// Sharing opens a showing WebDialog, and afterwards the server user holds the profile's
		// id.
		phone.until(() -> ShadowDialog.getLatestDialog() instanceof WebDialog && ShadowDialog.getLatestDialog().isShowing());
		phone.until(() -> server.userByEmail("share@mail.example").facebook != null);
		assertEquals("777", server.userByEmail("share@mail.example").facebook.getString("fb_id"));
	}

	@Test
	public void forcedBackWhileTheServerChecksACodeShowsNoLateDialog() throws Exception {
		GCodeActivity gcode = gcode("forced@mail.example");
		phone.tap(R.id.gcode__enter_gcode);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("000000");
		synchronized (server) {
			phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
			// Negative on the wait dialog leaves the screen while the request is still pending.
			gcode.onBackPressed();
			phone.dialogButton(DialogInterface.BUTTON_NEGATIVE);
		}
		// After settling, the screen is finishing and the latest dialog is still the wait one, so
		// no result dialog appeared after leaving.
		phone.settle();
		phone.run(500);
		assertTrue(gcode.isFinishing());
		assertEquals(gcode.getString(R.string.gcode__request_wait), Phone.dialogMessage());
	}

	/** A fresh phone with its own Android id, whose owner's account opens the g-code screen. */
	private GCodeActivity userOnDevice(String email, String androidId) throws Exception {
		phone.clearData();
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).removeAllAccounts();
		// Each call sets the Android id, so two users given the same id appear to be on the same
		// phone.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		return gcode(email);
	}

	private void refused(final GCodeActivity gcode, String code, int message) throws Exception {
		enter(code);
		// The refusal comes from the server, so the test waits for it, then dismisses it so the
		// next entry starts clean.
		phone.until(() -> gcode.getString(message).equals(Phone.dialogMessage()));
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void godfatherRulesRefuseReusedDevicesCirclesAndFullGodfathers() throws Exception {
		userOnDevice("gf@mail.example", "aaaa000000000001");
		String godfatherCode = server.userByEmail("gf@mail.example").gCode;
		final GCodeActivity godson = userOnDevice("son@mail.example", "bbbb000000000002");
		enter(godfatherCode);
		phone.until(() -> godson.findViewById(R.id.gcode__gcode_already_entered).getVisibility() == View.VISIBLE);
		String godsonCode = server.userByEmail("son@mail.example").gCode;

		// Another account on the godson's phone cannot be a godson again.
		GCodeActivity sameDevice = userOnDevice("third@mail.example", "bbbb000000000002");
		refused(sameDevice, godfatherCode, R.string.gcode__already_godson);
		// A refused code still leaves the already-entered view shown on this phone.
		assertEquals(View.VISIBLE, sameDevice.findViewById(R.id.gcode__gcode_already_entered).getVisibility());

		// The godfather cannot become his godson's godson.
		refused(userOnDevice("gf@mail.example", "aaaa000000000001"), godsonCode, R.string.gcode__circular);

		// Raising the godfather's count on the server is enough for a new godson to be refused as
		// too many.
		server.userByEmail("gf@mail.example").godsonCount = 10;
		refused(userOnDevice("late@mail.example", "cccc000000000003"), godfatherCode, R.string.gcode__too_much_godson);
	}
}
