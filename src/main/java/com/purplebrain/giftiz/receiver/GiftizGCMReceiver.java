/*
 * Hooks the GCM library's broadcast receiver up to the app by returning GCMIntentService's fully
 * qualified class name as the service to run.
 */
package com.purplebrain.giftiz.receiver;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.purplebrain.giftiz.service.GCMIntentService;

public class GiftizGCMReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getName();
    }
}
