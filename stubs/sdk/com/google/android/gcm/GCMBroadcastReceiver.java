// Stand-in for the GCM client library (a push service, not served by any registry here): hands
// each GCM intent to the service that getGCMIntentServiceClassName names.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(serviceIntent);
	}

	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
