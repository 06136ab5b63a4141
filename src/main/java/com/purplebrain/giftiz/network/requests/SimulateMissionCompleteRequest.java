/*
 * Asks the server to mark a mission complete for the cached user, records the mission locally as
 * simulated, and on a created result refreshes the user. 201 records the mission, sleeps two
 * seconds and schedules a UserInfosRequest; 200, 400 and 403 only record it; any other code
 * throws, 4xx included. setMissionId should be called first, since missionId otherwise stays 0.
 */
package com.purplebrain.giftiz.network.requests;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.purplebrain.giftiz.network.GenericRequest;
import com.purplebrain.giftiz.network.URLUtil;
import com.purplebrain.giftiz.proxy.MissionsCompleteSimulatedProxy;
import com.purplebrain.giftiz.proxy.UserProxy;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SimulateMissionCompleteRequest extends GenericRequest {
	
	private long missionId;
	
	@Override
	protected boolean isLowPriorityRequest() {
		return false;
	}

	@Override
	protected void doInBackground() throws IOException, JSONException, NetworkErrorException {
		HttpURLConnection urlConnection = null;
		
		try {
			urlConnection = createPutConnection(URLUtil.getSimulateMissionCompleteResource(), createRequestContent());
			int responseCode = urlConnection.getResponseCode();

			switch (responseCode) {
			
			case HTTP_CREATED :
				
				MissionsCompleteSimulatedProxy.missionCompleteSimulated(getContext(), missionId);
				
				// The pause runs on the thread executing doInBackground, and the connection stays
				// open until the finally block, after the refresh has been scheduled.
				wait2s();
				updateUser();
				
				break;
				
			case HTTP_OK :
			// The mission is still recorded locally for these codes, but no user refresh follows.
			case HTTP_BAD_REQUEST :
			case HTTP_FORBIDDEN :
				
				MissionsCompleteSimulatedProxy.missionCompleteSimulated(getContext(), missionId);
				break;
				
			default :
				// Every code not listed above throws, for example 404 or 500.
				throw new NetworkErrorException("network error, HTTP code : " + responseCode);
			}
			
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	private void wait2s() {
		try {
			// An interrupt cuts the pause short, and the user refresh is still scheduled
			// afterwards.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			// DoNothing
		}
	}
	
	private void updateUser() {
		Context c = getContext();
		UserInfosRequest userRequest = new UserInfosRequest();
		userRequest.setContext(c);
		// The context becomes the delegate only if it implements the interface; otherwise the
		// refresh runs with no delegate.
		if (c instanceof UserInfosRequest.UserInfosRequestDelegate) {
			userRequest.setDelegate((UserInfosRequest.UserInfosRequestDelegate) c);
		}
		// The refresh is scheduled as a separate request rather than run inline.
		userRequest.schedule();
	}
	
	//PUT Content
	private String createRequestContent() throws JSONException{
		JSONObject jsonObject = new JSONObject();
		
        jsonObject.put("userId", UserProxy.getUserFromCache(getContext()).getId());
        jsonObject.put("sharedKey", UserProxy.getUserFromCache(getContext()).getSharedKey());
        jsonObject.put("missionId", missionId);
        
        return jsonObject.toString();
	}
	
	//Setters
	public void setMissionId(long id) {
		missionId = id;
	}
}
