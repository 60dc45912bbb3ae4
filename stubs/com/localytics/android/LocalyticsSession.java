// Stand-in for the analytics client behind LocalyticsWrapper, which can't be had here; see README.
// It sends nothing: it logs each event and screen it gets, and what an upload would send.
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LocalyticsSession {
	private static final String TAG = "LocalyticsSession";

	private final String mAppKey;
	private final List<String> mPending = new ArrayList<String>();
	private boolean mOpen = false;

	public LocalyticsSession(Context context, String appKey) {
		mAppKey = appKey;
	}

	public void open() {
		mOpen = true;
		Log.i(TAG, "session open: " + mAppKey);
	}

	public void close() {
		mOpen = false;
		Log.i(TAG, "session closed: " + mAppKey);
	}

	public void tagEvent(String event, Map<String, String> attributes) {
		record("event " + event + " " + new TreeMap<String, String>(attributes));
	}

	public void tagScreen(String screen) {
		record("screen " + screen);
	}

	private void record(String what) {
		if (!mOpen) {
			Log.w(TAG, "no open session, dropped: " + what);
			return;
		}
		mPending.add(what);
		Log.i(TAG, what);
	}

	public void upload() {
		Log.i(TAG, "upload " + mPending.size() + " items for " + mAppKey);
		mPending.clear();
	}
}
