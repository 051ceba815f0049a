package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Play services' GoogleAuthUtil: the device's Google accounts are Android's
 * AccountManager accounts of type com.google, their tokens its auth tokens.
 */
public final class GoogleAuthUtil {

	public static String getToken(Context context, String accountName,
			String scope) throws GoogleAuthException {
		Account account = find(context, accountName);
		String token = AccountManager.get(context).peekAuthToken(account, scope);
		if (token == null) {
			// Not granted yet: the user has to consent first.
			throw new UserRecoverableAuthException("NeedPermission", new Intent(
					"com.google.android.gms.auth.CONSENT").putExtra(
					AccountManager.KEY_ACCOUNT_NAME, accountName));
		}
		return token;
	}

	public static String getAccountId(Context context, String accountName)
			throws GoogleAuthException {
		return AccountManager.get(context).getUserData(
				find(context, accountName), "accountId");
	}

	private static Account find(Context context, String accountName)
			throws GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType(
				"com.google")) {
			if (account.name.equals(accountName)) {
				return account;
			}
		}
		throw new GoogleAuthException("No Google account " + accountName);
	}
}
