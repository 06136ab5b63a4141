/*
 * Sends an email, password and device UUID, all given by the caller, in a JSON PUT to the
 * update-password resource. It reads no cached user, so the body comes from the three setters
 * alone. The reply body is ignored; non-200 codes below 500 end quietly, and 500 and above throw
 * NetworkErrorException.
 */
package com.purplebrain.giftiz.network.requests;

import android.accounts.NetworkErrorException;

import com.purplebrain.giftiz.network.GenericRequest;
import com.purplebrain.giftiz.network.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePasswordRequest extends GenericRequest {
	
	private String email;
	private String password;
	private String deviceUuid;
	
	@Override
	protected boolean isLowPriorityRequest() {
		return false;
	}

	@Override
	protected void doInBackground() throws IOException, JSONException, NetworkErrorException {
		HttpURLConnection urlConnection = null;
		try {
			
			urlConnection = createPutConnection(URLUtil.getUpdatePasswordResource(), createRequestContent());
			int responseCode = urlConnection.getResponseCode();

			switch (responseCode) {
			case HTTP_OK :
				break;
			default :
				// A 4xx reply returns normally, the same way as a 200.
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
	
	/**
	 * Fields never set are null, and JSONObject.put with null removes the key, so they are left
	 * out of the body.
	 */
	private String createRequestContent() throws JSONException{
		JSONObject jsonObject = new JSONObject();
        jsonObject.put("email", email);
        jsonObject.put("password", password);
        jsonObject.put("deviceUuid", deviceUuid);
        
        return jsonObject.toString();
	}
	
	
	public void setEmail(String email) {
		this.email= email;
	}

	public void setPassword(String password) {
		this.password= password;
	}
	
	public void setDeviceUuid(String deviceUuid) {
		this.deviceUuid = deviceUuid;
	}
}
