/*
 * Returns, as an AIR string, the mode most recently passed to the delegate's onUIComplete. Any
 * IllegalStateException or wrong-thread error is logged, and null is returned in that case.
 */
package com.melrania.ane.fingerprint;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class GetUICompleteModeFunction implements FREFunction {

	private String TAG = "FingerprintANE";
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FingerPrintContext cnt = (FingerPrintContext) context;
		
		FREObject r = null;
		try {
			r = FREObject.newObject(cnt.getUICompleteMode ());
		} catch (IllegalStateException e) {

			Log.e (TAG, e.getMessage ());
		} catch (FREWrongThreadException e) {

			Log.e (TAG, e.getMessage ());
		}
		return r;
	}

}
