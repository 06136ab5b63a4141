/*
 * Posts the cached user's id and shared key to the scratch-ticket resource and maps the outcome
 * onto the delegate's callbacks. A 200 body is parsed as a plain integer: zero goes to
 * didScratchBefore24h, any other value to didReceiveResponse. 403 has its own callback, every
 * other code goes to didFinishWithServerError, and any exception is logged as a time-out and
 * reported as a network error. Timing events go through GFlurryAgent with a duration measured from
 * the start of doInBackground. The delegate must be set before the request runs.
 */
package com.purplebrain.giftiz.network.requests;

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

public class ScratchTicketRequest extends GenericRequest {

	private ScratchTicketDelegate delegate;

	@Override
	protected boolean isLowPriorityRequest() {
		return false;
	}

	@Override
	protected void doInBackground() throws IOException, JSONException {
		
		// Start time for the durations logged on both the success and the failure path.
		long before = System.currentTimeMillis();
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = createPostConnection(URLUtil.getScratchTicketResource(), createRequestContent());
			int responseCode = urlConnection.getResponseCode();
			
			if (responseCode == HTTP_OK) {
				String responseJson = getResponseAsString(urlConnection);
				logFlurrySuccess(before);
				
				// Integer.valueOf throws NumberFormatException on a non-numeric body such as "ok";
				// the catch below turns that into didFinishWithNetworkError.
				int nbGiftizWon = Integer.valueOf(responseJson);
				// A zero amount marks a ticket that was already scratched, not a win of nothing.
				if(nbGiftizWon == 0) {
					delegate.didScratchBefore24h();
				}
				else {
					delegate.didReceiveResponse(nbGiftizWon);
				}
			}
			else if (responseCode == HTTP_FORBIDDEN) {
				delegate.didReceiveForbiddenResponse();
			}
			else {
				// Every code other than 200 and 403, 4xx and 5xx alike, reports a server error.
				delegate.didFinishWithServerError();
			}
		} catch (Exception e){
			// Runs for any exception, not only a timeout, so the declared IOException and
			// JSONException never leave doInBackground.
			logFlurryTimeout(before);
			delegate.didFinishWithNetworkError();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	
	private String createRequestContent() throws JSONException{
		JSONObject jsonObject = new JSONObject();
		
        jsonObject.put("userId", UserProxy.getUserFromCache(getContext()).getId());
        jsonObject.put("sharedKey", UserProxy.getUserFromCache(getContext()).getSharedKey());
        
        return jsonObject.toString();
	}

	
	public void setDelegate(ScratchTicketDelegate delegate) {
		this.delegate = delegate;
	}

	
	private void logFlurrySuccess(long startTime) {
		
		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("Type", "ScratchTicket");
		flurryParams.put("Result", "Success");
		// The cast binds before the division, so the millisecond difference becomes an int and is
		// then divided by 1000 with truncation: 3999 ms gives "3" and 999 ms gives "0".
		flurryParams.put("Duration", String.valueOf((int)(System.currentTimeMillis() - startTime) / 1000));
		GFlurryAgent.logEvent("Request", flurryParams);
		
		Map<String, String> flurryParamsSpecific = new HashMap<String, String>();
		// A second event splits the same result by connection speed as it is when logging happens,
		// not when the request started.
		if (GiftizConnectivityReceiver.isConnectedFast(getContext())) {
			flurryParamsSpecific.put("Result", "Success-Fast");
		}
		else {
			flurryParamsSpecific.put("Result", "Success-Slow");
		}
		GFlurryAgent.logEvent("Request_ScratchTicket", flurryParamsSpecific);
	}

	
	/**
	 * Mirrors logFlurrySuccess with TimeOut labels.
	 */
	private void logFlurryTimeout(long startTime) {
		
		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("Type", "ScratchTicket");
		flurryParams.put("Result", "TimeOut");
		flurryParams.put("Duration", String.valueOf((int)(System.currentTimeMillis() - startTime) / 1000));
		GFlurryAgent.logEvent("Request", flurryParams);
		
		Map<String, String> flurryParamsSpecific = new HashMap<String, String>();
		if (GiftizConnectivityReceiver.isConnectedFast(getContext())) {
			flurryParamsSpecific.put("Result", "TimeOut-Fast");
		}
		else {
			flurryParamsSpecific.put("Result", "TimeOut-Slow");
		}
		GFlurryAgent.logEvent("Request_ScratchTicket", flurryParamsSpecific);
	}


	/**
	 * didScratchBefore24h and didReceiveResponse share the 200 path and split on whether the
	 * amount is zero.
	 */
	public static interface ScratchTicketDelegate {
		public void didReceiveResponse(int nbGiftizWon);
		public void didFinishWithServerError();
		public void didFinishWithNetworkError();
		public void didReceiveForbiddenResponse();
		public void didScratchBefore24h();
	}
}
