/*
 * Fetches the user's profile with a POST carrying id, shared key, realized-mission count and app
 * version code, rebuilds a User from the compact JSON reply and persists it through UserProxy.
 * doInBackground wraps the exchange in UserProxy.startUpdating and stopUpdating and refreshes the
 * user bar in finally, so this happens on success, on HTTP error and on exception. On a 200 reply
 * the scratch-ticket date is saved first, then the user is built and persisted, missions are
 * rechecked, and the optional delegate is told last.
 */
package com.purplebrain.giftiz.network.requests;

import android.accounts.NetworkErrorException;
import android.content.pm.PackageManager;

import com.purplebrain.giftiz.network.GenericRequest;
import com.purplebrain.giftiz.network.URLUtil;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.proxy.bean.User;
import com.purplebrain.giftiz.util.MissionChecker;
import com.purplebrain.giftiz.util.user.UserInfosBarManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfosRequest extends GenericRequest {

	private UserInfosRequestDelegate delegate;
	
	@Override
	protected boolean isLowPriorityRequest() {
		return false;
	}

	@Override
	protected void doInBackground() throws NetworkErrorException, IOException, JSONException {
		HttpURLConnection urlConnection = null;
		// Called before the try so the stopUpdating in finally is always paired with it, even when
		// the connection cannot be created.
		UserProxy.startUpdating();
		try {
			urlConnection  = createPostConnection(URLUtil.getUserInfosResource(getContext()), createRequestContent());
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String responseJson = getResponseAsString(urlConnection);
				JSONObject jsonObject = new JSONObject(responseJson);
				// lstd is read as epoch milliseconds and saved before the user is parsed, so a
				// JSONException in transformJSONToUserBean still leaves the new date stored.
				long lastScratchTicketDateString = jsonObject.getLong("lstd");
				Date lastScratchTicketDate = new Date(lastScratchTicketDateString);
				UserProxy.saveLastScratchTicketDate(getContext(), lastScratchTicketDate);
				User ub = transformJSONToUserBean(jsonObject);
				boolean shouldUpdatePassword = jsonObject.getBoolean("sup");
				UserProxy.persistAndCongratsUserInfosInPreferences(getContext(), ub, shouldUpdatePassword);
				// Runs only after the new user info has been persisted, and before the delegate
				// callback.
				MissionChecker.checkMissions(getContext());
				if (delegate != null)
					delegate.didUpdateUserInfos();
			} else if (responseCode >= HTTP_SERVER_ERROR) {
				// Only codes at or above HTTP_SERVER_ERROR raise; other non-200 codes such as 404
				// fall through with nothing saved, and the finally block still runs.
				throw new NetworkErrorException("network error, HTTP code : "+responseCode);
			}
		} finally {
			UserProxy.stopUpdating();
			UserInfosBarManager.updateUserBar();
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}
	
	private String createRequestContent() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("userId", UserProxy.getUserFromCache(getContext()).getId());
		jsonObject.put("sharedKey", UserProxy.getUserFromCache(getContext()).getSharedKey());
		// Sends only the size of the cached realized-mission list, not the ids; the cached user is
		// looked up again for each field.
		jsonObject.put("nbAndroidMissionRealized", UserProxy.getUserFromCache(getContext()).getRealizedMissionIds().size());
		// Stays "unknown" when the package manager cannot find this package, so the request is
		// still sent.
		String version = "unknown";
		try {
			version = String.valueOf(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {}
		jsonObject.put("appVersion", version);
		return jsonObject.toString();
	}
	
	private User transformJSONToUserBean(JSONObject jsonObject) throws JSONException {
		User ub = new User();
		ub.setEmail(jsonObject.getString("e"));
		ub.setUserDisplayName(jsonObject.getString("udn"));
		ub.setXp(jsonObject.getLong("x"));
		ub.setGiftiz(jsonObject.getInt("g"));
		ub.setInAppPurchaseMade(jsonObject.getInt("ia"));
		ub.setRealizedOfferwallOffers(jsonObject.getInt("rspo"));
		ub.setHasGodfather(jsonObject.getBoolean("hg"));
		ub.setGodsonCount(jsonObject.getInt("goco"));
		// A JSON null in lmd reads back as the string "null" through getString, and it is mapped
		// to a timestamp of 0 instead of reaching getLong.
		if (!"null".equals(jsonObject.getString("lmd"))) {
			ub.setLastMissionTimestamp(jsonObject.getLong("lmd"));
		} else {
			ub.setLastMissionTimestamp(0);
		}
		// rmi is optional: when present it alone fills the mission list, and when absent the
		// cached ids are copied so that persisting does not wipe them.
		if (jsonObject.has("rmi")) {
			JSONArray missionsRealizedArray = jsonObject.getJSONArray("rmi");
			for (int i = 0; i < missionsRealizedArray.length(); i++) {
				ub.getRealizedMissionIds().add(missionsRealizedArray.getLong(i));
			}
		} else {
			// No mission list in the response: keep the cached one.
			User user = UserProxy.getUserFromCache(getContext());
			ub.getRealizedMissionIds().addAll(user.getRealizedMissionIds());
		}
		// Unlike rmi, wfgi is required; a reply without it makes getJSONArray throw, and then
		// nothing beyond the scratch date is persisted.
		JSONArray giftsWonArray = jsonObject.getJSONArray("wfgi");
		for (int i=0; i<giftsWonArray.length(); i++) {
			ub.getWonGiftIds().add(Long.valueOf(giftsWonArray.getInt(i)));
		}
		return ub;
	}

	public void setDelegate(UserInfosRequestDelegate delegate) {
		this.delegate = delegate;
	}

	public interface UserInfosRequestDelegate {
		public void didUpdateUserInfos();
	}
	
}
