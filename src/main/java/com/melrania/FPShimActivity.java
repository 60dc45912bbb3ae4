/*
 * Lets FPAPI use Android activities that return a result. The caller sets REQUEST_TYPE and the
 * matching static intent before starting this activity. The activity launches that intent with
 * REQUEST_TYPE as the request code, forwards whatever comes back to FPAPI, and closes itself.
 */
package com.melrania;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the picker or camera intent set in its statics for a result, hands the result to
 * FPAPI.onActivityResult, and finishes. REQUEST_TYPE 1 picks a contact, 3 captures or picks a video.
 */
public class FPShimActivity extends Activity
{
    private static final String TAG = "FPShimActivity";

    public static Intent pickContactIntent = null;
    public static Intent videoCaptureIntent = null;
    public static int REQUEST_TYPE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only the first creation launches the intent. After a recreation, such as a rotation, the
        // child activity is already running and its result still arrives here.
        if (savedInstanceState == null)
        {
            // Every type other than 1 uses videoCaptureIntent.
            Intent intent = REQUEST_TYPE == 1 ? pickContactIntent : videoCaptureIntent;
            try
            {
                startActivityForResult(intent, REQUEST_TYPE);
            }
            catch (ActivityNotFoundException e)
            {
                // When no app can handle the intent, the shim closes at once without reporting any
                // result to FPAPI.
                FPAPI.fpLog('e', TAG, "No activity for " + intent + ": " + e.getMessage());
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        FPAPI.get().onActivityResult(requestCode, resultCode, data);
        finish();
    }
}
