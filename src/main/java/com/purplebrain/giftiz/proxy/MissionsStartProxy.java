/*
 * Remembers when each mission was first started, as millisecond timestamps in a private
 * preferences file keyed by mission id, with a lazily loaded in-memory copy. A timer is shown for
 * a mission once more than five minutes have passed since that first start.
 */
package com.purplebrain.giftiz.proxy;

import android.content.Context;
import android.content.SharedPreferences;

import com.purplebrain.giftiz.database.model.Mission;

import java.util.Date;
import java.util.Map;

public class MissionsStartProxy {
	/**
	 * 5 minutes in milliseconds, 300000.
	 */
	private static final long TIME_BEFORE_TIMER = 5 * 60 * 1000;
	private static final String MISSIONS_STARTED = "MISSIONS_STARTED";
	private static Map<String, Long> cache;

	public static boolean shouldDisplayTimer(Context ctx, Mission mission) {
		boolean shouldDisplay = false;
		if (cache == null) {
			reloadCache(ctx);
		}
		if (cache.containsKey(buildMissionKey(mission))) {
			long missionStartedTimestamp = cache.get(buildMissionKey(mission));
			// With a start at time t, the check is false at t + 300000 and true from t + 300001; a
			// mission never started gives false.
			shouldDisplay = (new Date().getTime() - missionStartedTimestamp) > TIME_BEFORE_TIMER;
		}
		return shouldDisplay;
	}

	public static void missionStarted(Context ctx, Mission mission) {
		if (cache == null) {
			reloadCache(ctx);
		}
		// Only the first start is recorded, so calling again does not restart the five-minute
		// wait.
		if (!cache.containsKey(buildMissionKey(mission))) {
			SharedPreferences preferences = ctx.getSharedPreferences(MISSIONS_STARTED, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(buildMissionKey(mission), new Date().getTime());
			editor.commit();
			reloadCache(ctx);
		}
	}

	private static void reloadCache(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(MISSIONS_STARTED, Context.MODE_PRIVATE);
		cache = (Map<String, Long>) preferences.getAll();
	}

	private static String buildMissionKey(Mission mission) {
		return String.valueOf(mission.id);
	}

	public static void clear(Context ctx) {
		// Nulling the copy before emptying the file makes the next call reload it and treat every
		// mission as unstarted.
		cache = null;
		SharedPreferences preferences = ctx.getSharedPreferences(MISSIONS_STARTED, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}
}
