/*
 * doInBackground gets the token from the subclass's fetchToken and then the account id, off the
 * main thread. On success, onPostExecute stores the token in the login activity and the account in
 * GooglePlayAPI, calls loginGooglePlatform, and tells each listener bindSuccess or loginSuccess
 * according to mIsBindFlow. Finally it calls finishLogin(true). Auth errors are handed to the
 * activity from the background thread, and no listener is told at that point.
 */
package com.norvano.uplus.googleplay.task;

import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.norvano.uplus.googleplay.GooglePlayAPI;
import com.norvano.uplus.googleplay.activity.GooglePlayLoginActivity;

import java.io.IOException;

/**
 * Fetches the token and account id off the main thread, then stores the account and tells the
 * listeners. Recoverable errors go to handleException, others to show.
 */
public abstract class AbstractGetNameTask extends AsyncTask<Void, Void, Boolean> {

	protected GooglePlayAPI mApi;
	protected GooglePlayLoginActivity mActivity;
	protected String mEmail;
	protected String mScope;
	protected boolean mIsBindFlow;

	/**
	 * Set in doInBackground and read in onPostExecute; AsyncTask makes the background writes
	 * visible there.
	 */
	private String mToken;
	private String mId;

	public AbstractGetNameTask(GooglePlayAPI api,
			GooglePlayLoginActivity activity, String email, String scope,
			boolean isBindFlow) {
		this.mApi = api;
		this.mActivity = activity;
		this.mEmail = email;
		this.mScope = scope;
		this.mIsBindFlow = isBindFlow;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			mToken = fetchToken();
			mId = GoogleAuthUtil.getAccountId(mActivity, mEmail);
			return true;
		} catch (UserRecoverableAuthException e) {
			mActivity.handleException(e);
		} catch (GoogleAuthException | IOException e) {
			mActivity.show(e.getMessage());
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// On failure, the activity handlers called in doInBackground have already taken over, so
		// nothing more happens here.
		if (!success) {
			return;
		}
		mActivity.setToken(mToken);
		mApi.setUserInfo(mId, mEmail, mToken);
		mApi.loginGooglePlatform();
		for (GooglePlayAPI.ChangicCallback callback : GooglePlayAPI.mCallbacks) {
			if (mIsBindFlow) {
				callback.bindSuccess();
			} else {
				callback.loginSuccess();
			}
		}
		mActivity.finishLogin(true);
	}

	/**
	 * Returns the auth token for mEmail and mScope.
	 */
	protected abstract String fetchToken() throws IOException,
			GoogleAuthException;
}
