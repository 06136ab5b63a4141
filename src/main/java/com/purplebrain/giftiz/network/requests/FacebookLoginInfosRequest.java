/*
 * Sends the cached user's credentials together with profile fields from a Facebook graph user to
 * the server as a JSON PUT, at normal priority. setFacebookUser has to be called before the
 * request runs, because createRequestContent reads that field while doInBackground opens the
 * connection. The reply body is never read; only a server error (500 and above) is raised as an
 * exception, and other codes end quietly.
 */
package com.purplebrain.giftiz.network.requests;

import android.accounts.NetworkErrorException;

import com.facebook.model.GraphUser;
import com.purplebrain.giftiz.network.GenericRequest;
import com.purplebrain.giftiz.network.URLUtil;
import com.purplebrain.giftiz.proxy.UserProxy;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginInfosRequest extends GenericRequest {

	/**
	 * Source of every fb_* field in the request body; assigned only through setFacebookUser.
	 */
	private GraphUser facebookUser;
	
	@Override
	protected boolean isLowPriorityRequest() {
		return false;
	}

	@Override
	protected void doInBackground() throws IOException, JSONException, NetworkErrorException {
		HttpURLConnection urlConnection = null;
		
		try {
			urlConnection = createPutConnection(URLUtil.getFacebookLoginInfosResource(), createRequestContent());
			int responseCode = urlConnection.getResponseCode();
			
			switch (responseCode) {
			
			case HTTP_OK :
				break;
			
			default :
				// A non-200 code below HTTP_SERVER_ERROR, such as 404, falls through with no
				// effect; 500 and above leave doInBackground as a NetworkErrorException.
				if (responseCode >= HTTP_SERVER_ERROR) {
					throw new NetworkErrorException("network error, HTTP code : " + responseCode);
				}
			}
			
		} finally {
			if (urlConnection != null) {
				// Runs after the throw above as well, so a connection that was opened is released
				// on every path.
				urlConnection.disconnect();
			}
		}
	}
	
	private String createRequestContent() throws JSONException{
		JSONObject jsonObject = new JSONObject();
		
        // userId and sharedKey are read from the cached user with one cache lookup each.
        jsonObject.put("userId", UserProxy.getUserFromCache(getContext()).getId());
        jsonObject.put("sharedKey", UserProxy.getUserFromCache(getContext()).getSharedKey());
        
        jsonObject.put("fb_id", facebookUser.getId());
        jsonObject.put("fb_name", facebookUser.getName());
        jsonObject.put("fb_first_name", facebookUser.getFirstName());
        jsonObject.put("fb_last_name", facebookUser.getLastName());
        jsonObject.put("fb_link", facebookUser.getLink());
        jsonObject.put("fb_username", facebookUser.getUsername());
        // gender has no typed getter on GraphUser here, so it is read as a raw graph property.
        jsonObject.put("fb_gender", facebookUser.getProperty("gender"));
        
        return jsonObject.toString();
	}
	
	//Setters
	public void setFacebookUser(GraphUser pFacebookUser) {
		facebookUser = pFacebookUser;
	}
}
