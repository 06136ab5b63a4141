/*
 * Submits a godfather code for the cached user and reports the server's verdict to a delegate.
 * doInBackground PUTs the user id, shared key and code, parses a JSON reply whose result string
 * names a GCodeCheckResult, updates the cached User for OK and for KO_DEVICE_ALREADY_BEEN_GODSON,
 * then passes the result on. Every exception is caught and turned into didFinishWithError, so none
 * leaves doInBackground. The delegate must be set before the request runs, since every path calls
 * it.
 */
package com.purplebrain.giftiz.network.requests;

import com.purplebrain.giftiz.network.GenericRequest;
import com.purplebrain.giftiz.network.URLUtil;
import com.purplebrain.giftiz.proxy.UserProxy;
import com.purplebrain.giftiz.proxy.bean.User;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GCodeCheckRequest extends GenericRequest {

	private GCodeCheckDelegate answerDelegate;
	private String gCode;
	
	@Override
	protected boolean isLowPriorityRequest() {
		return false;
	}

	@Override
	protected void doInBackground() throws IOException, JSONException {
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = createPutConnection(URLUtil.getCheckGCodeResource(), createRequestContent());
			int responseCode = urlConnection.getResponseCode();
			
			if (responseCode == HTTP_OK) {
				JSONObject jsonOut = new JSONObject(getResponseAsString(urlConnection));
				
				// valueOf throws for any string that is not exactly one of the enum names, e.g.
				// "ok" instead of "OK"; the catch below turns that into didFinishWithError.
				GCodeCheckResult result = GCodeCheckResult.valueOf(jsonOut.getString("result"));
				
				if(GCodeCheckResult.OK.equals(result)){
					User u = UserProxy.getUserFromCache(getContext());
					// The reply carries the user's new total, which replaces the cached amount
					// instead of being added to it.
					u.setGiftiz(jsonOut.getInt("newGiftizAmount"));
					u.setHasGodfather(true);
				}else if(GCodeCheckResult.KO_DEVICE_ALREADY_BEEN_GODSON.equals(result)){
					// The device already has a godfather, so only the cached flag is set to match;
					// the amount is left as it is.
					UserProxy.getUserFromCache(getContext()).setHasGodfather(true);
				}
				
				answerDelegate.didReceiveResponse(result);
			}else{
				// Any code other than 200 counts as an error here, 4xx as well as 5xx.
				answerDelegate.didFinishWithError();
			}
		} catch (Exception e){
			answerDelegate.didFinishWithError();
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	//PUT Content
	private String createRequestContent() throws JSONException{
		JSONObject jsonObject = new JSONObject();
		
        jsonObject.put("userId", UserProxy.getUserFromCache(getContext()).getId());
        jsonObject.put("sharedKey", UserProxy.getUserFromCache(getContext()).getSharedKey());
        jsonObject.put("gCode", gCode);
        
        return jsonObject.toString();
	}
	
	//Setters
	public void setgCode(String gCode) {
		this.gCode = gCode;
	}

	public void setAnswerDelegate(GCodeCheckDelegate answerDelegate) {
		this.answerDelegate = answerDelegate;
	}

	//Delegate
	public static interface GCodeCheckDelegate {
		public void didReceiveResponse(GCodeCheckResult result);
		public void didFinishWithError();
	}
	
	//Results
	public static enum GCodeCheckResult{
		OK,
		KO_INVALID_GCODE,
		KO_SAME_USER,
		KO_DEVICE_ALREADY_BEEN_GODSON,
		KO_CIRCULAR,
		KO_TOO_MUCH_GODSON;
	}
}
