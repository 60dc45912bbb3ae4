/*
 * Casts the runtime's context to FingerPrintContext and forwards the call to its login method,
 * handing null back to the caller.
 */
package com.melrania.ane.fingerprint;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class LoginFunction implements FREFunction
{
    private String TAG = "FingerprintANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FingerPrintContext cnt = (FingerPrintContext) context;
        cnt.login();
        return null;
    }
}
