/*
 * Carries only a message and an Intent; unlike Google Play services' class, it has no connection
 * status code.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/** Stand-in for Google Play services' GooglePlayServicesAvailabilityException. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

	public GooglePlayServicesAvailabilityException(String message, Intent intent) {
		super(message, intent);
	}
}
