/*
 * Sends a string from ActionScript through FingerPrintContext.upload under the fixed type "txt",
 * and wraps upload's result in a new FREObject that is returned to the caller.
 */
package com.melrania.ane.fingerprint;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class UploadDataFunction implements FREFunction {
    private String TAG = "FingerprintANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FingerPrintContext cnt = (FingerPrintContext) context;
        // Starts as null so that a caught and logged exception leaves the caller with null instead
        // of a result.
        FREObject res = null;
        try {
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            res = FREObject.newObject(cnt.upload("txt", args[0].getAsString().getBytes()));
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage());
        } catch (FRETypeMismatchException e) {
            Log.e(TAG, e.getMessage());
        } catch (FREInvalidObjectException e) {
            Log.e(TAG, e.getMessage());
        } catch (FREWrongThreadException e) {
            Log.e(TAG, e.getMessage());
        }
        return res;
    }
}
