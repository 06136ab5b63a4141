package com.purplebrain.giftiz.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.purplebrain.giftiz.R;
import com.purplebrain.giftiz.activity.wheel.WheelType;
import com.purplebrain.giftiz.database.model.Mission;
import com.purplebrain.giftiz.network.requests.UserInfosRequest;
import com.purplebrain.giftiz.proxy.bean.User;
import com.purplebrain.giftiz.util.DidYouKnowHelper;
import com.purplebrain.giftiz.util.GiftizActivityManager;
import com.purplebrain.giftiz.util.user.UpdatePasswordHelper;
import com.purplebrain.giftiz.util.user.UserInfosBarManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Static access to the logged-in user's data, kept in three private preference files: main fields,
 * realized mission ids and won gift ids. It also holds an in-memory User cache and the request
 * throttling state.
 */
public class UserProxy {

	// ===========================================================
	// Constants
	// ===========================================================

	private static final String USER_INFOS = "USER_INFOS";

	/** if the value is true, the mission was realized */
	private static final String USER_INFOS_MISSIONS_REALIZED = "USER_INFOS_MISSIONS_REALIZED";

	/** if the value is true, the gift was won */
	private static final String USER_INFOS_GIFTS_WON = "USER_INFOS_GIFTS_WON";

	// ===========================================================
	// Static Fields
	// ===========================================================

	/**
	 * A cache for the current informations of the user
	 */
	private static User userCache;

	private static boolean updating = false;

	private static Date lastRequestDate;

    /**
     * 86,400,000 ms, one day, which fits in an int.
     */
    public static final int NB_MILLISECONDS_IN_A_DAY = 24*60*60*1000;

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * Will initiate the request to the server if the parameters set it
	 * @param c context
	 */
	public static void updateUserInfosFromServer(final Context c) {
		if (shouldDoRequest(c)) {
			UserInfosRequest userRequest = new UserInfosRequest();
			userRequest.setContext(c);
			// The context receives the result callbacks only when it implements the delegate
			// interface.
			if(c instanceof UserInfosRequest.UserInfosRequestDelegate){
				userRequest.setDelegate((UserInfosRequest.UserInfosRequestDelegate) c);
			}
			userRequest.schedule();
		}
	}

	/**
	 * The spinner and the flag change together under the class lock.
	 */
	public static synchronized void startUpdating() {
		UserInfosBarManager.startSpinner();
		updating = true;
	}

	public static synchronized void stopUpdating() {
		UserInfosBarManager.stopSpinner();
		updating = false;
	}

	private static boolean shouldDoRequest(Context c) {
		boolean should = false;
		if (isUserLoggedIn(c) && !GiftizActivityManager.userUpdateWasDoneSinceLaunch() && (lastRequestDate == null || new Date().getTime() - lastRequestDate.getTime() > ParametersProxy.getTimeBetweenTwoUserInfosRequests(c))) {
			// This is marked before the request is scheduled, so a second call in the same launch
			// skips even if this request never completes. lastRequestDate lives only in memory and
			// is set only after a response is persisted.
			GiftizActivityManager.didUserUpdate();
			should = true;
		}
		return should;
	}

	public static User getUserFromCache(Context c){
		// if the user has never been restored, we do it
		if(userCache == null){
			// When no user is logged in, reloadCache leaves the cache as it is, so this returns
			// null unless a user was loaded earlier.
			reloadCache(c);
		}
		return userCache;
	}

	/**
	 * Rebuilds the cached User from the three preference files. Mission and gift ids are the keys
	 * of their files, and the stored values are ignored.
	 */
	private static void reloadCache(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_INFOS, Context.MODE_PRIVATE);
		if(isUserLoggedIn(c)){
			// the user is logged
			User ub = new User();
			ub.setId(prefs.getLong("id", 0));
			ub.setEmail(prefs.getString("email", "error contact us"));
			ub.setUserDisplayName(prefs.getString("userDisplayName", "error contact us"));
			ub.setSharedKey(prefs.getString("sharedKey", null));
			ub.setGiftiz(prefs.getInt("giftiz", 0));
			ub.setXp(prefs.getLong("xp", 0));
			ub.setInAppPurchaseMade(prefs.getInt("inAppPurchaseMade", 0));
			ub.setRealizedOfferwallOffers(prefs.getInt("realizedSponsorPayOffers", 0));
			ub.setSentPartnerId(prefs.getLong("sentPartnerId", 0));
			ub.setgCode(prefs.getString("gCode", "?????"));
			ub.setHasGodfather(prefs.getBoolean("hasGodfather", false));
			ub.setGodsonCount(prefs.getInt("godsonCount", 0));
			ub.setLastMissionTimestamp(prefs.getLong("lastMissionTimestamp", 0));
			// missions
			SharedPreferences prefsMissions = c.getSharedPreferences(USER_INFOS_MISSIONS_REALIZED, Context.MODE_PRIVATE);
			Map<String, ?> ids = prefsMissions.getAll();
			// Keys are written by persistMissions as String.valueOf of a Long. Any other key would
			// make Long.valueOf throw.
			for (String id : ids.keySet()) {
				// the missions are stored in a shared preferences
				ub.getRealizedMissionIds().add(Long.valueOf(id));
			}
			// gifts
			SharedPreferences prefsGifts = c.getSharedPreferences(USER_INFOS_GIFTS_WON, Context.MODE_PRIVATE);
			Map<String, ?> idsGifts = prefsGifts.getAll();
			for (String idGiftWon : idsGifts.keySet()) {
				// the gifts are stored in a shared preferences
				ub.getWonGiftIds().add(Long.valueOf(idGiftWon));
			}

			userCache = ub;
		}

	}

	/**
	 * Save the user from the informations found in a UserBean
	 * @param c the context
	 * @param user the informations of the user
	 */
	public static void saveCreatedUserInPreferences(Context c, User user){
		// Only this method writes id, sharedKey, sentPartnerId and gCode. lastMissionTimestamp is
		// not written here and reads back as 0. Writing the email marks the user as logged in.
		SharedPreferences prefs = c.getSharedPreferences(USER_INFOS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// we save the informations
		editor.putLong("id", user.getId());
		editor.putString("email", user.getEmail());
		editor.putString("userDisplayName", user.getUserDisplayName());
		editor.putString("sharedKey", user.getSharedKey());
		editor.putInt("giftiz", user.getGiftiz());
		editor.putLong("xp", user.getXp());
		editor.putInt("inAppPurchaseMade", user.getInAppPurchaseMade());
		editor.putInt("realizedSponsorPayOffers", user.getRealizedOfferwallOffers());
		editor.putLong("sentPartnerId", user.getSentPartnerId());
		editor.putString("gCode", user.getgCode());
		editor.putBoolean("hasGodfather", user.hasGodfather());
		editor.putInt("godsonCount", user.getGodsonCount());
		editor.commit();
	}

	public static void persistAndCongratsUserInfosInPreferences(Context c, User user, boolean shouldUpdatePassword){
		// we load what were the actual informations
		User oldUser = getUserFromCache(c);

		// we congrats
		if (oldUser.getInAppPurchaseMade() < user.getInAppPurchaseMade()) {
		    UserInfosBarManager.congratsForInApp();
		}
		if (oldUser.getGodsonCount() < user.getGodsonCount()) {
		    UserInfosBarManager.congratsForGCode();
		}
		long xpEarned = computeXPEarnedForJustCompletedMissions(c, user);
		if (xpEarned > 0) {
		    UserInfosBarManager.congratsForPrimaryMission();
		    UserInfosBarManager.incrementAndAnimateXP(oldUser, xpEarned);
		}
		if (oldUser.getRealizedOfferwallOffers() < user.getRealizedOfferwallOffers()) {
		    // Uses the whole XP difference between the old and new user, not a per-offer reward.
		    xpEarned = user.getXp() - oldUser.getXp();
		    if (xpEarned > 0) {
		        UserInfosBarManager.congratsForSecondaryMission();
		        UserInfosBarManager.incrementAndAnimateXP(oldUser, xpEarned);
		    }
		}

		// we display the did you know helper depending on situations
		UserStatsProxy.didRefreshUserInfos(c);
		long nbTimes = UserStatsProxy.getNbTimesRefreshUserInfos(c);
		// The tip shows on the 4th and 12th refresh, then every 16th after that: 28, 44, 60 and so
		// on. The counter has just been incremented, so it is at least 1 here.
		if (nbTimes == 4
				|| nbTimes == 12
				|| (nbTimes - 12) % 16 == 0) {

			Activity activity = UserInfosBarManager.getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DidYouKnowHelper.show(activity, activity.getString(R.string.did_you_know__g_code));
					}
				});
			}
		}

		// Persisting must come after the comparisons above. It rewrites the preferences and
		// reloads the cache, so oldUser and computeXPEarnedForJustCompletedMissions would then see
		// the new values and find no gain.
		persistUserInfosInPreferences(c, user);

		if (shouldUpdatePassword) {
			Activity activity = UserInfosBarManager.getActivity();
			if (activity != null) {
				UpdatePasswordHelper updatePasswordHelper = new UpdatePasswordHelper(activity);
				updatePasswordHelper.showPasswordInputAlert();
			}
		}

		// This is set only here, so the interval in shouldDoRequest counts from the last processed
		// response.
		lastRequestDate = new Date();
	}

	/**
	 * Will store the new information of the user in the preferences, including the list of mission that he realized
	 * and the list of gifts that he won, then reloads the cache.
	 * @param c context
	 * @param user the userBean with the new informations
	 */
	public static void persistUserInfosInPreferences(Context c, User user){
		SharedPreferences prefs = c.getSharedPreferences(USER_INFOS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// we save the informations that can change through an update
		editor.putString("email", user.getEmail());
		editor.putString("userDisplayName", user.getUserDisplayName());
		editor.putInt("giftiz", user.getGiftiz());
		editor.putLong("xp", user.getXp());
		editor.putInt("inAppPurchaseMade", user.getInAppPurchaseMade());
		editor.putInt("realizedSponsorPayOffers", user.getRealizedOfferwallOffers());
		editor.putInt("godsonCount", user.getGodsonCount());
		editor.putBoolean("hasGodfather", user.hasGodfather());
		editor.putLong("lastMissionTimestamp", user.getLastMissionTimestamp());
		editor.commit();

		// persist the missions and the gifts
		persistMissions(user, c);

		persistGifts(user, c);

		reloadCache(c);
	}

	private static void persistGifts(User user, Context c) {
		// we will now store the list in the preferences too
		SharedPreferences prefsWonGift = c.getSharedPreferences(USER_INFOS_GIFTS_WON, Context.MODE_PRIVATE);
		SharedPreferences.Editor editorWonGift = prefsWonGift.edit();
		// first we clear the shared preferences in case a gift would be removed somewhere
		Map<String, ?> idsMissionDone = prefsWonGift.getAll();
		for (String id : idsMissionDone.keySet()) {
			editorWonGift.remove(id);
		}
		// then we put the gifts won
		for (Long idGiftWon : user.getWonGiftIds()) {
			// the gifts are stored in a shared preferences
			editorWonGift.putBoolean(String.valueOf(idGiftWon), true);
		}
		editorWonGift.commit();
	}

	private static void persistMissions(User user, Context c) {
		SharedPreferences prefsRealizedMissions = c.getSharedPreferences(USER_INFOS_MISSIONS_REALIZED, Context.MODE_PRIVATE);
		SharedPreferences.Editor editorRealizedMissions = prefsRealizedMissions.edit();
		// first we clear the shared preferences in case a mission would be removed somewhere
		Map<String, ?> idsMissionDone = prefsRealizedMissions.getAll();
		for (String id : idsMissionDone.keySet()) {
			editorRealizedMissions.remove(id);
		}
		// then we put the missions realised
		for (Long idMissionRealized : user.getRealizedMissionIds()) {
			editorRealizedMissions.putBoolean(String.valueOf(idMissionRealized), true);
		}
		editorRealizedMissions.commit();
	}

	/**
	 * Indicate if the user is logged in the app
	 * @param c context
	 * @return true if the user is logged
	 */
	public static boolean isUserLoggedIn(Context c){
		SharedPreferences prefs = c.getSharedPreferences(USER_INFOS, Context.MODE_PRIVATE);
		// if the user is logged in, we have the email of this guy in the preferences
		return prefs.contains("email");
	}

	public static boolean isUpdating(){
		return updating;
	}

	// ===========================================================
	// Private Methods
	// ===========================================================

	private static long computeXPEarnedForJustCompletedMissions( Context c, User newUser) {
		// we load what were the actual informations
		User oldUser = getUserFromCache(c);

		// Runs only when the realized-mission list grew. With an equal or smaller list, no XP is
		// attributed to missions.
		if(oldUser.getRealizedMissionIds().size() < newUser.getRealizedMissionIds().size()){
			// we have an increase in the number of missions done
			// it may mean that a mission was done
			List<Long> missingMissionIds = findMissingMissionIds(oldUser.getRealizedMissionIds(), newUser.getRealizedMissionIds());
			long xpEarned = computeXpEarned(c, missingMissionIds);
			// The mission rewards count only if the server's XP rise covers them. Example: old XP
			// 100, new XP 150 and new missions worth 30 give 30, while missions worth 60 give 0.
			if (newUser.getXp() - oldUser.getXp() >= xpEarned) {
				return xpEarned;
			}
		}
		return 0;
	}

	private static List<Long> findMissingMissionIds(List<Long> oldIds, List<Long> newIds) {
		List<Long> missingMissionIds = new ArrayList<Long>();
		for (Long newId : newIds) {
			if(!oldIds.contains(newId)){
				missingMissionIds.add(newId);
			}
		}
		return missingMissionIds;
	}

	private static long computeXpEarned(Context c, List<Long> missingMissionIds) {
		long xpPointsEarned = 0;
		for (Long missionId : missingMissionIds) {
			Mission mission = MissionsProxy.getMissionForId(c, missionId);
			if (mission != null) {
				xpPointsEarned += mission.xpReward;
			}
		}
		return xpPointsEarned;
	}

	public static void saveLastScratchTicketNow(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_INFOS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("lastScratchTicket", new Date().getTime());
		editor.commit();
	}

    public static void saveLastScratchTicketDate(Context c, Date d) {
        SharedPreferences prefs = c.getSharedPreferences(USER_INFOS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastScratchTicket", d.getTime());
        editor.commit();
    }

    public static long millisecondsUntilNextTicket(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(USER_INFOS, Context.MODE_PRIVATE);
        long lastScratchTime = prefs.getLong("lastScratchTicket", new Date().getTime());
        // The result is negative once more than a day has passed. Example: a ticket 20 hours ago
        // leaves 4 hours, 14,400,000 ms. With no stored time the default is now, so a full day is
        // returned.
        return NB_MILLISECONDS_IN_A_DAY - (new Date().getTime() - lastScratchTime);
    }

	public static boolean canTryNewScratchTicket(Context c) {
		boolean canTry = true;
		SharedPreferences prefs = c.getSharedPreferences(USER_INFOS, Context.MODE_PRIVATE);
		// scratch ticket
        long lastScratchTime = prefs.getLong("lastScratchTicket", new Date().getTime());
        if (new Date().getTime() - lastScratchTime < NB_MILLISECONDS_IN_A_DAY) {
			canTry = false;
		}
		// lock (3 minutes)
		long lastLockTime = prefs.getLong("lockScratchTicket", 0);
		// 180000 ms is three minutes since lockLastScratchTicket. With no lock stored, the default
		// 0 never blocks.
		if (new Date().getTime() - lastLockTime < 180000L) {
			canTry = false;
		}
		// wheel spun
		if (UserStatsProxy.isUserNew(c) && !UserStatsProxy.hasUserSpinnedTheWheelAtLeastOnce(c)) {
			canTry = false;
		}
		return canTry;
	}

	public static void lockLastScratchTicket(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_INFOS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("lockScratchTicket", new Date().getTime());
		editor.commit();
	}

	// ===========================================================
	// Getters and setters
	// ===========================================================

	/**
	 * Get the current wheel that can be played by the user
	 * @param c context
	 * @return the type of the wheel. If unknown, WOOD is returned.
	 */
	public static WheelType getCurrentWheelType(Context c){
		SharedPreferences prefs = c.getSharedPreferences(USER_INFOS, Context.MODE_PRIVATE);
		// Stored as the wheel's gift id. When none is stored, WOOD's id is used.
		int giftId = prefs.getInt("currentWheel", WheelType.WOOD.getGiftId());
		return WheelType.getWheelForGiftId(giftId);
	}

	/**
	 * Save the given type of the user wheel
	 * @param c context
	 * @param wheelType the type of the wheel
	 */
	public static void setCurrentWheelType(Context c, WheelType wheelType){
		SharedPreferences prefs = c.getSharedPreferences(USER_INFOS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("currentWheel", wheelType.getGiftId());
		editor.commit();
	}

	/**
	 * Get the expected nb of giftiz
	 */
	public static int getCurrentExpectedGetGiftizNbGiftiz(Context c) {
		SharedPreferences prefs = c.getSharedPreferences(USER_INFOS, Context.MODE_PRIVATE);
		// 3 is returned until a value has been saved.
		return prefs.getInt("currentExpectedGetGiftizNbGiftiz", 3);
	}

	/**
	 * Save the expected nb of giftiz
	 */
	public static void setCurrentExpectedGetGiftizNbGiftiz(Context c, int nbGiftiz) {
		SharedPreferences prefs = c.getSharedPreferences(USER_INFOS, Context.MODE_PRIVATE);
		prefs.edit().putInt("currentExpectedGetGiftizNbGiftiz", nbGiftiz).commit();
	}

	/**
	 * Resets the in-memory state and all three user preference files. USER_STATS is kept.
	 */
	public static void clear(Context c){
		// to clear all, we empt the cache
		userCache = null;
		updating = false;
		lastRequestDate = null;
		// we remove from the shared preferences
		SharedPreferences prefs = c.getSharedPreferences(USER_INFOS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		editor = c.getSharedPreferences(USER_INFOS_MISSIONS_REALIZED, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
		// gift
		editor = c.getSharedPreferences(USER_INFOS_GIFTS_WON, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
}
