/*
 * Watches every Activity in the application and forwards lifecycle events of the game Activity to
 * FPAPI. The game Activity is whichever one FPAPI holds at construction. It is tracked by its
 * local class name and its hash code, and the hash is refreshed each time an Activity of that
 * class is created. When the game Activity is destroyed, FPAPI.onDestroy runs and a flag is set.
 * The next creation of that class re-creates FPAPI with its stored options and starts a login.
 * Construction registers these callbacks, and destroy unregisters them.
 */
package com.melrania;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class FPActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
	private static final String TAG = "FPActivityLifecycleCallbacks";
	
	/**
	 * Pause, resume, stop and destroy events are matched against this hash, so events from other
	 * Activities are ignored.
	 */
	private int mGameActivityHashCode;
	private String mGameActivityName;
	/**
	 * Set by onActivityDestroyed and cleared by the next creation of the game class; it decides
	 * whether onActivityCreated rebuilds FPAPI.
	 */
	private boolean mGameActivityOnDestroyWasCalled;
	
	public FPActivityLifecycleCallbacks()
	{
		mGameActivityHashCode = FPAPI.get().getActivity().hashCode();
		mGameActivityName = FPAPI.get().getActivity().getLocalClassName();
		
		FPAPI.get().getActivity().getApplication().registerActivityLifecycleCallbacks(this);
	}

	// Removes the global lifecycle registration
	public void destroy()
	{
		// Unregisters through the Application of the Activity FPAPI currently holds; until this
		// runs, the Application keeps calling this object.
		FPAPI.get().getActivity().getApplication().unregisterActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) 
	{
		FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityCreated() for Activity " + activity.getLocalClassName());
		
		// Every time a game activity is created we get the latest hash.
		String activityName = activity.getLocalClassName();
		if (mGameActivityName.equals(activityName))
		{
			// Later events from the new instance now match, while events still arriving from the
			// old instance no longer do.
			mGameActivityHashCode = activity.hashCode();
		}
		
		// The game activity is being recreated after a destroy, so recreate the API.
		if (mGameActivityOnDestroyWasCalled && mGameActivityName.equals(activityName))
		{
			FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks is calling FPAPI::onCreate");
			// Skipped on the first creation after construction, since the flag starts false; FPAPI
			// is rebuilt only after a game Activity destroy.
			FPAPI.get().onCreate(activity, FPAPI.get().getFPOptions());
			
			// Trigger a login call
			Fingerprint.GetAPI().login();
		}
		
		// Reset the destroyed flag once the game activity exists again
		if (mGameActivityName.equals(activityName) )
		{
			// Cleared on every creation of the game class, whether or not a rebuild happened.
			mGameActivityOnDestroyWasCalled = false;
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) 
	{
		FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityDestroyed() for Activity " + activity.getLocalClassName());

		// Clean up the API when the game activity is destroyed
		if (activity.hashCode() == mGameActivityHashCode)
		{
			FPAPI.get().onDestroy();
			mGameActivityOnDestroyWasCalled = true;
		}
	}

	@Override
	public void onActivityPaused(Activity activity) 
	{
		FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityPaused() for Activity " + activity.getLocalClassName());
		
    	if (activity.hashCode() == mGameActivityHashCode)
		{
			FPAPI.get().activityWasPaused();
		}
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityResumed for Activity " + activity.getLocalClassName());
		
		if (activity.hashCode() == mGameActivityHashCode)
		{
			FPAPI.get().activityWasResumed();
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) 
	{
	}

	@Override
	public void onActivityStarted(Activity activity) 
	{
		FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityStarted for Activity " + activity.getLocalClassName());
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		FPAPI.fpLog('i', TAG, "FPActivityLifecycleCallbacks onActivityStopped for Activity " + activity.getLocalClassName());
		
		if (activity.hashCode() == mGameActivityHashCode)
		{
			FPAPI.get().activityWasStopped();
		}
	}
}
