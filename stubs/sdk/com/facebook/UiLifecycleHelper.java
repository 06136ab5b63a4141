// Stand-in for the Facebook SDK 3 (a sign-in service, not served by any registry here): ties an
// activity's session callback to the active session from onCreate to onDestroy.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (callback != null) {
			Session.helperCallbacks.add(callback);
		}
	}

	public void onResume() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onPause() {
	}

	public void onDestroy() {
		Session.helperCallbacks.remove(callback);
	}

	public void onSaveInstanceState(Bundle outState) {
	}
}
