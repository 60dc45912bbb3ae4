/*
 * Converts the single array argument with FingerPrintContext.convertFromFREObject and forwards the
 * result to FingerPrintContext.sendMove, returning null.
 */
package com.melrania.ane.fingerprint;

import android.util.Log;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class SendMoveFunction implements FREFunction {
    private String TAG = "FingerprintANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FingerPrintContext cnt = (FingerPrintContext) context;
        try {
            // Only IllegalStateException is caught; it is logged under TAG and null is still
            // returned.
            cnt.sendMove(FingerPrintContext.convertFromFREObject((FREArray) args[0]));
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }
}
