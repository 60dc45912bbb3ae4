/*
 * Native function behind the name "awardFingerprintPoints". It reads the first argument as an int
 * and passes it to FingerPrintContext.awardFingerprintPoints, logging any FRE or state error
 * instead of rethrowing it.
 */
package com.melrania.ane.fingerprint;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;

public class AwardWithPointsFunction implements FREFunction {

	private String TAG = "FingerprintANE";
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FingerPrintContext cnt = (FingerPrintContext) context;
		try {
			cnt.awardFingerprintPoints (args[0].getAsInt ());
		} catch (IllegalStateException e) {
			Log.e (TAG, e.getMessage ());
		} catch (FRETypeMismatchException e) {
			Log.e (TAG, e.getMessage ());
		} catch (FREInvalidObjectException e) {
			Log.e (TAG, e.getMessage ());
		} catch (FREWrongThreadException e) {
			Log.e (TAG, e.getMessage ());
		}
        // Null is returned both after a successful award and after a logged error, so the caller
        // cannot tell the two apart.
        return null;
	}

}
