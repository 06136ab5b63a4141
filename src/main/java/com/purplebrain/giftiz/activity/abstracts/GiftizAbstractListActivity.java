/*
 * Gives list screens the same lifecycle behaviour as GiftizAbstractActivity on a ListActivity
 * base: a landscape lock when AndroidVersionHelper.isAndroidFroyo() is true, a
 * GiftizActivityManager display count raised in onResume and lowered in onPause, an isActive flag,
 * and a GFlurryAgent session opened in onStart and closed in onStop.
 */
package com.purplebrain.giftiz.activity.abstracts;

import android.app.Activity;
import android.app.ListActivity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.purplebrain.giftiz.activity.interfaces.GiftizActivity;
import com.purplebrain.giftiz.util.AndroidVersionHelper;
import com.purplebrain.giftiz.util.GFlurryAgent;
import com.purplebrain.giftiz.util.GiftizActivityManager;

public abstract class GiftizAbstractListActivity extends ListActivity implements GiftizActivity {

	private boolean isActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (AndroidVersionHelper.isAndroidFroyo()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Each add here is matched by the removeOneDisplayCount in onPause, so one resume-pause
		// cycle leaves the count where it started.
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
