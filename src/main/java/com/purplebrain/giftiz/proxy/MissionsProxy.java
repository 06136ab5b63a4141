/*
 * Serves the mission list from a static in-memory copy loaded from the missions database and
 * derives filtered, sorted views of it for different screens. saveMissionsInCache replaces the
 * database rows with missions parsed from a JSON array, reloads the copy, and can queue missing
 * icon downloads through IconProxy. Filtering consults the cached user from UserProxy for realized
 * and sent-partner ids, and IncompatiblesMissionsProxy for incompatible missions. Each filter
 * works on a new list, so its removals leave the shared copy untouched.
 */
package com.purplebrain.giftiz.proxy;

import android.content.Context;

import com.purplebrain.giftiz.database.adapter.MissionsDbAdapter;
import com.purplebrain.giftiz.database.model.Mission;
import com.purplebrain.giftiz.proxy.bean.User;
import com.purplebrain.giftiz.util.DeviceUuidHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MissionsProxy {
	/**
	 * Null until the first read or save, and again after clear.
	 */
	private static List<Mission> missionsCache;

	public static List<Mission> getAllMissionsFromCache(Context ctx) {
		if (missionsCache == null) {
			reloadCacheFromDb(ctx);
		}
		// Returns the shared list itself, so changes a caller makes to it alter the cache.
		return missionsCache;
	}

	/**
	 * Return all win-Giftiz missions, without finished, inactive or
	 * incompatible ones, sorted by "orderGetGiftiz"
	 */
	public static List<Mission> getAllWinGiftizMissionsFromCache(Context ctx) {
		// Copying first lets the iterator remove entries without touching the cache.
		List<Mission> list = new ArrayList<Mission>(getAllMissionsFromCache(ctx));
		ListIterator<Mission> listIterator = list.listIterator();
		while (listIterator.hasNext()) {
			Mission mission = listIterator.next();
			// A non-free inactive mission is dropped only if the user finished it, a free inactive
			// one is dropped whether finished or not, and any incompatible one is dropped; a
			// non-free inactive unfinished mission stays.
			if (!mission.freeApp && !mission.activeInApp && userAlreadyFinishedMission(ctx, mission)) {
				listIterator.remove();
			} else if (mission.freeApp && !mission.activeInApp) {
				listIterator.remove();
			} else if (IncompatiblesMissionsProxy.isMissionIncompatible(ctx, mission)) {
				listIterator.remove();
			}
		}

		Collections.sort(list, new Comparator<Mission>() {
			@Override
			public int compare(Mission lhs, Mission rhs) {
				// Ascending order; Collections.sort is stable, so equal orders keep their database
				// order.
				return Long.valueOf(lhs.orderGetGiftiz).compareTo(Long.valueOf(rhs.orderGetGiftiz));
			}
		});

		return list;
	}

	private static boolean userAlreadyFinishedMission(Context ctx, Mission mission) {
		return UserProxy.getUserFromCache(ctx).getRealizedMissionIds().contains(mission.id);
	}

	/**
	 * Return all displayable missions with the active flag set to true
	 * sorted by "orderMission"
	 */
	public static List<Mission> getActiveMissionsAvailable(Context ctx) {
		List<Mission> list = new ArrayList<Mission>(getAllMissionsFromCache(ctx));
		User user = UserProxy.getUserFromCache(ctx);

		ListIterator<Mission> listIterator = list.listIterator();
		while (listIterator.hasNext()) {
			Mission mission = listIterator.next();
			if (!missionShouldBeDisplayed(ctx, user, mission)) {
				listIterator.remove();
			} else if (!mission.activeMission) {
				listIterator.remove();
			}
		}

		Collections.sort(list, new Comparator<Mission>() {
			@Override
			public int compare(Mission lhs, Mission rhs) {
				return Long.valueOf(lhs.orderMission).compareTo(Long.valueOf(rhs.orderMission));
			}
		});

		return list;
	}

	/**
	 * Return all displayable missions with the secondary active flag set to
	 * true sorted by "orderSecondaryMission"
	 */
	public static List<Mission> getActiveSecondaryMissionsAvailable(Context ctx) {
		List<Mission> list = new ArrayList<Mission>(getAllMissionsFromCache(ctx));
		User user = UserProxy.getUserFromCache(ctx);

		ListIterator<Mission> listIterator = list.listIterator();
		while (listIterator.hasNext()) {
			Mission mission = listIterator.next();
			if (!missionShouldBeDisplayed(ctx, user, mission)) {
				listIterator.remove();
			} else if (!mission.activeSecondaryMission) {
				listIterator.remove();
			}
		}

		Collections.sort(list, new Comparator<Mission>() {
			@Override
			public int compare(Mission lhs, Mission rhs) {
				return Long.valueOf(lhs.orderSecondaryMission).compareTo(Long.valueOf(rhs.orderSecondaryMission));
			}
		});

		return list;
	}

	private static boolean missionShouldBeDisplayed(Context ctx, User user, Mission mission) {
		// A mission is hidden if its id equals the user's sent partner id, for example 12 hides
		// mission 12 even when not realized, or if it is realized or incompatible.
		return user.getSentPartnerId() != mission.id && !user.getRealizedMissionIds().contains(mission.id) && !IncompatiblesMissionsProxy.isMissionIncompatible(ctx, mission);
	}

	public static void saveMissionsInCache(Context ctx, JSONArray missions, boolean missionsWillBeDisplayed) throws JSONException {
		List<Mission> list = new ArrayList<Mission>();
		for (int i = 0; i < missions.length(); i++) {
			JSONObject mission = missions.getJSONObject(i);
			list.add(new Mission(mission));
		}

		// Missions flagged noWifiPermissionInSDK are dropped before storage, so they never reach
		// the database or the cache.
		if (DeviceUuidHelper.isBrokenId(ctx)) {
			removeMissionsWithoutWifiInSDK(list);
		}

		MissionsDbAdapter dbAdapter = new MissionsDbAdapter(ctx);
		// Deleting first leaves the table holding only the missions from this array.
		dbAdapter.deleteAll();
		dbAdapter.createAll(list);

		// Reloading makes the icon loop and later reads see the new rows instead of the previous
		// copy.
		reloadCacheFromDb(ctx);

		if (missionsWillBeDisplayed) {
			// download all missions icons

			for (Mission mission : missionsCache) {
				// Only icons found in none of memory, assets or private storage are requested.
				if (!IconProxy.iconExists(ctx, IconProxy.IconType.MISSION, mission.id)) {
					IconProxy.requestIcon(ctx, IconProxy.IconType.MISSION, mission.id);
				}
			}
		}
	}

	private static void removeMissionsWithoutWifiInSDK(List<Mission> list) {
		ListIterator<Mission> listIterator = list.listIterator();
		while (listIterator.hasNext()) {
			Mission mission = listIterator.next();
			if (mission.noWifiPermissionInSDK) {
				listIterator.remove();
			}
		}
	}

	private static void reloadCacheFromDb(Context ctx) {
		MissionsDbAdapter dbAdapter = new MissionsDbAdapter(ctx);
		missionsCache = dbAdapter.findAll();
	}

	public static Mission getMissionForId(Context ctx, long idMission) {
		List<Mission> list = getAllMissionsFromCache(ctx);
		for (Mission mission : list) {
			// Linear search over the cached list; null is returned when no mission has the id.
			if (mission.id == idMission) {
				return mission;
			}
		}
		return null;
	}

	public static void clear(Context ctx) {
		// The database is left as is; the next read reloads the list from it.
		missionsCache = null;
	}
}
