/*
 * Bridges an ActionScript call to FingerPrintContext.metric: the first argument is read as a
 * string, and the second, an FREArray, is converted by FingerPrintContext.convertFromFREObject
 * before both are passed on together.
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

public class MetricFunction implements FREFunction {
    private String TAG = "FingerprintANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FingerPrintContext cnt = (FingerPrintContext) context;
        // The four caught exceptions are only logged, so a failed argument read or a wrong-thread
        // call still returns null to the ActionScript caller.
        try {
            cnt.metric(args[0].getAsString(), FingerPrintContext.convertFromFREObject((FREArray) args[1]));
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
