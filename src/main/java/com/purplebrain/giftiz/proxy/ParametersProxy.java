/*
 * Keeps server-sent app parameters on the device and answers queries about them. A
 * ParametersRequest is scheduled either from updateParameters, which is throttled, or from
 * forceUpdateParameters, and its JSON reaches persistNewParameters. That method rewrites the
 * levels and gifts tables, reloads the static caches from them, hands missions to MissionsProxy
 * and stores the scalar settings in the PARAMETERS preferences. Level and gift readers go through
 * lazily filled static caches. The scalar getters read preferences on each call and fall back to
 * the DEFAULT_ constants until a first answer has been stored.
 */
package com.purplebrain.giftiz.proxy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.purplebrain.giftiz.database.adapter.GiftsDbAdapter;
import com.purplebrain.giftiz.database.adapter.LevelsDbAdapter;
import com.purplebrain.giftiz.database.model.Gift;
import com.purplebrain.giftiz.database.model.Level;
import com.purplebrain.giftiz.network.requests.ParametersRequest;
import com.purplebrain.giftiz.proxy.bean.User;
import com.purplebrain.giftiz.util.VersionHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParametersProxy {
	private static final String PARAMETERS = "PARAMETERS";
	
	/**
	 * Each getter returns its matching default only while the key is absent from PARAMETERS, that
	 * is before any answer was persisted.
	 */
	private static final int DEFAULT_NB_DAYS_BEFORE_2_GETGIFTIZ = 15;
	private static final int DEFAULT_NB_DAYS_BEFORE_1_GETGIFTIZ = 20;
	private static final int DEFAULT_NB_DAYS_BEFORE_0_GETGIFTIZ = 25;

	private static final int DEFAULT_MAX_NUMBER_OF_MISSIONS_DISPLAYED = 8;
	private static final int DEFAULT_MISSIONS_COMPLETED_FOR_GIFTIZ_SECONDARY_MISSIONS_DISPLAY = 1;
	private static final int DEFAULT_MISSIONS_COMPLETED_FOR_SPONSOR_PAY_DISPLAY = 3;
	private static final int DEFAULT_MISSIONS_COMPLETED_FOR_AARKI_DISPLAY = 5;
	private static final int DEFAULT_FREE_MISSIONS_LEFT_FOR_EVAL_DISPLAY = 2;
	private static final int DEFAULT_LEVEL = 1;
	private static final int DEFAULT_CURRENT_LEVEL_START_XP = 0;
	private static final int DEFAULT_NEXT_LEVEL_XP = 50;
	
	private static final boolean DEFAULT_SHOULD_DISPLAY_GIFTS_PRICE = false;
	/**
	 * This is compared with Date.getTime differences in shouldDoRequest, so it is 60,000 ms; the
	 * server's tpr value replaces it once stored.
	 */
	private static final int DEFAULT_TIME_BETWEEN_PARAMETERS_REQUEST = 1000 * 60;
	private static final int DEFAULT_TIME_BETWEEN_USER_INFOS_REQUEST = 1000;

	/**
	 * These process-wide caches hold the database rows in findAllOrderedByOrder order. They are
	 * loaded on first read and reloaded after each persisted answer.
	 */
	private static List<Level> levelsCache;
	private static List<Gift> giftsCache;
	/**
	 * This is set only after a full persist, so it stays null until this process stores its first
	 * answer, and every updateParameters call before then schedules a request.
	 */
	private static Date lastRequestDate;

	public static void updateParameters(final Context c) {
		if (shouldDoRequest(c)) {
			final ParametersRequest paramRequest = new ParametersRequest();
			paramRequest.setContext(c);
			paramRequest.setShouldDownloadMissionIcons(true);
			paramRequest.schedule();
		}
	}
	
	/**
	 * Skips the throttle, leaves mission icons alone and reports the outcome to the caller through
	 * the delegate.
	 */
	public static void forceUpdateParameters(final Context c, final ParametersRequest.ParametersDelegate delegate) {
		final ParametersRequest paramRequest = new ParametersRequest();
		paramRequest.setContext(c);
		paramRequest.setShouldDownloadMissionIcons(false);
		paramRequest.setDelegate(delegate);
		paramRequest.schedule();
	}
	
	private static boolean shouldDoRequest(final Context c) {
		// The test is strictly greater, so with the default interval a gap of exactly 60,000 ms
		// still counts as too soon and no request is made.
		return lastRequestDate == null || (new Date().getTime() - lastRequestDate.getTime()) > getTimeBetweenTwoParametersRequests(c);
	}
	
	/**
	 * Levels, gifts and missions are replaced before any preference is read. A missing preference
	 * key throws after those tables were rewritten, but nothing reaches commit and lastRequestDate
	 * stays unchanged. One answer is persisted at a time, so two requests in flight never mix
	 * their rows.
	 */
	public static synchronized void persistNewParameters(final Context c, final JSONObject json, final boolean shouldDownloadMissionIcons) throws JSONException {
		manageLevels(c, json);
		manageGifts(c, json);
		
		final JSONArray missions = json.getJSONArray("missions");
		MissionsProxy.saveMissionsInCache(c, missions, shouldDownloadMissionIcons);

		final SharedPreferences prefs = c.getSharedPreferences(PARAMETERS, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		
		// Each key below is read back by a getter using the same string; renaming only one side
		// makes that getter return its default.
		editor.putInt("timeBetweenTwoParametersRequests", json.getInt("tpr"));
		editor.putInt("timeBetweenTwoUserInfosRequests", json.getInt("tur"));
		editor.putBoolean("shouldDisplayGiftsPrice", json.getBoolean("sdgp"));
		editor.putInt("minimumVersion", json.getInt("mv"));
		editor.putInt("currentVersion", json.getInt("cv"));
		editor.putInt("maxNumberOfMissionsDisplayed", json.getInt("mnmd"));
		editor.putInt("missionsCompletedForGiftizSecondaryMissionsToDisplay", json.getInt("gsm"));
		editor.putInt("missionsCompletedForSponsorPlayToDisplay", json.getInt("sp"));
		editor.putInt("missionsCompletedForAarkiToDisplay", json.getInt("aa"));
		editor.putInt("freeMissionsLeftForEval", json.getInt("ev"));
		editor.putInt("nbDaysBefore2", json.getInt("db2"));
		editor.putInt("nbDaysBefore1", json.getInt("db1"));
		editor.putInt("nbDaysBefore0", json.getInt("db0"));
		
		editor.commit();
		
		lastRequestDate = new Date();
	}
	
	/**
	 * Every JSON entry becomes a Level before the table is touched, so a failure while reading the
	 * array throws with the old rows still in place.
	 */
	private static void manageLevels(final Context c, final JSONObject json) throws JSONException {
		final List<Level> levels = new ArrayList<Level>();
		final JSONArray levelsArray = json.getJSONArray("levels");
		
		for (int i = 0; i < levelsArray.length(); ++i) {
			levels.add(new Level(levelsArray.getJSONObject(i)));
		}
		
		final LevelsDbAdapter dbAdapter = new LevelsDbAdapter(c);
		// Delete then create replaces the whole table, so levels absent from the answer disappear;
		// the reload keeps levelsCache equal to the rows just written.
		dbAdapter.deleteAll();
		dbAdapter.createAll(levels);
		
		reloadLevelsCacheFromDb(c);
	}
	
	private static void manageGifts(final Context c, final JSONObject json) throws JSONException {
		final List<Gift> gifts = new ArrayList<Gift>();
		final JSONArray giftsArray = json.getJSONArray("gifts");

		for (int i = 0; i < giftsArray.length(); ++i) {
			gifts.add(new Gift(giftsArray.getJSONObject(i)));
		}
		
		final GiftsDbAdapter dbAdapter = new GiftsDbAdapter(c);
		dbAdapter.deleteAll();
		dbAdapter.createAll(gifts);
		
		reloadGiftsCacheFromDb(c);
		// Gifts can share an icon id, and iconsAsked makes each missing icon requested once per
		// call; three gifts on one absent icon give a single requestIcon.
		final List<Long> iconsAsked = new ArrayList<Long>();
		for (final Gift g : giftsCache) {
			if (!IconProxy.iconExists(c, IconProxy.IconType.GIFT, g.iconId) && !iconsAsked.contains(g.iconId)) {
				IconProxy.requestIcon(c, IconProxy.IconType.GIFT, g.iconId);
				iconsAsked.add(g.iconId);
			}
		}
	}
	
	/* Menu */
	public static long getNextLevelXpForUserXp(final Context c, final long xp) {
		final Level lvl = getLevelForXp(c, xp);
		return (lvl != null) ? lvl.nextLevelXp : DEFAULT_NEXT_LEVEL_XP;
	}
	
	/**
	 * Returns the first level in cached order whose nextLevelXp exceeds xp, the last level when xp
	 * passes them all, and null when there are no levels; the result depends on the stored order.
	 */
	private static Level getLevelForXp(final Context c, final long xp) {
		final List<Level> levels = getLevelsFromCache(c);
		Level lastLevel = null;
		for (final Level lvl : levels) {
			if (xp < lvl.nextLevelXp) {
				return lvl;
			}
			lastLevel = lvl;
		}
		return lastLevel;
	}
	
	/**
	 * The band starts at the nextLevelXp of the level before the current one. With nextLevelXp
	 * values 50, 120, 300, xp 80 returns 50, xp 30 has no previous level and returns 0, and xp 400
	 * returns 300.
	 */
	public static long getCurrentLevelStartXpForUserXp(final Context c, final long xp) {
		final Level lvl = getPreviousLevelForXp(c, xp);
		return (lvl != null) ? lvl.nextLevelXp : DEFAULT_CURRENT_LEVEL_START_XP;
	}
	
	private static Level getPreviousLevelForXp(final Context c, final long xp) {
		final List<Level> levels = getLevelsFromCache(c);
		Level previousLevel = null;
		for (final Level lvl : levels) {
			if (xp < lvl.nextLevelXp) {
				return previousLevel;
			}
			previousLevel = lvl;
		}
		return previousLevel;
	}
	
	public static long getLevelValueForXp(final Context c, final long xp) {
		final Level lvl = getLevelForXp(c, xp);
		return (lvl != null) ? lvl.level : DEFAULT_LEVEL;
	}
	
	private static List<Level> getLevelsFromCache(final Context c) {
		if (levelsCache == null) {
			reloadLevelsCacheFromDb(c);
		}
		return levelsCache;
	}
	
	/* Gifts */
	public static List<Gift> getAvailableGiftsFromCache(final Context c) {
		final User user = UserProxy.getUserFromCache(c);
		
		boolean alreadyAddedAFreeGift = false;
		final List<Gift> gifts = new ArrayList<Gift>(getAllGiftsFromCache(c));
		final ListIterator<Gift> lIt = gifts.listIterator();
		
		while (lIt.hasNext()) {
			final Gift g = lIt.next();
			if (user.getWonGiftIds().contains(g.id)) {
				lIt.remove();
				continue;
			}
			if (g.isFreeGiftWonOnce() && alreadyAddedAFreeGift) {
				lIt.remove();
				continue;
			}
			if (g.isFreeGiftWonOnce()) {
				alreadyAddedAFreeGift = true;
			}
		}
		
		return gifts;
	}
	
	private static List<Gift> getAllGiftsFromCache(final Context c) {
		if (giftsCache == null) {
			reloadGiftsCacheFromDb(c);
		}
		return giftsCache;
	}
	
	/**
	 * Linear scan of the cached gifts; returns null when no gift has that id.
	 */
	public static Gift getGiftForId(final Context c, final long giftId) {
		final List<Gift> gifts = getAllGiftsFromCache(c);
		for (final Gift g : gifts) {
			if (g.id == giftId) {
				return g;
			}
		}
		return null;
	}
	
	/* Parameters */
	public static int getTimeBetweenTwoUserInfosRequests(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(PARAMETERS, Context.MODE_PRIVATE);
		return prefs.getInt("timeBetweenTwoUserInfosRequests", DEFAULT_TIME_BETWEEN_USER_INFOS_REQUEST);
	}
	
	public static int getTimeBetweenTwoParametersRequests(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(PARAMETERS, Context.MODE_PRIVATE);
		return prefs.getInt("timeBetweenTwoParametersRequests", DEFAULT_TIME_BETWEEN_PARAMETERS_REQUEST);
	}
	
	public static boolean shouldDisplayGiftsPrice(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(PARAMETERS, Context.MODE_PRIVATE);
		return prefs.getBoolean("shouldDisplayGiftsPrice", DEFAULT_SHOULD_DISPLAY_GIFTS_PRICE);
	}
	
	private static void reloadGiftsCacheFromDb(final Context c) {
		final GiftsDbAdapter dbAdapter = new GiftsDbAdapter(c);
		giftsCache = dbAdapter.findAllOrderedByOrder();
	}
	
	private static void reloadLevelsCacheFromDb(final Context c) {
		final LevelsDbAdapter dbAdapter = new LevelsDbAdapter(c);
		levelsCache = dbAdapter.findAllOrderedByOrder();
	}
	
	/**
	 * Ranked outcome of getVersion: MUST_UPDATE below the stored minimum, NEED_UPDATE below the
	 * stored current version, UP_TO_DATE otherwise.
	 */
	public static enum Version {
		UP_TO_DATE,
		NEED_UPDATE,
		MUST_UPDATE,
	}
	
	/**
	 * Both stored versions default to 0, so before any answer a non-negative installed version is
	 * UP_TO_DATE. With minimum 10 and current 14, installed 9 gives MUST_UPDATE, 12 gives
	 * NEED_UPDATE and 14 gives UP_TO_DATE.
	 */
	public static Version getVersion(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(PARAMETERS, Context.MODE_PRIVATE);
		final int minVersion = prefs.getInt("minimumVersion", 0);
		final int currVersion = prefs.getInt("currentVersion", 0);
		
		Version version;
		try {
			final int installedVersion = VersionHelper.getCurrentVersion(c);
			if (installedVersion < minVersion) {
				version = Version.MUST_UPDATE;
			} else if (installedVersion < currVersion) {
				version = Version.NEED_UPDATE;
			} else {
				version = Version.UP_TO_DATE;
			}
		} catch (final PackageManager.NameNotFoundException e) {
			version = Version.UP_TO_DATE;
		}
		return version;
	}
	
	/**
	 * Stores epoch milliseconds; getVersionUpdateLastSaidLater returns 0 until this has run once.
	 */
	public static void versionUpdateSaidLater(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(PARAMETERS, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("lastTimeSaidLater", System.currentTimeMillis());
		
		editor.commit();		
	}
	
	public static long getVersionUpdateLastSaidLater(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(PARAMETERS, Context.MODE_PRIVATE);
		return prefs.getLong("lastTimeSaidLater", 0);
	}
	
	public static int getMaxNumberOfMissionsDisplayed(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(PARAMETERS, Context.MODE_PRIVATE);
		return prefs.getInt("maxNumberOfMissionsDisplayed", DEFAULT_MAX_NUMBER_OF_MISSIONS_DISPLAYED);
	}

	public static int getMissionsCompletedForGiftizSecondaryMissionsToDisplay(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(PARAMETERS, Context.MODE_PRIVATE);
		return prefs.getInt("missionsCompletedForGiftizSecondaryMissionsToDisplay", DEFAULT_MISSIONS_COMPLETED_FOR_GIFTIZ_SECONDARY_MISSIONS_DISPLAY);
	}

	public static int getMissionsCompletedForSponsorPayToDisplay(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(PARAMETERS, Context.MODE_PRIVATE);
		// The key string differs from the method name but matches the one written in
		// persistNewParameters, so both must change together.
		return prefs.getInt("missionsCompletedForSponsorPlayToDisplay", DEFAULT_MISSIONS_COMPLETED_FOR_SPONSOR_PAY_DISPLAY);
	}

	public static int getMissionsCompletedForAarkiToDisplay(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(PARAMETERS, Context.MODE_PRIVATE);
		return prefs.getInt("missionsCompletedForAarkiToDisplay", DEFAULT_MISSIONS_COMPLETED_FOR_AARKI_DISPLAY);
	}

	public static int getNbFreeMissionsLeftForEval(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(PARAMETERS, Context.MODE_PRIVATE);
		return prefs.getInt("freeMissionsLeftForEval", DEFAULT_FREE_MISSIONS_LEFT_FOR_EVAL_DISPLAY);
	}
	
	public static int getNbDaysBefore2ForGetGiftiz(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(PARAMETERS, Context.MODE_PRIVATE);
		return prefs.getInt("nbDaysBefore2", DEFAULT_NB_DAYS_BEFORE_2_GETGIFTIZ);
	}
	
	public static int getNbDaysBefore1ForGetGiftiz(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(PARAMETERS, Context.MODE_PRIVATE);
		return prefs.getInt("nbDaysBefore1", DEFAULT_NB_DAYS_BEFORE_1_GETGIFTIZ);
	}

	public static int getNbDaysBefore0ForGetGiftiz(final Context c) {
		final SharedPreferences prefs = c.getSharedPreferences(PARAMETERS, Context.MODE_PRIVATE);
		return prefs.getInt("nbDaysBefore0", DEFAULT_NB_DAYS_BEFORE_0_GETGIFTIZ);
	}
}
