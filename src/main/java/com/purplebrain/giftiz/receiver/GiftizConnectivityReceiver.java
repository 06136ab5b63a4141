package com.purplebrain.giftiz.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class GiftizConnectivityReceiver extends BroadcastReceiver {
	/**
	 * Stays true until init or the first connectivity broadcast sets it.
	 */
	private static boolean lastNetworkStatusConnected = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Recorded on every broadcast, so the status read by the screens follows the network.
		lastNetworkStatusConnected = isConnected(context);
	}

	public static void init(Context context) {
		lastNetworkStatusConnected = isConnected(context);
	}

	/**
	 * The status recorded by init or by the last connectivity broadcast. The network is not probed.
	 */
	public static boolean isLastNetworkStatusConnected(Context context) {
		return lastNetworkStatusConnected;
	}

	/**
	 * Live status of the active network.
	 */
	public static boolean isConnected(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * Connected on Wi-Fi, Ethernet or a 3G-or-better mobile network.
	 */
	public static boolean isConnectedFast(Context context) {
		NetworkInfo info = getNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return false;
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			return false;
		default:
			return true;
		}
	}

	private static NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}
}
