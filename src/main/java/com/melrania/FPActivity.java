/*
 * A host Activity that reports its lifecycle to the FPAPI singleton. It registers itself on
 * creation. On resume it rebuilds the worker handler and reattaches the web views and
 * SendingScreen, after asking FPAPI to finish it unless FPAPI requested it. On pause it asks FPAPI
 * to finish it unless the LOGIN web view is visible or FPAPI bypasses pause handling. Back presses
 * go to FPAPI.
 */
package com.melrania;

import android.app.Activity;
import android.os.Bundle;

public class FPActivity extends Activity
{
    private static final String TAG = "FPActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        FPAPI.get().setFPActivity(this);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        FPAPI.get().clearOpenHubRequest();
        FPAPI.get().recreateWorkerHandler();
        
        if (!FPAPI.get().isFPActivityRequested())
        {
        	// The rest of onResume still runs after this request, including marking the Activity
        	// as resumed.
        	FPAPI.get().finishFPActivity(false);
        }
        
        FPAPI.get().setFPActivityResumed(true);
        FPAPI.get().reattachWebViews();
        SendingScreen.reattach();

        if (SendingScreen.isHideNativeSplashRequested())
        {
            SendingScreen.hideNativeSplashSeparateActivity();
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        
        FPAPI.get().setFPActivityResumed(false);
        if (!FPAPI.webViewIsVisible(FPAPI.LOGIN) && !FPAPI.get().getBypassPauseResume())
        {
            FPAPI.get().finishFPActivity(false);
        }
    }
    
    @Override
    public void onBackPressed()
    {
        FPAPI.get().onBackPressed();
    }
}
