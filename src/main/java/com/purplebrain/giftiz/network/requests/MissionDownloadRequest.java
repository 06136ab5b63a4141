/*
 * PUTs a mission id, the cached user's id and shared key, and a getGiftiz flag to the
 * mission-download resource. setMission and setGetGiftiz need to be called before the request
 * runs, since the body reads mission.id and getGiftiz. The reply body is ignored; only codes of
 * 500 and above raise an exception.
 */
package com.purplebrain.giftiz.network.requests;

import android.accounts.NetworkErrorException;

import com.purplebrain.giftiz.database.model.Mission;
import com.purplebrain.giftiz.network.GenericRequest;
import com.purplebrain.giftiz.network.URLUtil;
import com.purplebrain.giftiz.proxy.UserProxy;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionDownloadRequest extends GenericRequest {
	
	private Mission mission;
	/**
	 * Boxed, so it stays null until setGetGiftiz is called; JSONObject.put with a null value
	 * removes the key, which leaves getGiftiz out of the body.
	 */
	private Boolean getGiftiz;
	
	@Override
	protected boolean isLowPriorityRequest() {
		return false;
	}

	@Override
	protected void doInBackground() throws NetworkErrorException, IOException, JSONException {
		HttpURLConnection urlConnection = null;
		
		try {
			urlConnection = createPutConnection(URLUtil.getMissionDownloadResource(), createRequestContent());
			int responseCode = urlConnection.getResponseCode();
			
			switch (responseCode) {
			case HTTP_OK :
				break;
			default :
				if (responseCode >= HTTP_SERVER_ERROR) {
					throw new NetworkErrorException("network error, HTTP code : " + responseCode);
				}
			}
			
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	private String createRequestContent() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		
		// mission.id is read directly from the field, so a mission must have been set by then.
		jsonObject.put("idMission", mission.id);
        jsonObject.put("userId", UserProxy.getUserFromCache(getContext()).getId());
        jsonObject.put("sharedKey", UserProxy.getUserFromCache(getContext()).getSharedKey());
        jsonObject.put("getGiftiz", getGiftiz);
        
        return jsonObject.toString();
	}
	
	//Setters
	public void setMission(Mission pMission){
		mission = pMission;
	}
	
	/**
	 * Takes a primitive boolean, so once this is called the field is always non-null.
	 */
	public void setGetGiftiz(boolean b) {
		getGiftiz = b;
	}
}
