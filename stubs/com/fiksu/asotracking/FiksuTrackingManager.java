// Stand-in for the install-tracking library (com.fiksu.asotracking), which can't be had here; see README.
// It checks the app's integration as the library does and logs what it is given; it sends nothing.
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FiksuTrackingManager {
	private static final String TAG = "FiksuTrackingManager";
	static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

	/** Throws FiksuIntegrationError when the app declares no receiver for INSTALL_REFERRER. */
	public static void initialize(Application application) {
		Intent intent = new Intent(INSTALL_REFERRER).setPackage(application.getPackageName());
		if (application.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
			throw new FiksuIntegrationError("No receiver for " + INSTALL_REFERRER + " in the manifest");
		}
		Log.i(TAG, "initialize: " + application.getPackageName());
	}

	public static void uploadRegistrationEvent(Context context, String username) {
		Log.i(TAG, "uploadRegistrationEvent: " + context.getPackageName() + " \"" + username + "\"");
	}
}
