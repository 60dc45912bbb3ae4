/*
 * Converts the details stored by the delegate's onParentGate into an AIR object. The result is
 * null until that callback has delivered details, or when an IllegalStateException is logged.
 */
package com.melrania.ane.fingerprint;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetParentDetailsFunction implements FREFunction {

	private String TAG = "FingerprintANE";
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FingerPrintContext cnt = (FingerPrintContext) context;
		
		FREObject r = null;
		try {
			r = FingerPrintContext.convertFromJSONObject(cnt.getParentDetails ());
		} catch (IllegalStateException e) {
			Log.e (TAG, e.getMessage ());
		}
		return r;
	}

}
