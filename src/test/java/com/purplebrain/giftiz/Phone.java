package com.purplebrain.giftiz;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.purplebrain.giftiz.activity.HomeActivity;
import com.purplebrain.giftiz.activity.LoginActivity;
import com.purplebrain.giftiz.network.GenericRequest;
import com.purplebrain.giftiz.server.GiftizServer;
import com.purplebrain.giftiz.util.user.LogOutUserHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The phone's part under Robolectric, for the start and the tests: the server stand-in and the
 * setting that points the app at it, the install-time permissions, and an activity stack that
 * starts, pauses, finishes and returns results as Android does.
 */
public class Phone {

	private static GiftizServer server;

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	private final List<Intent> intents = new ArrayList<Intent>();
	/** The screens below the top one, which another screen covers. */
	private final Set<Activity> stopped = new HashSet<Activity>();
	/** Every intent the app started, its own screens and the other apps' alike. */
	public final List<Intent> started = new ArrayList<Intent>();

	/** One server per JVM: the app reads its address once, when URLUtil is loaded. */
	public static synchronized GiftizServer server() throws Exception {
		if (server == null) {
			server = GiftizServer.start(7);
			System.setProperty("giftiz.server", server.url());
		}
		return server;
	}

	/** Installs the app: grants the permissions its manifest asks for. */
	public Phone() throws Exception {
		server();
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
	}

	/** Taps the launcher icon. */
	public Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) {
			below.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
		if (controller.get().isFinishing()) {
			// It finished in onCreate: it is destroyed unseen, and the screen below comes back.
			controller.destroy();
			if (below != null) {
				result(below.get(), requestCode, intent, controller.get());
				below.resume();
			}
			return;
		}
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		if (below != null) {
			below.stop();
			stopped.add(below.get());
		}
		stack.add(controller);
		requestCodes.add(requestCode);
		intents.add(intent);
	}

	/** Hands a finished screen's result to the screen that started it for one. */
	private static void result(Activity to, int requestCode, Intent intent, Activity finished) {
		if (requestCode >= 0) {
			shadowOf(to).receiveResult(intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
	}

	/** Starts what the app asked to start, and closes what it finished. */
	@SuppressWarnings("unchecked")
	private void follow() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			started.add(next);
			int requestCode = -1;
			Activity top = top();
			if (top != null) {
				ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
				if (forResult != null) {
					requestCode = forResult.requestCode;
					shadowOf(top).getNextStartedActivityForResult();
				}
			}
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				open(next, requestCode);
			}
		}
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service)
					.create().startCommand(0, 1);
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (activity.isFinishing()) {
				boolean wasTop = i == stack.size() - 1;
				ActivityController<? extends Activity> controller = stack.remove(i);
				int requestCode = requestCodes.remove(i);
				Intent intent = intents.remove(i);
				// A screen below the top one is already stopped: it is only destroyed.
				(stopped.remove(activity) ? controller : controller.pause().stop()).destroy();
				if (wasTop && !stack.isEmpty()) {
					result(top(), requestCode, intent, activity);
				}
			}
		}
		if (!stack.isEmpty() && stopped.remove(top())) {
			stack.get(stack.size() - 1).restart().resume();
		}
	}

	/** Lets the phone run for ms of its clock: the main looper, the requests, the screens. */
	public void run(long ms) throws Exception {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			follow();
		}
	}

	/** Runs until the condition holds, for ten seconds of real time at most. */
	public void until(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the phone never got there; on screen: " + describe() + "; last dialog: " + dialogMessage());
			}
			run(50);
		}
	}

	/** The user leaves the app: every screen is closed, and the app notices it was left. */
	public void close() throws Exception {
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
			(stopped.remove(controller.get()) ? controller : controller.pause().stop()).destroy();
		}
		requestCodes.clear();
		intents.clear();
		run(2000);
		settle();
	}

	/** The user switches to another app for ms and back: the screen on top is stopped, then shown again. */
	public void switchAway(long ms) throws Exception {
		ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
		controller.pause().stop();
		run(ms);
		controller.restart().resume();
		run(100);
	}

	/** Runs until the app's requests under way have ended. */
	public void settle() throws Exception {
		Field field = GenericRequest.class.getDeclaredField("executorService");
		field.setAccessible(true);
		ThreadPoolExecutor requests = (ThreadPoolExecutor) field.get(null);
		long end = System.currentTimeMillis() + 10000;
		while ((requests.getActiveCount() > 0 || !requests.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
			run(50);
		}
	}

	/**
	 * Closes the app and wipes its data, as the phone's "clear data" does. The process lives on
	 * here, so the app's own logout empties its in-memory caches.
	 */
	public void clearData() throws Exception {
		close();
		Application app = RuntimeEnvironment.getApplication();
		LogOutUserHelper.logout(app);
		app.getSharedPreferences("USER_SETTINGS", 0).edit().clear().commit();
		// The app's process ends with its data: what it keeps in memory goes too.
		for (String field : PROCESS_STATE) {
			Field f = Class.forName(field.split("#")[0]).getDeclaredField(field.split("#")[1]);
			f.setAccessible(true);
			Object value = f.get(null);
			if (value instanceof Map) {
				((Map<?, ?>) value).clear();
			} else if (value instanceof Collection) {
				((Collection<?>) value).clear();
			} else {
				f.set(null, null);
			}
		}
	}

	private static final String[] PROCESS_STATE = {"com.purplebrain.giftiz.proxy.ParametersProxy#levelsCache",
			"com.purplebrain.giftiz.proxy.ParametersProxy#giftsCache", "com.purplebrain.giftiz.proxy.ParametersProxy#lastRequestDate",
			"com.purplebrain.giftiz.proxy.UserProxy#lastRequestDate", "com.purplebrain.giftiz.proxy.IconProxy#iconCache",
			"com.purplebrain.giftiz.proxy.IconProxy#assetIconCache", "com.purplebrain.giftiz.util.AutomaticAccountCreatorSingleton#instance",
			"com.purplebrain.giftiz.util.user.UserInfosBarManager#lastUserToolbarActivityDisplayed",
			"com.facebook.Session#activeSession", "com.facebook.Session#helperCallbacks"};

	/** Presses back on the screen on top. */
	public void back() throws Exception {
		top().onBackPressed();
		run(100);
	}

	/** Taps a view, and lets its press animation end. */
	public void tap(int id) throws Exception {
		top().findViewById(id).performClick();
		run(500);
	}

	/** Puts a Google account on the phone, as its owner would have. */
	public void addAccount(String email) {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(email, "com.google"));
	}

	/** Taps the launcher icon and runs, past the splash screen, until the login screen is up. */
	public LoginActivity loginScreen() throws Exception {
		launch();
		until(() -> top() instanceof LoginActivity);
		return (LoginActivity) top();
	}

	/** Fills the login screen's form and taps its button. */
	public void submit(String email, String password) {
		((EditText) top().findViewById(R.id.login__email)).setText(email);
		((EditText) top().findViewById(R.id.login__password)).setText(password);
		top().findViewById(R.id.login__confirm_button).performClick();
	}

	/** Taps the launcher icon and runs until the home screen is up, past the splash screen. */
	public HomeActivity home() throws Exception {
		launch();
		until(() -> top() instanceof HomeActivity && !top().isFinishing());
		run(500);
		return (HomeActivity) top();
	}

	/**
	 * The user leaves the app and comes back more than a "tur" (1 s of the wall clock) later, so
	 * that home asks the server for the user infos again.
	 */
	public HomeActivity comeBack() throws Exception {
		close();
		Thread.sleep(1100);
		return home();
	}

	/**
	 * A phone whose owner's Google account gets an account made automatically: the app is
	 * launched and runs to its home screen.
	 */
	public HomeActivity signedIn(String email) throws Exception {
		addAccount(email);
		home();
		// The account has the default password: the user puts off choosing one.
		settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing() && top().getString(R.string.password__message).equals(dialogMessage())) {
			dialogButton(AlertDialog.BUTTON_NEGATIVE);
		}
		return (HomeActivity) top();
	}

	/** The last intent the app started. */
	public Intent lastStarted() {
		return started.get(started.size() - 1);
	}

	/** The message of the last alert dialog shown. */
	public static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Taps a button of the last alert dialog shown. */
	public void dialogButton(int which) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		run(100);
	}

	/** The screen on top and the texts it shows. */
	public String describe() {
		Activity activity = top();
		if (activity == null) {
			return "nothing";
		}
		StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
		texts(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" | ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
