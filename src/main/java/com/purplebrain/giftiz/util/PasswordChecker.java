/*
 * Rates a password into five levels from its length and character mix. isValidPassword accepts
 * anything rated above TooShort, which means any password of 4 or more characters. Each check in
 * getPasswordComplexity overwrites the previous result, so the last check that passes decides the
 * level.
 */
package com.purplebrain.giftiz.util;

import java.util.Locale;

public class PasswordChecker {

	public enum PasswordStatus {
		TooShort,
		VeryWeak,
		Weak,
		Normal,
		Strong
	}

	/**
	 * Traces: "abcd" gives VeryWeak. "abcde" gives Weak. "abc12" gives Normal, because it has 5
	 * characters with digits and letters. "abcdefgh" gives Normal on length alone. "abc123" gives
	 * Strong.
	 */
	public static PasswordStatus getPasswordComplexity(final String pass) {
		PasswordStatus returnStatus = PasswordStatus.TooShort;
		if(pass.length() >= 4)
			returnStatus = PasswordStatus.VeryWeak;
		if(pass.length() >= 5)
			returnStatus = PasswordStatus.Weak;
		if(pass.length() >= 8 ||
				(pass.length() >= 5 && (containsUpAndDown(pass) || containsNumbersAndLetters(pass) || containsSpecialChars(pass))))
			returnStatus = PasswordStatus.Normal;
		// Strong needs 6 or more characters plus one of the mixes. Length alone never reaches it,
		// so "abcdefghij" stays Normal.
		if(pass.length() >= 6 &&
				(containsUpAndDown(pass) || containsNumbersAndLetters(pass) || containsSpecialChars(pass)))
			returnStatus = PasswordStatus.Strong;
		return returnStatus;
	}

	private static boolean containsNumbersAndLetters(final String pass) {
		return containsNumbers(pass) && containsClassicsChar(pass);
	}

	private static boolean containsNumbers(final String pass) {
		boolean returnValue = false;
		for(int i=0; i<pass.length(); i++) {
			// Once a digit is seen, the flag stays true for the rest of the loop.
			if(returnValue || isANumber(pass.charAt(i))) {
				returnValue = true;
			} else {
				returnValue = false;
			}
		}
		return returnValue;
	}

	private static boolean isANumber(char c) {
		boolean isNumber;
		switch(c) {
		case '0': case '1': case '2': case '3': case '4': case '5':
		case '6': case '7': case '8': case '9':
			isNumber = true;
			break;
		default:
			isNumber = false;
			break;
		}
		return isNumber;
	}

	private static boolean containsClassicsChar(final String pass) {
		boolean returnValue = false;
		// Lowercasing first lets uppercase ASCII letters count. Only a to z are recognized.
		final String lowerPass = pass.toLowerCase(Locale.US);
		for(int i=0; i<lowerPass.length(); i++) {
			if(returnValue || isAClassicChar(lowerPass.charAt(i))) {
				returnValue = true;
			} else {
				returnValue = false;
			}
		}
		return returnValue;
	}

	private static boolean isAClassicChar(char c) {
		boolean isLetter;
		switch(c) {
		case 'a': case 'b': case 'c': case 'd': case 'e': case 'f': case 'g': case 'h': case 'i': case 'j': case 'k': case 'l':
		case 'm': case 'n': case 'o': case 'p': case 'q': case 'r': case 's': case 't': case 'u': case 'v': case 'w': case 'x': case 'y': case 'z':
			isLetter = true;
			break;
		default:
			isLetter = false;
			break;
		}
		return isLetter;
	}

	private static boolean containsUpAndDown(String pass) {
		// True as soon as any character changes under US lowercasing. "ABCDE" counts as well as
		// "AbCde".
		return pass.compareTo(pass.toLowerCase(Locale.US)) != 0;
	}

	private static boolean containsSpecialChars(String pass) {
		boolean returnValue = false;
		final String lowerPass = pass.toLowerCase(Locale.US);
		for(int i=0; i<lowerPass.length(); i++) {
			// Any character other than a to z or 0 to 9 counts as special, for example a space,
			// "!" or "é".
			if(!isAClassicChar(lowerPass.charAt(i)) && !isANumber(lowerPass.charAt(i))) {
				returnValue = true;
			}
		}
		return returnValue;
	}

	public static boolean isValidPassword(String password) {
		return !PasswordStatus.TooShort.equals(getPasswordComplexity(password));
	}
}
