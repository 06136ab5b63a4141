/*
 * Picks an email from the device accounts in three passes: a valid name on a com.google account,
 * then one of the second type checked, then any valid name. It returns null when no name is a
 * valid email.
 */
package com.purplebrain.giftiz.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class EmailAccountHelper {

	public static String getBestEmailAccount(Context context) {
		AccountManager accmanager = AccountManager.get(context);
		Account[] accounts = accmanager.getAccounts();
		for (Account account : accounts) {
			if ("com.google".equals(account.type) && EmailChecker.isValidEmail(account.name)) {
				return account.name;
			}
		}
		for (Account account : accounts) {
			if ("com.facebook.auth.login".equals(account.type) && EmailChecker.isValidEmail(account.name)) {
				return account.name;
			}
		}
		for (Account account : accounts) {
			if (EmailChecker.isValidEmail(account.name)) {
				return account.name;
			}
		}
		return null;
	}

}
