package com.norvano.uplus.googleplay.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.norvano.uplus.googleplay.GooglePlayAPI;
import com.norvano.uplus.googleplay.task.AbstractGetNameTask;
import com.norvano.uplus.googleplay.task.GetNameInForeground;

/**
 * Runs a Google login or bind: pick an account, then fetch a token for SCOPE in a
 * GetNameInForeground task. Every error path through show() closes the activity.
 */
public class GooglePlayLoginActivity extends Activity {

	public static String TYPE_KEY = "type_key";

	private String mEmail; 
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	static final int REQUEST_CODE_PICK_ACCOUNT = 1000;

	static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;

	static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;

	private TextView mOut;

	ProgressDialog progress;

	public static enum Type {
		FOREGROUND, BACKGROUND, BACKGROUND_WITH_SYNC
	}

	private final static String TAG = "GooglePlayLoginActivity";

	private Type requestType;

	private String token;

	public final static String EXTRA_ACCOUNTNAME = "extra_accountname";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = this.getIntent().getExtras();

		try {
			// "isBind" is set by GooglePlayAPI.bindGoogleAccount; without it the flow is a plain
			// login. It must be read before getUsername, because getTask hands isBindFlow to the
			// task.
			isBindFlow = this.getIntent().getBooleanExtra("isBind", false);
		} catch (Exception ex) {
			Log.e(TAG, "get is bind error ", ex);
		}

		if (extras != null && extras.containsKey(EXTRA_ACCOUNTNAME)) {
			mEmail = extras.getString(EXTRA_ACCOUNTNAME);
		}
		Log.i(TAG, " in google play login activity "); 
		// mEmail is always null at this point, so the account picker opens on every start
		// regardless of EXTRA_ACCOUNTNAME.
		mEmail = null;

		getUsername();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, " >>>onActivityResult");
		if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
			Log.i(TAG, " >>>requestCode == REQUEST_CODE_PICK_ACCOUNT");
			if (resultCode == RESULT_OK) {
				Log.i(TAG, " >>>requestCode == RESULT_OK");
				mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

				Log.i(TAG, " >>>mEmail =" + mEmail);
				// mEmail is now set, so getUsername goes straight to the token task instead of the
				// picker.
				getUsername();
			} else if (resultCode == RESULT_CANCELED) {
				// Cancelling ends the login.
				show("You must pick an account");
			}
		} else if (requestCode == REQUEST_CODE_RECOVER_FROM_AUTH_ERROR ||
				requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) {
			// Every result of either recovery request: RESULT_OK retries, others end the login.
			handleAuthorizeResult(resultCode, data);
			return;
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the result of an authorization recovery activity and retries
	 * the token request when it succeeded.
	 */
	private void handleAuthorizeResult(int resultCode, Intent data) {
		Log.i(TAG, " >>>handleAuthorizeResult");
		// This runs before the resultCode check, so a null data ends the login even after a
		// successful recovery.
		if (data == null) {
			show("Unknown error, click the button again");
			return;
		}
		if (resultCode == RESULT_OK) {
			Log.i(TAG, "Retrying");
			// Reuses the account chosen earlier and starts no new progress dialog.
			getTask(this, mEmail, SCOPE).execute();
			return;
		}
		if (resultCode == RESULT_CANCELED) {
			show("User rejected authorization.");
			return;
		}
		show("Unknown error, click the button again");
	}

	/**
	 * Click hook that starts retrieving the username.
	 * 
	 * @param view
	 *            The view that is passed from the layout.
	 */
	public void greetTheUser(View view) {
		getUsername();
	}

	/**
	 * Attempts to retrieve the username. If the account is not yet known,
	 * invoke the picker. Once the account is known, start an instance of the
	 * AsyncTask to get the auth token and do work with it.
	 */
	private void getUsername() {
		Log.i(TAG, " >>>get user name  =" + mEmail);
		if (mEmail == null) {
			pickUserAccount();
		} else {
			if (isDeviceOnline()) {
				// Dismisses any earlier dialog first, so repeated calls do not stack dialogs.
				if (progress != null) {
					progress.dismiss();
				}
				progress = ProgressDialog.show(this, "Loading",
						"Wait while loading...");
				getTask(this, mEmail, SCOPE).execute();
			} else {
				Toast.makeText(this, "No network connection available",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Starts the activity for choosing the Google account to authorize */
	private void pickUserAccount() {
		Log.i(TAG, " pick user account now ");
		try {
			// Offers only Google accounts in the picker.
			String[] accountTypes = new String[] { "com.google" };
			Intent intent = AccountPicker.newChooseAccountIntent(null, null,
					accountTypes, false, null, null, null, null);
			startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
		} catch (Exception ex) {
			Log.i(TAG, " >>> pick error" + ex);
			ex.printStackTrace();
			String message = "The Google Play services APK is old, disabled, or not present. Please install or update.";
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Checks whether the device currently has a network connection
	 * 
	 * @return true if the device has a network connection, false otherwise.
	 */
	private boolean isDeviceOnline() {
		Log.i(TAG, " running in isDeviceOnline");
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/** Shows a message, tells the listeners loginFail and ends the login. */
	public void show(final String message) {
		Log.i(TAG, " >>>show error :" + message);
		this.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(GooglePlayLoginActivity.this, message,
						Toast.LENGTH_SHORT).show();
				for (GooglePlayAPI.ChangicCallback callback : GooglePlayAPI.mCallbacks) {
					callback.loginFail(message);
				}
			}
		});
		finishLogin(false);
	}

	boolean isBindFlow = false;

	/**
	 * Stores a fixed userId with mEmail as the name, then notifies every registered listener. This
	 * method does not finish the activity.
	 */
	public void mockLoginSuccess() {
		Log.i(TAG, " >>> now in mock success");

		SharedPreferences sharedPreferences = getSharedPreferences(
				"footbalth_account", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		editor.putString("userId", "100000000000000000001");
		editor.putString("userName", mEmail);
		editor.putString("password", " 1");
		editor.putString("androidPayFlag", " 1");
		editor.putString("token", token);
		editor.commit();

		if (GooglePlayAPI.mCallbacks != null)
			for (GooglePlayAPI.ChangicCallback callback : GooglePlayAPI.mCallbacks) {
				callback.loginSuccess();
			}
	}

	public void handleException(final Exception e) {
		Log.i(TAG, " >>>handleException error :" + e.getMessage());
		this.runOnUiThread(new Runnable() {
			public void run() {
				// Other exception types are only logged. This branch shows a toast and leaves the
				// activity open.
				if (e instanceof GooglePlayServicesAvailabilityException) {
					// The Google Play services APK is old, disabled, or not
					// present.
					String message = "The Google Play services APK is old, disabled, or not present. Please install or update.";
					Toast.makeText(GooglePlayLoginActivity.this, message,
							Toast.LENGTH_SHORT).show();

				} else if (e instanceof UserRecoverableAuthException) {
					// Unable to authenticate, such as when the user has not
					// yet granted
					// the app access to the account, but the user can fix this.
					// Forward the user to an activity in Google Play services.
					Intent intent = ((UserRecoverableAuthException) e)
							.getIntent();
					// The result returns through onActivityResult with this request code, and on
					// RESULT_OK the token task is retried.
					startActivityForResult(intent,
							REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
				}
			}
		});
	}

	/**
	 * GooglePlayAPI.getInstance throws if initSDK has not run, so initSDK must be called before
	 * this activity starts a task.
	 */
	private AbstractGetNameTask getTask(GooglePlayLoginActivity activity,
			String email, String scope) {
		return new GetNameInForeground(GooglePlayAPI.getInstance(), activity,
				email, scope, isBindFlow);
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void finishLogin(boolean isSuccess) {
		// The dialog is dismissed before finish() so it does not outlive the closed window.
		if (progress != null) {
			progress.dismiss();
		}
		finish();
	}
}
