/*
 * Spins the wheel for one gift by POSTing the gift id with the user's id and shared key, and
 * reports each outcome through WheelSpinAnswerDelegate. A 200 reply is parsed into a
 * WheelSpinResult; 204, 403 and every other status map to error codes that carry the gift back,
 * and any exception becomes NETWORK_ERROR. setGift and setAnswerDelegate must both be called
 * before the request runs. Each spin is timed and logged to Flurry as a success or a timeout.
 */
package com.purplebrain.giftiz.network.requests;

import com.purplebrain.giftiz.database.model.Gift;
import com.purplebrain.giftiz.network.GenericRequest;
import com.purplebrain.giftiz.network.URLUtil;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.receiver.GiftizConnectivityReceiver;
import com.purplebrain.giftiz.util.GFlurryAgent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WheelSpinRequest extends GenericRequest {

	/**
	 * Result names sent by the server; once its first and last characters are stripped, the reply
	 * must match one of these exactly.
	 */
	public static enum WheelSpinResult {
		NO_MORE_GIFTIZ, LOSE, XP10, XP20, XP100, GIFTIZ, JACKPOT
	}

	public static enum WheelSpinErrorCode {
		NO_CONTENT, FORBIDDEN, NETWORK_ERROR, SERVER_ERROR
	}

	private Gift gift;
	private WheelSpinAnswerDelegate answerDelegate;

	@Override
	protected boolean isLowPriorityRequest() {
		return false;
	}

	@Override
	protected void doInBackground() throws IOException, JSONException {
		// Taken before connecting, so the logged duration covers the connection, the upload and
		// reading the reply.
		long startTime = System.currentTimeMillis();
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = createPostConnection(URLUtil.getWheelSpinResource(), createRequestContent());
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String responseJson = getResponseAsString(urlConnection);
				// The reply is a quoted name: dropping its first and last characters turns "XP10"
				// with its quotes into XP10. An unknown name makes valueOf throw, and the catch
				// below turns that into NETWORK_ERROR.
				WheelSpinResult wsr = WheelSpinResult.valueOf(responseJson.substring(1, responseJson.length() - 1));
				logFlurrySuccess(startTime);
				answerDelegate.didReceiveResponse(wsr);
			} else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
				answerDelegate.didFinishWithError(WheelSpinErrorCode.NO_CONTENT, this.gift);
			} else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
				answerDelegate.didFinishWithError(WheelSpinErrorCode.FORBIDDEN, this.gift);
			} else {
				// Any other status, including 4xx codes other than 403 and all 5xx codes, is
				// reported as SERVER_ERROR with the gift.
				answerDelegate.didFinishWithError(WheelSpinErrorCode.SERVER_ERROR, this.gift);
			}
		} catch (Exception e) {
			//network error or server error
			logFlurryTimeout(startTime);
			// Reached for I/O and JSON failures, for parse errors, and also when a delegate
			// callback above throws; every such case is logged as a timeout.
			answerDelegate.didFinishWithError(WheelSpinErrorCode.NETWORK_ERROR, this.gift);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	private String createRequestContent() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("idGift", this.gift.id);
		jsonObject.put("userId", UserProxy.getUserFromCache(getContext()).getId());
		jsonObject.put("sharedKey", UserProxy.getUserFromCache(getContext()).getSharedKey());
		return jsonObject.toString();
	}

	public void setGift(Gift gift) {
		this.gift = gift;
	}

	public void setAnswerDelegate(WheelSpinAnswerDelegate answerDelegate) {
		this.answerDelegate = answerDelegate;
	}

	public interface WheelSpinAnswerDelegate {
		public void didReceiveResponse(WheelSpinResult wsr);
		public void didFinishWithError(WheelSpinErrorCode errorCode, Gift gift);
	}
	
	private void logFlurrySuccess(long startTime) {
		Map<String,String> parameters = new HashMap<String,String>();
		parameters.put("Type", "WheelSpin");
		parameters.put("Result", "Success");
		// The elapsed time is cast to int before the division, so the duration is in whole seconds
		// rounded down: 2,500 ms gives 2.
		parameters.put("Duration", String.valueOf((int)(System.currentTimeMillis()-startTime)/1000));
		GFlurryAgent.logEvent("Request", parameters);
		Map<String,String> params = new HashMap<String,String>();
		// A second event splits the same outcome by connection speed.
		if (GiftizConnectivityReceiver.isConnectedFast(getContext())) {
			params.put("Result", "Success-Fast");
		} else {
			params.put("Result", "Success-Slow");
		}
		GFlurryAgent.logEvent("Request_WheelSpin",params);
	}
	
	private void logFlurryTimeout(long startTime) {
		Map<String,String> params = new HashMap<String,String>();
		params.put("Type", "WheelSpin");
		params.put("Result", "TimeOut");
		params.put("Duration", String.valueOf((int)(System.currentTimeMillis()-startTime)/1000));
		GFlurryAgent.logEvent("Request", params);
		Map<String,String> parms = new HashMap<String,String>();
		// Same speed split as the success event, under the timeout labels.
		if (GiftizConnectivityReceiver.isConnectedFast(getContext())) {
			parms.put("Result", "TimeOut-Fast");
		} else {
			parms.put("Result", "TimeOut-Slow");
		}
		GFlurryAgent.logEvent("Request_WheelSpin",parms);
	}

}
