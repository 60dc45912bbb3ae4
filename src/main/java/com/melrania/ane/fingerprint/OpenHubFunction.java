/*
 * Passes a string and an array from ActionScript to FingerPrintContext.openHub, converting the
 * array with FingerPrintContext.convertFromFREObject first.
 */
package com.melrania.ane.fingerprint;

import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class OpenHubFunction implements FREFunction {
    private String TAG = "FingerprintANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        // The runtime must hand in a FingerPrintContext, since the context is cast before any
        // argument is read.
        FingerPrintContext cnt = (FingerPrintContext) context;
        try {
            // args[1] is cast to FREArray before conversion; only the four exception types below
            // are caught and logged, and any other one leaves call.
            cnt.openHub(args[0].getAsString(), FingerPrintContext.convertFromFREObject((FREArray)args[1]));
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage());
        } catch (FRETypeMismatchException e) {
            Log.e(TAG, e.getMessage());
        } catch (FREInvalidObjectException e) {
            Log.e(TAG, e.getMessage());
        } catch (FREWrongThreadException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }
}
