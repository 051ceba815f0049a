/*
 * Static entry point that a game sets up once with initSDK and then reaches through getInstance to
 * start the Google login, Facebook login and purchase activities from the stored activity. Account
 * data lives in the "footbalth_account" SharedPreferences file: setUserInfo writes it and
 * getUserInfo reads it back. The static mCallbacks list is shared with GooglePlayLoginActivity,
 * which walks it to report loginFail and loginSuccess. The platform chosen through
 * loginFacebookPlatform or loginGooglePlatform decides whether appEvent logs a purchase.
 */
package com.norvano.uplus.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.norvano.uplus.UPlusActivity;
import com.norvano.uplus.facebook.FacebookActivity;
import com.norvano.uplus.googleplay.activity.GooglePlayLoginActivity;
import com.norvano.uplus.googleplay.bill.GooglePlayBillHelper;
import com.norvano.uplus.sdk.GameBean;
import com.norvano.uplus.sdk.UserInfoBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONObject;

public class GooglePlayAPI {

	private Activity mContext;
	private GameBean mGameBean;
	/**
	 * Counts every construction across the process, so calling initSDK twice leaves it at 2 even
	 * though only the latest instance is reachable.
	 */
	public static int count = 0;

	private static GooglePlayAPI api;

	private boolean _facebookLoginSuccess = false;

	public GooglePlayAPI(String appId, int orientation, String payKey,
			Activity activity) {
		this.mContext = activity;
		this.mGameBean = new GameBean(appId, orientation, payKey);
		count++;
		facebookEvent = AppEventsLogger.newLogger(activity);
		Log.i("GooglePlayAPI", "count: " + count);
	}

	/**
	 * Throws rather than returning null when initSDK has not yet run in this process.
	 */
	public static GooglePlayAPI getInstance() {
		if (api == null) {
			throw new RuntimeException("GooglePlayAPI was already destroyed");
		}
		return api;
	}

	/**
	 * Each call replaces the previous instance; earlier references keep their old activity and
	 * GameBean.
	 */
	public static void initSDK(String appId, int orientation, String payKey,
			Activity activity) {
		api = new GooglePlayAPI(appId, orientation, payKey, activity);
	}

	/**
	 * No "isBind" extra is set, so the login activity reads it as false and runs a plain login.
	 */
	public void showLoginView() {
		Intent intent = new Intent(mContext, GooglePlayLoginActivity.class);
		Log.i("GooglePlayAPI",
				"calling showLoginView: start GooglePlayLoginActivity");
		mContext.startActivity(intent);
	}

	public void bindGoogleAccount() {
		Intent intent = new Intent(mContext, GooglePlayLoginActivity.class);
		try {
			Bundle extras = new Bundle();
			extras.putBoolean("isBind", true);
			intent.putExtras(extras);
		} catch (Exception ex) {
			Log.e("GooglePlayAPI", "create extras error ? ", ex);
		}

		Log.i("GooglePlayAPI",
				"calling bindGoogleAccount: start GooglePlayLoginActivity");
		mContext.startActivity(intent);
	}

	public void facebookLogin(boolean isBinding) {
		Intent intent = new Intent(mContext, FacebookActivity.class);
		try {
			Bundle extras = new Bundle();
			extras.putBoolean("isBind", isBinding);
			intent.putExtras(extras);
		} catch (Exception ex) {
			Log.e("TAG", "create extras error ? ", ex);
		}
		this.mContext.startActivity(intent);
	}

	/**
	 * Missing keys default to "", so a file that was never written, or an empty stored userId,
	 * yields null rather than a bean with blank fields.
	 */
	public UserInfoBean getUserInfo() {
		SharedPreferences sharedPreferences = mContext
				.getSharedPreferences("footbalth_account", Context.MODE_PRIVATE);
		String userId = sharedPreferences.getString("userId", "");
		String userName = sharedPreferences.getString("userName", "");
		String password = sharedPreferences.getString("password", "");
		String accountType = sharedPreferences.getString("accountType", "");
		String token = sharedPreferences.getString("token", "");
		Log.i("GooglePlayApi", " google play api " + userId + userName);
		if (userId.equals("")) {
			return null;
		} else {
			return new UserInfoBean(userId, userName, password, accountType,
					token);
		}

	}

	/**
	 * A missing "id" or "name" makes getString throw; the exception is logged and nothing is
	 * written.
	 */
	public void setUserInfo(JSONObject json, String token) {
		try {
			setUserInfo(json.getString("id"), json.getString("name"),
					token);
		} catch (Exception e) {
			Log.e("GooglePlayAPI", "Exception: ", e);
		}
	}

	/**
	 * Overwrites the whole account record: password becomes the fixed "nodata", and accountType
	 * and androidPayFlag are cleared. commit() writes synchronously, so getUserInfo sees the
	 * values immediately afterwards.
	 */
	public void setUserInfo(String id, String name, String token) {
		try {
			SharedPreferences sharedPreferences = mContext
					.getSharedPreferences("footbalth_account",
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("userId", id);
			editor.putString("userName", name);
			editor.putString("password", "nodata");
			editor.putString("accountType", "");
			editor.putString("androidPayFlag", "");
			editor.putString("token", token);
			editor.commit();

		} catch (Exception e) {
			Log.e("GooglePlayAPI", "Exception: ", e);
		}
	}

	public void setFacebookLoginSuccess(boolean isSuccess) {
		_facebookLoginSuccess = isSuccess;
	}

	private boolean openGoogleLoginActivity;

	public boolean getFackBookLoginSuccess() {
		return _facebookLoginSuccess;
	}

	public static List<UPlusActivity> mCallbacks = new ArrayList<UPlusActivity>();

	/**
	 * contains() uses equals, so registering the same activity twice keeps only one entry and each
	 * callback fires once.
	 */
	public static void addListener(UPlusActivity callback) {
		if (!mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public static void safeAddListener(UPlusActivity callback) {
		addListener(callback);
	}

	public static void removeListener(ChangicCallback listener) {
		mCallbacks.remove(listener);
	}

	/**
	 * The four strings go to GooglePlayBillHelper as intent extras under the same key names; the
	 * purchase itself runs in that activity.
	 */
	public void startBuyPage(String zoneId, String orderId, String exinfo,
			String payCallback) {
		Intent intent = new Intent(mContext, GooglePlayBillHelper.class);
		intent.putExtra("zoneId", zoneId);
		intent.putExtra("orderId", orderId);
		intent.putExtra("exinfo", exinfo);
		intent.putExtra("payCallback", payCallback);

		mContext.startActivity(intent);
	}

	public void setPayCallback(String url) {
		mGameBean.setPayCallbackUrl(url);
	}

	public interface ChangicCallback {

		public void loginSuccess();

		public void bindSuccess();

		public void paySuccess();

		public void loginFail(String msg);

		public void payFail(String msg);
	}

	AppEventsLogger facebookEvent;
	enum LoginPlatform {
		Facebook, Google
	};

	/**
	 * Stays null until one of the two login*Platform methods runs, and while it is null appEvent
	 * logs nothing.
	 */
	private LoginPlatform platform;

	public void loginFacebookPlatform() {
		platform = LoginPlatform.Facebook;
	}

	public void loginGooglePlatform() {
		platform = LoginPlatform.Google;
	}

	/**
	 * Finishes the activity passed to initSDK, not whichever activity is currently in front.
	 */
	public void closeReturnGame() {
		mContext.finish();
	}

	/**
	 * The count parameter hides the static field of the same name. Amounts are always reported in
	 * USD: for example, payAmt 4.99 becomes BigDecimal.valueOf(4.99) = 4.99 in the logged
	 * purchase.
	 */
	public void appEvent(String zoneId, String gameId, int count,
			double payAmt, String uuid) {
		if (platform == LoginPlatform.Facebook) {
			Bundle parameters = new Bundle();
			parameters.putString("fb_currency", "USD");
			parameters.putString("fb_content_type", gameId);
			parameters.putString("fb_content_id", zoneId);
			parameters.putInt("fb_num_items", count);
			parameters.putString("fb_mobile_purchase", uuid);
			facebookEvent.logPurchase(BigDecimal.valueOf(payAmt),
					Currency.getInstance("USD"), parameters);
		}
	}

}
