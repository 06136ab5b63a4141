// Stand-in for the Facebook SDK 3 (a sign-in service, not served by any registry here): who sees what the app posts.
package com.facebook;

public enum SessionDefaultAudience {
	FRIENDS
}
