// Stand-in for the Aarki SDK (an ad service, not served by any registry here): keeps the user id
// the offer wall is opened for.
package com.aarki;

public class AarkiContact {

	private static String userId;

	public static void setUserId(String pUserId) {
		userId = pUserId;
	}
}
