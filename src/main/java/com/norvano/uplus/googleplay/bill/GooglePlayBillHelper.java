/*
 * onCreate reads zoneId, orderId, exinfo and payCallback from the intent and binds the Play Store
 * billing service. onServiceConnected asks for a buy intent (API 3, type "inapp") and launches it.
 * The user's answer returns to onActivityResult, which runs report on an AsyncTask. report POSTs
 * the purchase and consumes it only when the server answers 200. Every path ends in finishPay,
 * which gives each listener paySuccess or payFail and then calls finish. onDestroy unbinds the
 * service only if the bind was accepted.
 */
package com.norvano.uplus.googleplay.bill;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.norvano.uplus.googleplay.GooglePlayAPI;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Buys orderId through the Play Store's billing service, reports the purchase to the game's server
 * at payCallback, and consumes it once the server answers 200. Every end tells the listeners and
 * closes.
 */
public class GooglePlayBillHelper extends Activity implements ServiceConnection {

	private final static String TAG = "GooglePlayBillHelper";

	/**
	 * onActivityResult hands any other request code to super.
	 */
	static final int REQUEST_CODE_BUY = 1001;

	private String zoneId;
	private String orderId;
	private String exinfo;
	private String payCallback;

	private IInAppBillingService mService;

	/**
	 * True only if bindService accepted the bind. onDestroy checks it because unbindService throws
	 * IllegalArgumentException for a connection that was never bound.
	 */
	private boolean mBound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		zoneId = intent.getStringExtra("zoneId");
		orderId = intent.getStringExtra("orderId");
		exinfo = intent.getStringExtra("exinfo");
		payCallback = intent.getStringExtra("payCallback");

		Intent service = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		service.setPackage("com.android.vending");
		mBound = bindService(service, this, Context.BIND_AUTO_CREATE);
		if (!mBound) {
			// finish is called from inside onCreate; onDestroy later skips the unbind because
			// mBound is false.
			finishPay(false, "Billing service unavailable");
		}
	}

	public void onServiceConnected(ComponentName name, IBinder binder) {
		mService = IInAppBillingService.Stub.asInterface(binder);
		if (mService == null) {
			finishPay(false, "Billing service unavailable");
			return;
		}
		try {
			// The order id is the product bought; exinfo goes as the developer payload.
			Bundle buy = mService.getBuyIntent(3, getPackageName(), orderId,
					"inapp", exinfo);
			// Bundle.getInt returns 0 when the key is absent, so a bundle without RESPONSE_CODE
			// counts as success.
			int response = buy.getInt("RESPONSE_CODE");
			if (response != 0) {
				finishPay(false, "Buy response " + response);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// The three zeros are flagsMask, flagsValues and extraFlags; the purchase result comes
			// back to onActivityResult with REQUEST_CODE_BUY.
			startIntentSenderForResult(pendingIntent.getIntentSender(),
					REQUEST_CODE_BUY, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			Log.e(TAG, "buy error ", e);
			finishPay(false, e.toString());
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE_BUY) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// An absent RESPONSE_CODE also reads as 0 here, so only a result other than OK, missing
		// data or an explicit nonzero code fails.
		if (resultCode != RESULT_OK || data == null
				|| data.getIntExtra("RESPONSE_CODE", 0) != 0) {
			finishPay(false, "Purchase cancelled or failed");
			return;
		}
		final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// report does network I/O, so it runs in doInBackground; onPostExecute brings the error
		// back to the main thread before finishPay and finish.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return report(purchaseData, signature);
			}

			@Override
			protected void onPostExecute(String error) {
				finishPay(error == null, error);
			}
		}.execute();
	}

	/** Posts the purchase to payCallback, consumes it on HTTP 200; returns the error or null. */
	private String report(String purchaseData, String signature) {
		try {
			// A Uri.Builder with no scheme or path makes getEncodedQuery return just the
			// percent-encoded body; for example, exinfo "ex 1" becomes exinfo=ex%201.
			String form = new Uri.Builder().appendQueryParameter("zoneId", zoneId)
					.appendQueryParameter("orderId", orderId)
					.appendQueryParameter("exinfo", exinfo)
					.appendQueryParameter("INAPP_PURCHASE_DATA", purchaseData)
					.appendQueryParameter("INAPP_DATA_SIGNATURE", signature)
					.build().getEncodedQuery();
			HttpURLConnection connection = (HttpURLConnection) new URL(
					payCallback).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// Any status other than 200, including other 2xx codes, fails the pay and leaves the
			// purchase unconsumed.
			if (status != HttpURLConnection.HTTP_OK) {
				return "Pay report answered " + status;
			}
			// The purchase is consumed only after the server has accepted the report. The
			// purchaseToken is read from the JSON purchase data, and the int that consumePurchase
			// returns is not read.
			mService.consumePurchase(3, getPackageName(), new JSONObject(
					purchaseData).getString("purchaseToken"));
			return null;
		} catch (Exception e) {
			Log.e(TAG, "pay report error ", e);
			// The exception text becomes the payFail message, for example
			// "java.net.ConnectException: Connection refused".
			return e.toString();
		}
	}

	/**
	 * message reaches listeners only through payFail; it is dropped on success, where it is null.
	 */
	private void finishPay(boolean success, String message) {
		for (GooglePlayAPI.ChangicCallback callback : GooglePlayAPI.mCallbacks) {
			if (success) {
				callback.paySuccess();
			} else {
				callback.payFail(message);
			}
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		if (mBound) {
			unbindService(this);
		}
		super.onDestroy();
	}
}
