/*
 * Robolectric tests drive the app through a shared phone helper and check both the screens and the
 * server's user records. Most tests create their own user with a distinct email through submit or
 * signedIn. They then wait with until for the expected top activity or dialog message. clearData
 * wipes local state while the server keeps the account, so a later launch or loginScreen runs the
 * splash and login logic again. Dialogs are answered with dialogButton, and the server's User
 * objects are read and edited directly to set up or verify state.
 */
package com.purplebrain.giftiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.purplebrain.giftiz.activity.CGUActivity;
import com.purplebrain.giftiz.activity.GCodeActivity;
import com.purplebrain.giftiz.activity.GetGiftizActivity;
import com.purplebrain.giftiz.activity.HomeActivity;
import com.purplebrain.giftiz.activity.ListGiftsActivity;
import com.purplebrain.giftiz.activity.LoginActivity;
import com.purplebrain.giftiz.activity.SettingsActivity;
import com.purplebrain.giftiz.activity.SplashScreenActivity;
import com.purplebrain.giftiz.server.GiftizServer;

import org.junit.Test;

/**
 * The start, splash, login, register, Facebook, terms and home screens, against the server
 * stand-in.
 */
public class FirstScreensTest extends PhoneCase {


	@Test
	public void loggedOutLaunchShowsSplashThenLoginWithoutDeviceAccount() throws Exception {
		phone.launch();
		// The looper runs briefly so the splash is still on top; with no device account added, it
		// then must hand over to the login screen.
		phone.run(200);
		assertTrue(phone.describe(), phone.top() instanceof SplashScreenActivity);
		phone.until(() -> phone.top() instanceof LoginActivity);
	}

	@Test
	public void splashMakesAnAccountForTheDeviceAccountAndLogsItInAgain() throws Exception {
		// The assertion requires this account to carry the default-password flag, unlike accounts
		// registered with a typed password.
		HomeActivity home = phone.signedIn("auto@mail.example");
		GiftizServer.User user = server.userByEmail("auto@mail.example");
		assertTrue(user.hasDefaultPassword);
		assertEquals("auto@mail.example", ((TextView) home.findViewById(R.id.user_bar__username)).getText().toString());

		// Logged out locally, the same device account logs in again with the default password.
		phone.clearData();
		phone.home();
		// The second sign-in must reuse the server account, not register a duplicate.
		assertEquals(1, countUsers("auto@mail.example"));
	}

	/**
	 * userByEmail gives a single user, so duplicates are found by scanning every stored user.
	 */
	private int countUsers(String email) {
		int count = 0;
		for (GiftizServer.User user : server.users.values()) {
			count += email.equals(user.email) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void splashSendsAnAccountWithItsOwnPasswordToTheLoginScreen() throws Exception {
		phone.loginScreen();
		phone.submit("own@mail.example", "secret1");
		phone.until(() -> phone.top() instanceof HomeActivity);
		phone.clearData();

		// The account is added to the device only after local data is cleared; because it has its
		// own password, login must open with the email prefilled and the button in login mode.
		phone.addAccount("own@mail.example");
		phone.launch();
		phone.until(() -> phone.top() instanceof LoginActivity);
		assertEquals("own@mail.example", ((EditText) phone.top().findViewById(R.id.login__email)).getText().toString());
		assertEquals(phone.top().getString(R.string.login__login), ((TextView) phone.top().findViewById(R.id.login__confirm_button)).getText().toString());
	}

	@Test
	public void registerMakesAnAccountAndOpensHome() throws Exception {
		phone.loginScreen();
		phone.submit("new@mail.example", "pass1234");
		phone.until(() -> phone.top() instanceof HomeActivity);
		GiftizServer.User user = server.userByEmail("new@mail.example");
		// The stored password is the typed one, and the default-password flag stays false.
		assertEquals("pass1234", user.password);
		assertFalse(user.hasDefaultPassword);
	}

	@Test
	public void registerRefusesBadInputAndShowsServerStatus() throws Exception {
		final LoginActivity login = phone.loginScreen();
		// Both bad inputs are refused before any request: the message is asserted without waiting,
		// and no user exists for the short password afterwards.
		phone.submit("not-an-email", "pass1234");
		assertEquals(login.getString(R.string.login__invalid_email), Phone.dialogMessage());
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		phone.submit("short@mail.example", "abc");
		assertEquals(login.getString(R.string.login__too_short_password), Phone.dialogMessage());
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(null, server.userByEmail("short@mail.example"));

		// An existing email with another password: the server says the login is wrong.
		phone.submit("own2@mail.example", "first1");
		phone.until(() -> phone.top() instanceof HomeActivity);
		phone.clearData();
		final LoginActivity again = phone.loginScreen();
		phone.submit("own2@mail.example", "other2");
		// The server answer arrives later, so the test waits on the message; afterwards the
		// confirm button must be enabled again for a retry.
		phone.until(() -> again.getString(R.string.login__login_ko).equals(Phone.dialogMessage()));
		assertTrue(again.findViewById(R.id.login__confirm_button).isEnabled());
	}

	@Test
	public void loginWithEmailAndPassword() throws Exception {
		phone.loginScreen();
		phone.submit("login@mail.example", "goodpass");
		phone.until(() -> phone.top() instanceof HomeActivity);
		phone.clearData();

		LoginActivity login = phone.loginScreen();
		// The screen opens in register mode, so switchToLogin is called directly, with a null
		// view, before submitting.
		login.switchToLogin(null);
		phone.submit("login@mail.example", "badpass");
		phone.until(() -> login.getString(R.string.login__login_ko).equals(Phone.dialogMessage()));
		// An unknown email gives a different message than a wrong password for a known one.
		phone.submit("nobody@mail.example", "goodpass");
		phone.until(() -> login.getString(R.string.login__unknown_email).equals(Phone.dialogMessage()));
		phone.submit("login@mail.example", "goodpass");
		phone.until(() -> phone.top() instanceof HomeActivity);
	}

	@Test
	public void loginWithFacebookProfile() throws Exception {
		LoginActivity login = phone.loginScreen();
		login.findViewById(R.id.login__facebook_button).performClick();
		// Without the profile property the click does not reach home: the button comes back
		// enabled and login stays on top.
		phone.run(500);
		assertTrue(login.findViewById(R.id.login__facebook_button).isEnabled());
		assertTrue(phone.top() instanceof LoginActivity);

		// Once the property is set, the same click must lead home, and the server user holds the
		// profile's name and id.
		System.setProperty("facebook.me", "{\"id\":\"4242\",\"name\":\"Fay Book\",\"first_name\":\"Fay\",\"last_name\":\"Book\",\"email\":\"fay@mail.example\",\"gender\":\"female\"}");
		login.findViewById(R.id.login__facebook_button).performClick();
		phone.until(() -> phone.top() instanceof HomeActivity);
		GiftizServer.User user = server.userByEmail("fay@mail.example");
		assertEquals("Fay Book", user.displayName);
		assertEquals("4242", user.facebook.getString("fb_id"));
	}

	@Test
	public void termsScreenAndWhyAnAccount() throws Exception {
		LoginActivity login = phone.loginScreen();
		phone.tap(R.id.login__why_create_account);
		assertEquals(login.getString(R.string.login__why_account_detail), Phone.dialogMessage());

		phone.tap(R.id.login__t_and_c);
		assertTrue(phone.top() instanceof CGUActivity);
		WebView webView = (WebView) phone.top().findViewById(R.id.cgu__webview);
		// The loaded URL shows which asset LocaleHelper chose under this test's configuration.
		assertEquals("file:///android_asset/CGU_en.htm", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void homeShowsTheServerUserAndAsksBeforeLeaving() throws Exception {
		phone.signedIn("home@mail.example");
		GiftizServer.User user = server.userByEmail("home@mail.example");
		// Changed on the server only; comeBack resumes home, and until waits for the refresh to
		// show the new giftiz count before the level and XP texts are checked.
		user.xp = 160;
		user.giftiz = 9;
		final HomeActivity home = phone.comeBack();
		phone.until(() -> "9".equals(((TextView) home.findViewById(R.id.user_bar__giftiz)).getText().toString()));
		assertEquals("Lvl 3 : ", ((TextView) home.findViewById(R.id.user_bar__lvl)).getText().toString());
		assertEquals("160 / 300 XP", ((TextView) home.findViewById(R.id.user_bar__xp)).getText().toString());

		phone.back();
		assertEquals(home.getString(R.string.home__back), Phone.dialogMessage());
		// Negative keeps home open, and positive finishes it.
		phone.dialogButton(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(home.isFinishing());
		phone.back();
		phone.dialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());
	}

	@Test
	public void homeButtonsOpenTheirScreensAfterTheirHelp() throws Exception {
		HomeActivity home = phone.signedIn("buttons@mail.example");
		// The first tap shows the one-time help instead of opening the screen; only closing it
		// opens GetGiftizActivity.
		phone.tap(R.id.get_giftiz);
		assertEquals(View.VISIBLE, home.findViewById(R.id.first_time_helper__get_giftiz_button).getVisibility());
		phone.tap(R.id.first_time_helper__get_giftiz_close_button);
		phone.until(() -> phone.top() instanceof GetGiftizActivity);
		phone.back();
		opens(R.id.home__win_gifts, ListGiftsActivity.class);
		opens(R.id.home__settings, SettingsActivity.class);
		opens(R.id.home__g_code, GCodeActivity.class);
	}

	/**
	 * Waits for home to be on top again before tapping, since each button is opened from home
	 * after the previous screen's back.
	 */
	private void opens(int button, Class<?> screen) throws Exception {
		phone.until(() -> phone.top() instanceof HomeActivity);
		phone.tap(button);
		phone.until(() -> screen.isInstance(phone.top()));
		phone.back();
	}
}
