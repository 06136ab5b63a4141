// Stand-in for the Facebook SDK 3 (a sign-in service, not served by any registry here).
// There is no Facebook account on this machine: opening a session signs in with the profile that
// the Java system property "facebook.me" gives (a JSON object of Graph "me" fields), and fails
// with CLOSED_LOGIN_FAILED when it is unset. State changes reach the callbacks on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** Callbacks of the live UiLifecycleHelpers, told of every change of the active session. */
	static final List<StatusCallback> helperCallbacks = new CopyOnWriteArrayList<StatusCallback>();

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	/**
	 * Signs in with the profile of "facebook.me": the session goes through OPENING to OPENED, or
	 * to CLOSED_LOGIN_FAILED when no profile is set.
	 */
	public void openForRead(OpenRequest openRequest) {
		changeState(SessionState.OPENING);
		changeState(profile() != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED);
	}

	static String profile() {
		return System.getProperty("facebook.me");
	}

	private void changeState(final SessionState newState) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				state = newState;
				for (StatusCallback callback : helperCallbacks) {
					callback.call(Session.this, newState, null);
				}
			}
		});
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public Session build() {
			return new Session(context);
		}
	}

	public static class OpenRequest {
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}
}
