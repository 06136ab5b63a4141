/*
 * Keeps a static flag saying whether sounds may play, based on the phone's ringer mode. init sets
 * the flag once, and each broadcast received sets it again and starts or stops background music to
 * match.
 */
package com.purplebrain.giftiz.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.purplebrain.giftiz.sound.BackgroundMusicMgr;

public class GiftizRingerModeReceiver extends BroadcastReceiver {
	/**
	 * Starts true, so canPlaySounds allows sound if it is read before init or any broadcast has
	 * run.
	 */
	private static boolean canPlaySounds = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		canPlaySounds = !isInSilentOrVibrateMode(context);
		if (canPlaySounds()) {
			BackgroundMusicMgr.playMusicIfShouldPlay(context);
		} else {
			BackgroundMusicMgr.shouldStopMusic(context);
		}

	}

	public static void init(Context context) {
		canPlaySounds = !isInSilentOrVibrateMode(context);
	}

	private static boolean isInSilentOrVibrateMode(Context context) {
		boolean silent = false;
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// A ringer mode other than the three listed leaves silent false, so sounds stay allowed.
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			silent = true;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			silent = true;
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			silent = false;
			break;
		}
		return silent;
	}

	public static boolean canPlaySounds() {
		return canPlaySounds;
	}
}
