// Stand-in for the AIR runtime's Java API (com.adobe.fre), which can't be had here; see README.
// The host (AIR, or the example host) gives the context its Activity and receives its status events.
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {
	/** What the runtime does with a status event: hands it to the ActionScript side. */
	public interface Host {
		void onStatusEvent(FREContext context, String code, String level);
	}

	private Activity mActivity;
	private Host mHost;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public Activity getActivity() {
		return mActivity;
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void setHost(Host host) {
		mHost = host;
	}

	/**
	 * This runs the host's handler at once on the calling thread, while AIR queues the event and
	 * delivers it to ActionScript later.
	 */
	public void dispatchStatusEventAsync(String code, String level) {
		if (mHost != null) {
			mHost.onStatusEvent(this, code, level);
		}
	}
}
