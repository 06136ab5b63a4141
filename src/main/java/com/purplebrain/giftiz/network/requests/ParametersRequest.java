/*
 * GETs the parameters resource, passes the parsed JSON to ParametersProxy for persistence, then
 * notifies an optional delegate. The shouldDownloadMissionIcons flag, true by default, is
 * forwarded to the proxy unchanged. Non-200 codes below 500 are ignored, 500 and above throw, and
 * a reply that is not valid JSON throws JSONException from the JSONObject constructor.
 */
package com.purplebrain.giftiz.network.requests;

import android.accounts.NetworkErrorException;

import com.purplebrain.giftiz.network.GenericRequest;
import com.purplebrain.giftiz.network.URLUtil;
import com.purplebrain.giftiz.proxy.ParametersProxy;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ParametersRequest extends GenericRequest {
	
	private ParametersDelegate delegate;
	/**
	 * Defaults to true, so callers need setShouldDownloadMissionIcons only to turn icon downloads
	 * off.
	 */
	private boolean shouldDownloadMissionIcons = true;
	
	@Override
	protected boolean isLowPriorityRequest() {
		return false;
	}

	@Override
	protected void doInBackground() throws NetworkErrorException, IOException, JSONException {
		HttpURLConnection urlConnection = null;
		
		try {
			// The resource URL is built from the context rather than being a fixed resource.
			urlConnection = createGetConnection(URLUtil.getParametersResource(getContext()));
			int responseCode = urlConnection.getResponseCode();
			
			if (responseCode == HTTP_OK) {
				
				String responseJson = getResponseAsString(urlConnection);
				// Persistence happens before didFinishUpdate, and an exception here means the
				// delegate is not called.
				ParametersProxy.persistNewParameters(getContext(), new JSONObject(responseJson), shouldDownloadMissionIcons);
				
				if(delegate != null){
					delegate.didFinishUpdate();
				}
								
			}else if (responseCode >= HTTP_SERVER_ERROR) {
				throw new NetworkErrorException("network error, HTTP code : " + responseCode);
			}
			
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	//Setters
	public void setDelegate(ParametersDelegate pDelegate) {
		delegate = pDelegate;
	}	
	
	public void setShouldDownloadMissionIcons(boolean pShouldDownloadMissionIcons){
		shouldDownloadMissionIcons = pShouldDownloadMissionIcons;
	}
	
	//Delegate
	public static interface ParametersDelegate{
		public void didFinishUpdate();
	}
}
