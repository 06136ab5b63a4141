package com.purplebrain.giftiz.util;

import java.util.regex.Pattern;

public class EmailChecker {

	/**
	 * One local part, one @, then a domain of dot-separated labels ending in a label of at least
	 * two letters, e.g. "john.doe@mail.example.com".
	 */
	private static final Pattern EMAIL_PATTERN = Pattern.compile(
			"[A-Za-z0-9._%+\\-]+@[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}");

	public static boolean isValidEmail(String email) {
		return email != null && EMAIL_PATTERN.matcher(email).matches();
	}
}
