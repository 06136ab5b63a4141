/*
 * Keeps one shared, looping MediaPlayer for the menu music, created on the first playMusic call
 * with the saved volume. playMusic sets a flag that playMusicIfShouldPlay checks, so a pause made
 * by shouldStopMusic can be resumed later. pauseMusic clears the flag, so that resume is blocked.
 */
package com.purplebrain.giftiz.sound;

import android.content.Context;
import android.media.MediaPlayer;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.proxy.SettingsProxy;
import com.purplebrain.giftiz.receiver.GiftizRingerModeReceiver;

public class BackgroundMusicMgr {

	private static MediaPlayer player;
	private static boolean shouldPlayMusic = false;

	public synchronized static void playMusic(Context c) {
		if (player == null) {
			// MediaPlayer.create returns null when the resource can't be prepared, which is why
			// each later use checks player for null.
			player = MediaPlayer.create(c, R.raw.menu_main_loop);
			if (player != null) {
				player.setLooping(true);
				final float volume = SettingsProxy.getVolume(c);
				player.setVolume(volume, volume);
			}
		}
		if (player != null && !player.isPlaying() && GiftizRingerModeReceiver.canPlaySounds()) {
			player.start();
		}
		shouldPlayMusic = true;
	}

	public synchronized static void playMusicIfShouldPlay(Context c) {
		if (shouldPlayMusic && player != null && !player.isPlaying()) {
			player.start();
		}
	}

	public synchronized static void shouldStopMusic(Context c) {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}

	public static void pauseMusic() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
		shouldPlayMusic = false;
	}

	public synchronized static void setVolume(Context c, final float volume) {
		SettingsProxy.saveVolume(c, volume);
		if (player != null) {
			player.setVolume(volume, volume);
		}
	}

}
