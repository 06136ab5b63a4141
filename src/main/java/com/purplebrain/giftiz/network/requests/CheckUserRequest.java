/*
 * Asks the server whether an email belongs to a known account and whether that account still uses
 * a default password. doInBackground() PUTs {"email": ...} to the check-user URL, turns the quoted
 * text reply into a CheckUserResult and reports it to the delegate. Every failure ends in
 * didFinishWithError() instead of propagating, including a non-200 status or an unrecognised
 * reply, so the base class never retries this request. setEmail() and setAnswerDelegate() must be
 * called before schedule().
 */
package com.purplebrain.giftiz.network.requests;

import com.purplebrain.giftiz.network.GenericRequest;
import com.purplebrain.giftiz.network.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckUserRequest extends GenericRequest {

	public enum CheckUserResult {
		USER_UNKNOWN, USER_KNOWN_WITH_DEFAULT_PASSWORD, USER_KNOWN_WITH_PASSWORD
	}
	
	public interface CheckUserDelegate {
		void didReceiveResponse(CheckUserResult result);
		void didFinishWithError();
	}
	
	private CheckUserDelegate answerDelegate;
	private String email;

	@Override
	protected boolean isLowPriorityRequest() {
		return false;
	}

	@Override
	protected void doInBackground() throws IOException, JSONException {
		// Declared outside the try so that finally can disconnect even when reading the response
		// fails.
		HttpURLConnection urlConnection = null;
        try {
			urlConnection = createPutConnection(URLUtil.getCheckUserResource(), createRequestContent());
			if (urlConnection.getResponseCode() == HTTP_OK) {
				String response = getResponseAsString(urlConnection);
				// A JSON string reply such as "\"USER_UNKNOWN\"" is stripped to USER_UNKNOWN; a
				// lone quote character is left unchanged.
				if (response.startsWith("\"") && response.length() >= 2) {
					response = response.substring(1, response.length()-1);
				}
				// valueOf() throws IllegalArgumentException for a name not in the enum, which
				// lands in the catch below.
				CheckUserResult result = CheckUserResult.valueOf(response);
				answerDelegate.didReceiveResponse(result);
			}
			else {
				answerDelegate.didFinishWithError();
			}
		}
		catch (Exception e) {
			answerDelegate.didFinishWithError();
		}
		finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
        }
	}

	private String createRequestContent() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("email", email);
		return json.toString();
	}
	
	public void setEmail(String email) {
		this.email = email;
	}

	public void setAnswerDelegate(CheckUserDelegate answerDelegate) {
		this.answerDelegate = answerDelegate;
	}

}
