// Stand-in for the Facebook SDK 3 (a sign-in service, not served by any registry here): the Graph
// "me" request, answered on the main thread with the profile of the open session ("facebook.me").
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				GraphUser user = null;
				FacebookRequestError error = null;
				try {
					if (session == null || !session.isOpened() || Session.profile() == null) {
						error = new FacebookRequestError("session not open");
					} else {
						user = new GraphUser(new JSONObject(Session.profile()));
					}
				} catch (JSONException e) {
					error = new FacebookRequestError(e.getMessage());
				}
				callback.onCompleted(user, new Response(error));
			}
		});
	}
}
