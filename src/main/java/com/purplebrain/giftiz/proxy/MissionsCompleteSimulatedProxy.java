/*
 * Records which mission ids have already had a completion simulated, as true flags in a private
 * preferences file keyed by the id string. A lazily loaded in-memory copy answers queries and is
 * reloaded after each new record.
 */
package com.purplebrain.giftiz.proxy;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class MissionsCompleteSimulatedProxy {
	private static final String MISSIONS_COMPLETE_SIMULATED = "MISSIONS_COMPLETE_SIMULATED";
	private static Map<String, Boolean> cache;

	public static boolean hasAlreadySimulatedMissionComplete(Context ctx, long idMission) {
		if (cache == null) {
			reloadCache(ctx);
		}
		// Presence of the key is the answer; the stored flag itself is not read.
		return cache.containsKey(buildMissionKey(idMission));
	}

	public static void missionCompleteSimulated(Context ctx, long idMission) {
		if (cache == null) {
			reloadCache(ctx);
		}
		// A repeat call for the same id writes nothing, so each id is recorded once.
		if (!cache.containsKey(buildMissionKey(idMission))) {
			SharedPreferences preferences = ctx.getSharedPreferences(MISSIONS_COMPLETE_SIMULATED, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(buildMissionKey(idMission), true);
			editor.commit();
			// Reloading after the commit keeps the in-memory copy in step with the file.
			reloadCache(ctx);
		}
	}

	private static void reloadCache(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(MISSIONS_COMPLETE_SIMULATED, Context.MODE_PRIVATE);
		cache = (Map<String, Boolean>) preferences.getAll();
	}

	private static String buildMissionKey(long idMission) {
		return String.valueOf(idMission);
	}

	public static void clear(Context ctx) {
		// With the copy nulled, the next query reloads from the emptied file and reports false for
		// every id.
		cache = null;
		SharedPreferences preferences = ctx.getSharedPreferences(MISSIONS_COMPLETE_SIMULATED, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}
}
