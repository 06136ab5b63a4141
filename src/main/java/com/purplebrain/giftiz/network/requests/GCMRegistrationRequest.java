/*
 * Registers or removes this device's push registration on the server, choosing the HTTP method
 * from the mode given to setMode. PUT sends the device UUID and the registration id in a JSON
 * body; DELETE sends no body and puts the device UUID in the resource path instead. setMode, and
 * for PUT also setRegistrationId, need to be called before the request runs. Only codes of 500 and
 * above raise an exception.
 */
package com.purplebrain.giftiz.network.requests;

import android.accounts.NetworkErrorException;

import com.purplebrain.giftiz.network.GenericRequest;
import com.purplebrain.giftiz.network.URLUtil;
import com.purplebrain.giftiz.util.DeviceUuidHelper;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMRegistrationRequest extends GenericRequest {

	/**
	 * Picks both the HTTP verb and the resource that doInBackground uses.
	 */
	public static enum GCMRegistrationRequestMode{
		PUT,
		DELETE;
	}
	
	private GCMRegistrationRequestMode mode;
	private String registrationId;
	
	@Override
	protected boolean isLowPriorityRequest() {
		return false;
	}

	@Override
	protected void doInBackground() throws IOException, JSONException, NetworkErrorException {
		HttpURLConnection urlConnection = null;
		
		try {
			if(GCMRegistrationRequestMode.PUT.equals(mode)){
				urlConnection = createPutConnection(URLUtil.getGCMRegistrationResource(), createPutRequestContent());
			}else if(GCMRegistrationRequestMode.DELETE.equals(mode)){
				// The DELETE identifies the registration by device UUID alone, so registrationId
				// is not read in this mode.
				urlConnection = createDeleteConnection(URLUtil.getGCMRegistrationDeleteResource(DeviceUuidHelper.getDeviceUUID(getContext())));
			}
			
			int responseCode = urlConnection.getResponseCode();
			
			switch (responseCode) {
			
			case HTTP_OK :
				break;
			
			default :
				// Non-200 codes below 500, such as 404, are ignored; 500 and above throw.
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
	
	//PUT Content
	private String createPutRequestContent() throws JSONException{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("deviceUuid", DeviceUuidHelper.getDeviceUUID(getContext()));
		jsonObject.put("registrationId", registrationId);
        
        return jsonObject.toString();
	}
	
	//Setters
	public void setRegistrationId(String pRegistrationId) {
		registrationId = pRegistrationId;
	}

	public void setMode(GCMRegistrationRequestMode pMode) {
		mode = pMode;
	}
}
