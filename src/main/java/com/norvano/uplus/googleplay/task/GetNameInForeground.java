package com.norvano.uplus.googleplay.task;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.norvano.uplus.googleplay.GooglePlayAPI;
import com.norvano.uplus.googleplay.activity.GooglePlayLoginActivity;

import java.io.IOException;

/**
 * Fetches the token while the login activity is in front, so a consent screen can be shown.
 */
public class GetNameInForeground extends AbstractGetNameTask {

	public GetNameInForeground(GooglePlayAPI api,
			GooglePlayLoginActivity activity, String email, String scope,
			boolean isBindFlow) {
		super(api, activity, email, scope, isBindFlow);
	}

	@Override
	protected String fetchToken() throws IOException, GoogleAuthException {
		return GoogleAuthUtil.getToken(mActivity, mEmail, mScope);
	}
}
