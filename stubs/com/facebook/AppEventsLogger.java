package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/** Stand-in for the Facebook SDK's AppEventsLogger: it writes each event to the log. */
public class AppEventsLogger {

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency,
			Bundle parameters) {
		Log.i("AppEventsLogger", "purchase " + purchaseAmount + " " + currency
				+ " " + parameters);
	}
}
