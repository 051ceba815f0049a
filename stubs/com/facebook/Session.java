package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the Facebook SDK's Session: the device's Facebook account is Android's AccountManager
 * account of type com.facebook.auth.login, and its auth token is the access token.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	final Context context;
	final Account account;

	private Session(Context context, Account account) {
		this.context = context;
		this.account = account;
	}

	public static Session openActiveSession(Activity activity,
			boolean allowLoginUI, StatusCallback callback) {
		Account[] accounts = AccountManager.get(activity).getAccountsByType(
				"com.facebook.auth.login");
		Session session = new Session(activity, accounts.length > 0 ? accounts[0]
				: null);
		if (session.isOpened()) {
			callback.call(session, SessionState.OPENED, null);
		} else {
			callback.call(session, SessionState.CLOSED_LOGIN_FAILED,
					new Exception("No Facebook account on this device"));
		}
		return session;
	}

	public boolean isOpened() {
		return account != null;
	}

	public String getAccessToken() {
		return AccountManager.get(context).peekAuthToken(account, "access_token");
	}
}
