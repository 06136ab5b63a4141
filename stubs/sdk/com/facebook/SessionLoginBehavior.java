// Stand-in for the Facebook SDK 3 (a sign-in service, not served by any registry here): how a session signs in.
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
