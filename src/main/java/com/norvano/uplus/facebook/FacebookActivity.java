/*
 * Opening the session calls its callback: an open session leads to requestUser, and a session that
 * fails with an exception leads to loginFail. requestUser asks for the "me" user without blocking,
 * and its answer arrives in onCompleted. A user is stored in the GooglePlayAPI singleton, marked
 * as a Facebook success, and loginFacebookPlatform is called. Then each callback in
 * GooglePlayAPI.mCallbacks gets bindSuccess or loginSuccess, chosen by isBind. Both ends call
 * finish. Failures always report loginFail, even during a bind.
 */
package com.norvano.uplus.facebook;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.norvano.uplus.googleplay.GooglePlayAPI;

/**
 * Runs a Facebook login or bind: opens a session, asks for the user ("me"), stores it and tells
 * every listener, then closes.
 */
public class FacebookActivity extends Activity {

	/**
	 * Read once in onCreate and used only to choose which success callback to fire.
	 */
	private boolean isBind;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// "isBind" is set by GooglePlayAPI.facebookLogin.
		isBind = getIntent().getBooleanExtra("isBind", false);
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			public void call(Session session, SessionState state,
					Exception exception) {
				if (session.isOpened()) {
					requestUser(session);
				} else if (exception != null) {
					loginFail(exception.getMessage());
				}
			}
		});
	}

	private void requestUser(final Session session) {
		Request.newMeRequest(session, new Request.GraphUserCallback() {
			public void onCompleted(GraphUser user) {
				if (user == null) {
					loginFail("No Facebook user");
					return;
				}
				GooglePlayAPI api = GooglePlayAPI.getInstance();
				api.setUserInfo(user.getInnerJSONObject(),
						session.getAccessToken());
				api.setFacebookLoginSuccess(true);
				api.loginFacebookPlatform();
				for (GooglePlayAPI.ChangicCallback callback : GooglePlayAPI.mCallbacks) {
					if (isBind) {
						callback.bindSuccess();
					} else {
						callback.loginSuccess();
					}
				}
				finish();
			}
		}).executeAsync();
	}

	private void loginFail(String message) {
		// Cleared on any failure, so getFackBookLoginSuccess reads false even if an earlier login
		// had set it true.
		GooglePlayAPI.getInstance().setFacebookLoginSuccess(false);
		for (GooglePlayAPI.ChangicCallback callback : GooglePlayAPI.mCallbacks) {
			callback.loginFail(message);
		}
		finish();
	}
}
