package com.purplebrain.giftiz.util.user;

import android.app.Activity;
import android.os.AsyncTask;

import com.purplebrain.giftiz.proxy.UserProxy;

/**
 * Animates XP won on the wheel into the user bar, off the UI thread. Run as
 * execute(activity, xpToAdd). The cached user gets the XP, as the wheel's giftiz changes do.
 */
public class XPProgressEmphaseAsync extends AsyncTask<Object, Void, Void> {

	@Override
	protected Void doInBackground(Object... params) {
		Activity activity = (Activity) params[0];
		int xpToAdd = (Integer) params[1];
		UserInfosBarManager.incrementAndAnimateXP(UserProxy.getUserFromCache(activity), xpToAdd);
		return null;
	}
}
