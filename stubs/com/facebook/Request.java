package com.facebook;

import android.accounts.AccountManager;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Request, "me" only: the session's account answers, with its user
 * data under "id" and its name. No id: no user.
 */
public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/** Answers on the main thread, after the caller has returned. */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(me());
			}
		});
	}

	private GraphUser me() {
		String id = AccountManager.get(session.context).getUserData(
				session.account, "id");
		if (id == null) {
			return null;
		}
		try {
			final JSONObject json = new JSONObject().put("id", id).put("name",
					session.account.name);
			return new GraphUser() {
				public JSONObject getInnerJSONObject() {
					return json;
				}
			};
		} catch (JSONException e) {
			return null;
		}
	}
}
