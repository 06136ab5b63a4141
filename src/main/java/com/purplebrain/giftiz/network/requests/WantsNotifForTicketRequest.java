/*
 * Tells the server, by a PUT keyed on the device UUID, whether this device wants ticket
 * notifications, and stores that choice locally only once the server answers 200. setWants must be
 * called before the request runs, because the same value is both sent and saved.
 */
package com.purplebrain.giftiz.network.requests;

import android.accounts.NetworkErrorException;

import com.purplebrain.giftiz.network.GenericRequest;
import com.purplebrain.giftiz.network.URLUtil;
import com.purplebrain.giftiz.proxy.SettingsProxy;
import com.purplebrain.giftiz.util.DeviceUuidHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class WantsNotifForTicketRequest extends GenericRequest {

	private Boolean wants;

	@Override
	protected boolean isLowPriorityRequest() {
		return false;
	}

	@Override
	protected void doInBackground() throws IOException, JSONException, NetworkErrorException {
		HttpURLConnection urlConnection = null;
		try {
			URL url = URLUtil.getWantsNotifForTicketResource();
			urlConnection  = createPutConnection(url, createRequestContent());
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				SettingsProxy.saveWantsNotifForTicket(getContext(), wants);
			} else if (responseCode >= HTTP_SERVER_ERROR) {
				// Codes in the server-error range raise; other non-200 codes leave the local
				// setting unchanged without raising.
				throw new NetworkErrorException("network error, HTTP code : "+responseCode);
			}
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}
	
	private String createRequestContent() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("deviceUuid", DeviceUuidHelper.getDeviceUUID(getContext()));
		// If wants is left null, JSONObject.put removes the key, so the body carries only
		// deviceUuid.
		jsonObject.put("wants", wants);
		return jsonObject.toString();
	}

	public void setWants(Boolean wants) {
		this.wants = wants;
	}

}
