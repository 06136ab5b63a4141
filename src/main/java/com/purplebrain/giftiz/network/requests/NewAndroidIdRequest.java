/*
 * Sends the cached user's credentials, the ticket-notification setting, a set of device
 * identifiers and build properties to the server in a JSON PUT. On a 200 reply it stores the
 * current Android id and Google advertising id locally and then starts GCM registration, so these
 * local records change only after the server has accepted the call. Non-200 codes below 500 leave
 * local state untouched and end quietly; 500 and above throw. There are no setters: every value is
 * read from the context and caches when the body is built.
 */
package com.purplebrain.giftiz.network.requests;

import android.accounts.NetworkErrorException;
import android.os.Build;

import com.purplebrain.giftiz.network.GenericRequest;
import com.purplebrain.giftiz.network.URLUtil;
import com.purplebrain.giftiz.proxy.SettingsProxy;
import com.purplebrain.giftiz.proxy.TechnicalParametersProxy;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.util.DeviceUuidHelper;
import com.purplebrain.giftiz.util.GCMHelper;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class NewAndroidIdRequest extends GenericRequest {

	@Override
	protected boolean isLowPriorityRequest() {
		return false;
	}

	@Override
	protected void doInBackground() throws IOException, JSONException, NetworkErrorException {
		HttpURLConnection urlConnection = null;
		
		try {
			urlConnection = createPutConnection(URLUtil.getNewAndroidIdResource(), createPutRequestContent());
			int responseCode = urlConnection.getResponseCode();

			switch (responseCode) {
			
			case HTTP_OK :
				
				// The ids are looked up again from DeviceUuidHelper here rather than taken from
				// the body sent above.
				TechnicalParametersProxy.saveAndroidId(getContext(), DeviceUuidHelper.getAndroidId(getContext()));
				TechnicalParametersProxy.saveGoogleAdvertisingId(getContext(), DeviceUuidHelper.getGoogleAdvertisingId(getContext()));
				// Registration starts only after both ids are saved, and only on the 200 path.
				GCMHelper.registerGCM(getContext());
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
	
	//PUT Content
	private String createPutRequestContent() throws JSONException{
		JSONObject jsonObject = new JSONObject();
		
        jsonObject.put("userId", UserProxy.getUserFromCache(getContext()).getId());
        jsonObject.put("sharedKey", UserProxy.getUserFromCache(getContext()).getSharedKey());
        // The notification preference travels in the same body as the device identity, so one call
        // updates both.
        jsonObject.put("wantsNotifTicket", SettingsProxy.getWantsNotifForTicket(getContext()));
        
        jsonObject.put("deviceUuid", DeviceUuidHelper.getDeviceUUID(getContext()));
        jsonObject.put("androidId", DeviceUuidHelper.getAndroidId(getContext()));
        jsonObject.put("googleAid", DeviceUuidHelper.getGoogleAdvertisingId(getContext()));
        jsonObject.put("imei", DeviceUuidHelper.getIMEI(getContext()));
        jsonObject.put("imsi", DeviceUuidHelper.getIMSI(getContext()));
        jsonObject.put("simSerial", DeviceUuidHelper.getSimSerial(getContext()));
        jsonObject.put("wifiMac", DeviceUuidHelper.getWifiMac(getContext()));
        jsonObject.put("androidSerial", DeviceUuidHelper.getAndroidSerial(getContext()));
        // Build fields are platform constants for the device maker, model and OS release.
        jsonObject.put("brand", Build.BRAND);
        jsonObject.put("manufacturer", Build.MANUFACTURER);
        jsonObject.put("model", Build.MODEL);
        jsonObject.put("release", Build.VERSION.RELEASE);
        
        return jsonObject.toString();
	}
}
