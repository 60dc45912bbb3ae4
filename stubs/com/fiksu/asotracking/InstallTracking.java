// Stand-in for the install-tracking library (com.fiksu.asotracking), which can't be had here; see README.
// The receiver the manifest declares for INSTALL_REFERRER; it logs the referrer it gets.
package com.fiksu.asotracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallTracking extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("InstallTracking", "referrer: " + intent.getStringExtra("referrer"));
	}
}
