/*
 * Base for the app's plain screens: it locks to landscape when
 * AndroidVersionHelper.isAndroidFroyo() is true, reports each resume and pause to
 * GiftizActivityManager, records whether the screen is in the foreground, and opens and closes a
 * GFlurryAgent session across start and stop.
 */
package com.purplebrain.giftiz.activity.abstracts;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.purplebrain.giftiz.activity.interfaces.GiftizActivity;
import com.purplebrain.giftiz.util.AndroidVersionHelper;
import com.purplebrain.giftiz.util.GFlurryAgent;
import com.purplebrain.giftiz.util.GiftizActivityManager;

public abstract class GiftizAbstractActivity extends Activity implements GiftizActivity {

	/**
	 * True only between onResume and onPause; read through isActive().
	 */
	private boolean isActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation request is made before super.onCreate, so it is already set while the
		// activity is being built.
		if (AndroidVersionHelper.isAndroidFroyo()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		GiftizActivityManager.addOneDisplayCount(this);
		isActive = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		GiftizActivityManager.removeOneDisplayCount();
		isActive = false;
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		GFlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		GFlurryAgent.onEndSession(this);
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
