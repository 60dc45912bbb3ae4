/*
 * Forwards three ActionScript arguments to FingerPrintContext.sendMessage: a string, an FREArray
 * converted by FingerPrintContext.convertFromFREObject, and a boolean.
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

public class SendMessageFunction implements FREFunction {
    private String TAG = "FingerprintANE";

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        FingerPrintContext cnt = (FingerPrintContext) context;

        // The string is read first, then the array is converted, then the boolean is read; the
        // first of these to throw a caught exception skips sendMessage, and the exception is
        // logged with null returned.
        try {
            cnt.sendMessage(args[0].getAsString(), FingerPrintContext.convertFromFREObject((FREArray) args[1]), args[2].getAsBool());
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
