// Stand-in for the Facebook SDK 3 (a sign-in service, not served by any registry here): the states a Session goes through.
package com.facebook;

public enum SessionState {
	CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED || this == CLOSED_LOGIN_FAILED;
	}
}
