package com.norvano.uplus;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.norvano.uplus.googleplay.GooglePlayAPI;

/**
 * The base of the game's activity: it listens to the SDK's results while it exists. Each callback
 * only logs; the game overrides the ones it needs.
 */
public class UPlusActivity extends Activity implements GooglePlayAPI.ChangicCallback {

	private final static String TAG = "UPlusActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GooglePlayAPI.addListener(this);
	}

	@Override
	protected void onDestroy() {
		GooglePlayAPI.removeListener(this);
		super.onDestroy();
	}

	public void loginSuccess() {
		Log.i(TAG, "loginSuccess");
	}

	public void bindSuccess() {
		Log.i(TAG, "bindSuccess");
	}

	public void paySuccess() {
		Log.i(TAG, "paySuccess");
	}

	public void loginFail(String msg) {
		Log.i(TAG, "loginFail: " + msg);
	}

	public void payFail(String msg) {
		Log.i(TAG, "payFail: " + msg);
	}
}
