// Stand-in for the Facebook SDK 3 (a sign-in service, not served by any registry here): the outcome of a Graph request.
package com.facebook;

public class Response {

	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
