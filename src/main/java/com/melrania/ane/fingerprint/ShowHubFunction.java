/*
 * Reads the first ActionScript argument as a boolean and passes it to FingerPrintContext.showHub,
 * returning null.
 */
package com.melrania.ane.fingerprint;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class ShowHubFunction implements FREFunction {
    private String TAG = "FingerprintANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FingerPrintContext cnt = (FingerPrintContext) context;
        try {
            // A non-boolean argument makes getAsBool throw FRETypeMismatchException, so showHub is
            // not called; that and the other three caught exceptions are only logged.
            cnt.showHub(args[0].getAsBool());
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
