/*
 * These Robolectric tests drive the SDK through GooglePlayAPI, as a game would. setUp starts a
 * UPlusActivity and initialises the SDK with it. Each test makes an API call and then builds the
 * launched activity with started. Device accounts come from account, and pick answers the account
 * chooser. told reads back the callbacks the game received, using UPlusActivity's log lines
 * because its callbacks only log. GameServer collects pay reports on a loopback port.
 */
package com.norvano.uplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.norvano.uplus.facebook.FacebookActivity;
import com.norvano.uplus.googleplay.GooglePlayAPI;
import com.norvano.uplus.googleplay.activity.GooglePlayLoginActivity;
import com.norvano.uplus.googleplay.bill.GooglePlayBillHelper;
import com.norvano.uplus.sdk.UserInfoBean;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UPlusTest {

	/**
	 * account stores the Google token under this type, so the login flow must request this scope
	 * for googleLogin to find the token without asking for consent.
	 */
	static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	UPlusActivity game;
	GooglePlayAPI api;
	AccountManager accounts;

	@Before
	public void setUp() {
		// doInBackground runs inline on the calling thread, but onPostExecute is still posted to
		// the main looper, which told idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// mCallbacks is static and outlives each test, so without this the activities of earlier
		// tests would keep receiving callbacks.
		GooglePlayAPI.mCallbacks.clear();
		game = Robolectric.setupActivity(UPlusActivity.class);
		GooglePlayAPI.initSDK("app", 1, "key", game);
		api = GooglePlayAPI.getInstance();
		accounts = AccountManager.get(game);
	}

	/** Starts the activity that the game's last call asked for. */
	<T extends Activity> T started(Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each call sees the next launch.
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** What the game's UPlusActivity was told, once the main thread is idle. */
	String told() {
		// Idling runs posted work, such as onPostExecute and the Facebook "me" answer, before the
		// log is read. The log accumulates over a test, so purchaseFailures checks only its end.
		shadowOf(Looper.getMainLooper()).idle();
		String told = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UPlusActivity")) {
			told += item.msg + ";";
		}
		return told;
	}

	/**
	 * idKey is "accountId" for Google accounts and "id" for Facebook ones, the keys that the auth
	 * and request code read; a null token leaves no token to peek.
	 */
	Account account(String name, String type, String tokenType, String token, String idKey) {
		Account account = new Account(name, type);
		shadowOf(accounts).addAccount(account);
		accounts.setAuthToken(account, tokenType, token);
		accounts.setUserData(account, idKey, "42");
		return account;
	}

	/** The login activity's account pick, answered with this email. */
	GooglePlayLoginActivity pick(String email) {
		GooglePlayLoginActivity login = started(GooglePlayLoginActivity.class);
		// The login activity must already have started the chooser for a result; RESULT_OK with
		// KEY_ACCOUNT_NAME acts as the user choosing that email.
		Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
		shadowOf(login).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
		return login;
	}

	void assertUser(String name, String token) {
		UserInfoBean user = api.getUserInfo();
		assertEquals("42", user.getUserId());
		assertEquals(name, user.getUserName());
		assertEquals(token, user.getToken());
	}

	@Test
	public void googleLogin() {
		account("ann@x.org", "com.google", SCOPE, "tok", "accountId");
		api.showLoginView();
		GooglePlayLoginActivity login = pick("ann@x.org");
		assertEquals("loginSuccess;", told());
		assertUser("ann@x.org", "tok");
		assertTrue(login.isFinishing());
	}

	@Test
	public void googleBind() {
		account("ann@x.org", "com.google", SCOPE, "tok", "accountId");
		api.bindGoogleAccount();
		GooglePlayLoginActivity login = pick("ann@x.org");
		assertEquals("bindSuccess;", told());
		assertTrue(login.isFinishing());
	}

	@Test
	public void googleConsentThenRetry() {
		// With no token stored, getToken throws UserRecoverableAuthException, so no callback fires
		// until consent is given.
		Account account = account("ann@x.org", "com.google", SCOPE, null, "accountId");
		api.showLoginView();
		GooglePlayLoginActivity login = pick("ann@x.org");
		assertEquals("", told());
		Intent consent = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.auth.CONSENT", consent.getAction());

		// Granting the token before consent returns lets the retried fetch succeed with "granted".
		accounts.setAuthToken(account, SCOPE, "granted");
		shadowOf(login).receiveResult(consent, Activity.RESULT_OK, new Intent());
		assertEquals("loginSuccess;", told());
		assertUser("ann@x.org", "granted");
	}

	@Test
	public void googleLoginFailures() {
		api.showLoginView();
		GooglePlayLoginActivity login = started(GooglePlayLoginActivity.class);
		Intent pick = shadowOf(login).getNextStartedActivityForResult().intent;
		shadowOf(login).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals("You must pick an account", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());

		// No such account on the device: the login ends.
		api.showLoginView();
		assertTrue(pick("bob@x.org").isFinishing());

		account("ann@x.org", "com.google", SCOPE, null, "accountId");
		api.showLoginView();
		login = pick("ann@x.org");
		Intent consent = shadowOf(login).getNextStartedActivityForResult().intent;
		shadowOf(login).receiveResult(consent, Activity.RESULT_CANCELED, null);
		assertTrue(login.isFinishing());
		// One loginFail per attempt, in order: the cancelled chooser, the unknown account bob,
		// then the refused consent.
		assertEquals("loginFail: You must pick an account;loginFail: No Google account bob@x.org;"
				+ "loginFail: Unknown error, click the button again;", told());

		shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		api.showLoginView();
		pick("ann@x.org");
		assertEquals("No network connection available", ShadowToast.getTextOfLatestToast());
		assertNull(api.getUserInfo());
	}

	@Test
	public void facebookLoginAndPurchaseEvent() {
		account("Bob", "com.facebook.auth.login", "access_token", "fbtok", "id");
		api.appEvent("z1", "g1", 12, 0.99, "u1");
		assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").isEmpty());

		api.facebookLogin(false);
		FacebookActivity facebook = started(FacebookActivity.class);
		assertEquals("loginSuccess;", told());
		assertUser("Bob", "fbtok");
		assertTrue(api.getFackBookLoginSuccess());
		assertTrue(facebook.isFinishing());

		api.appEvent("z1", "g1", 12, 0.99, "u1");
		assertEquals(1, ShadowLog.getLogsForTag("AppEventsLogger").size());
		String event = ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg;
		assertTrue(event, event.startsWith("purchase 0.99 USD") && event.contains("fb_num_items=12"));
	}

	@Test
	public void facebookBind() {
		account("Bob", "com.facebook.auth.login", "access_token", "fbtok", "id");
		api.facebookLogin(true);
		assertTrue(started(FacebookActivity.class).isFinishing());
		assertEquals("bindSuccess;", told());
	}

	@Test
	public void facebookLoginFailures() throws Exception {
		api.setFacebookLoginSuccess(true);
		api.facebookLogin(false);
		assertTrue(started(FacebookActivity.class).isFinishing());
		assertEquals("loginFail: No Facebook account on this device;", told());
		assertFalse(api.getFackBookLoginSuccess());

		// A user with a name but no "id" stores nothing.
		api.setUserInfo(new JSONObject().put("name", "Bob"), "fbtok");
		assertNull(api.getUserInfo());
	}

	/** A Play Store that sells anything; only tests bind it. */
	static class Store extends IInAppBillingService.Stub {
		String bought;
		String consumed;

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
				String developerPayload) {
			bought = packageName + " " + sku + " " + type + " " + developerPayload;
			Bundle buy = new Bundle();
			// The buy screen is never shown; buy feeds the result straight into onActivityResult.
			buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(
					org.robolectric.RuntimeEnvironment.getApplication(), 0, new Intent(),
					PendingIntent.FLAG_IMMUTABLE));
			return buy;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			consumed = purchaseToken;
			return 0;
		}
	}

	/** Buys "gold", to be reported to payCallback; a store hands back this result. */
	GooglePlayBillHelper buy(Store store, String payCallback, int result) {
		// Without a store the billing intent resolves to nothing, so bindService fails and the pay
		// ends in onCreate.
		if (store != null) {
			shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.android.vending.billing.InAppBillingService.BIND")
							.setPackage("com.android.vending"),
					new ComponentName("com.android.vending", "Billing"), store);
		}
		api.startBuyPage("z1", "gold", "ex 1", payCallback);
		GooglePlayBillHelper helper = started(GooglePlayBillHelper.class);
		// Delivers onServiceConnected, which starts the buy intent sender.
		shadowOf(Looper.getMainLooper()).idle();
		if (store != null) {
			// The test replies with the request code the helper actually sent, 1001, and a
			// purchase whose token is "pt".
			shadowOf(helper).callOnActivityResult(
					shadowOf(helper).getLastIntentSenderRequest().requestCode, result,
					new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"purchaseToken\":\"pt\"}")
							.putExtra("INAPP_DATA_SIGNATURE", "sig"));
		}
		// Drains the looper so finishPay has run before the caller checks isFinishing.
		told();
		return helper;
	}

	@Test
	public void purchaseReportedAndConsumed() throws Exception {
		GameServer server = new GameServer();
		Store store = new Store();
		GooglePlayBillHelper helper = buy(store, server.url(), Activity.RESULT_OK);
		// The server can be stopped here because the report was posted inline inside buy.
		server.stop();
		assertEquals(helper.getPackageName() + " gold inapp ex 1", store.bought);
		assertEquals("paySuccess;", told());
		// Percent encoding turns the space in "ex 1" into %20, and the JSON's braces, quotes and
		// colon into %7B, %22 and %3A.
		assertEquals("[zoneId=z1&orderId=gold&exinfo=ex%201&INAPP_PURCHASE_DATA="
				+ "%7B%22purchaseToken%22%3A%22pt%22%7D&INAPP_DATA_SIGNATURE=sig]",
				server.reports.toString());
		assertEquals("pt", store.consumed);
		assertTrue(helper.isFinishing());
	}

	@Test
	public void purchaseFailures() throws Exception {
		GameServer server = new GameServer();
		assertTrue(buy(null, server.url(), Activity.RESULT_OK).isFinishing());
		assertEquals("payFail: Billing service unavailable;", told());

		Store store = new Store();
		assertTrue(buy(store, server.url(), Activity.RESULT_CANCELED).isFinishing());
		// Once the server is stopped, the next POST is refused, which gives the ConnectException
		// message.
		server.stop();
		assertTrue(buy(store, server.url(), Activity.RESULT_OK).isFinishing());
		assertTrue(told(), told().endsWith(
				";payFail: Purchase cancelled or failed;payFail: java.net.ConnectException: Connection refused;"));
		// Nothing was recorded, because the cancelled buy never posts and the refused POST never
		// arrives.
		assertTrue(server.reports.isEmpty());
		assertNull(store.consumed);
	}
}
