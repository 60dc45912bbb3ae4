/*
 * Bridges an ActionScript progress report to FingerPrintContext.reportProgress: args[0] is read as
 * a string and args[1], an FREArray, is converted by FingerPrintContext.convertFromFREObject
 * before both are passed on.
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

public class ReportProgressFunction implements FREFunction {
    private String TAG = "FingerprintANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FingerPrintContext cnt = (FingerPrintContext) context;
        // A wrong argument type, a disposed object or a call off the runtime thread is logged
        // under TAG rather than rethrown, so the caller always gets null.
        try {
            cnt.reportProgress(args[0].getAsString(), FingerPrintContext.convertFromFREObject((FREArray) args[1]));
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
