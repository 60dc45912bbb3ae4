/*
 * Relays an exit notice from ActionScript to FingerPrintContext.onExiting; no arguments are read
 * and null is returned.
 */
package com.melrania.ane.fingerprint;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class OnExitingFunction implements FREFunction {
    private String TAG = "FingerprintANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FingerPrintContext cnt = (FingerPrintContext) context;
        cnt.onExiting();
        return null;
    }
}
