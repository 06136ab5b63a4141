/*
 * Counts the screens being shown, so background music plays while any is shown and pauses when the
 * count falls to zero. A count that stays at zero for 1.5 seconds ends the session:
 * displayCountSession and the user-update flag reset, so the next screen counts as the first since
 * shutdown.
 */
package com.purplebrain.giftiz.util;

import android.content.Context;
import android.os.Handler;

import com.purplebrain.giftiz.sound.BackgroundMusicMgr;

public class GiftizActivityManager {

	private static int displayCount = 0;
	private static int displayCountSession = 0;
	private static boolean didUserUpdateWasDoneSinceLaunch = false;

	public static synchronized void addOneDisplayCount(Context c) {
		displayCount++;
		displayCountSession++;

		if (displayCount > 0) {
			BackgroundMusicMgr.playMusic(c);
		}
	}

	public static synchronized void removeOneDisplayCount() {
		displayCount--;
		if (displayCount <= 0) {
			BackgroundMusicMgr.pauseMusic();
			// this is a hack to know if a new activity is opened few ms later. Ugly but working
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (displayCount <= 0) {
						displayCountSession = 0;
						didUserUpdateWasDoneSinceLaunch = false;
					}
				}
			}, 1500);
		}
	}

	public static boolean isFirstActivitySinceShutdown() {
		return displayCountSession == 1;
	}

	public static boolean userUpdateWasDoneSinceLaunch() {
		return didUserUpdateWasDoneSinceLaunch;
	}

	public static void didUserUpdate() {
		didUserUpdateWasDoneSinceLaunch = true;
	}

}
