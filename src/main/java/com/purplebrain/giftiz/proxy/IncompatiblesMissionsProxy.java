/*
 * Keeps a persistent set of mission ids marked incompatible, stored as true flags in a private
 * preferences file under the id string. A lazily loaded in-memory copy of that file answers
 * queries, and it is reloaded after each new registration.
 */
package com.purplebrain.giftiz.proxy;

import android.content.Context;
import android.content.SharedPreferences;

import com.purplebrain.giftiz.database.model.Mission;

import java.util.Map;

public class IncompatiblesMissionsProxy {
	private static final String INCOMPATIBLES_MISSIONS = "INCOMPATIBLES_MISSIONS";
	private static Map<String, Boolean> cache;

	public static boolean isMissionIncompatible(Context ctx, Mission mission) {
		if (cache == null) {
			reloadCache(ctx);
		}
		// Only the key's presence counts; the stored value is never read.
		return cache.containsKey(buildMissionKey(mission));
	}

	public static void registerIncompatibleMission(Context ctx, Mission mission) {
		if (cache == null) {
			reloadCache(ctx);
		}
		// An id already present is not written again; after committing, the copy is reloaded so it
		// matches the file.
		if (!cache.containsKey(buildMissionKey(mission))) {
			SharedPreferences preferences = ctx.getSharedPreferences(INCOMPATIBLES_MISSIONS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(buildMissionKey(mission), true);
			editor.commit();
			reloadCache(ctx);
		}
	}

	private static void reloadCache(Context ctx) {
		SharedPreferences preferences = ctx.getSharedPreferences(INCOMPATIBLES_MISSIONS, Context.MODE_PRIVATE);
		cache = (Map<String, Boolean>) preferences.getAll();
	}

	private static String buildMissionKey(Mission mission) {
		return String.valueOf(mission.id);
	}

	public static void clear(Context ctx) {
		// Nulling the copy makes the next query reload it from the now emptied file.
		cache = null;
		SharedPreferences preferences = ctx.getSharedPreferences(INCOMPATIBLES_MISSIONS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}
}
