/*
 * Returns FingerPrintContext.isSupported as an AIR Boolean. That method returns true, so the
 * result is true unless creating the FRE value fails on the wrong thread, in which case null is
 * returned.
 */
package com.melrania.ane.fingerprint;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class IsSupportedFunction implements FREFunction {

	private String TAG = "FingerprintANE";
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		FingerPrintContext cnt = (FingerPrintContext) context;
		boolean r = cnt.isSupported ();
		
		FREObject result = null;
        try {
            result=FREObject.newObject(r);
        } catch (FREWrongThreadException e) {
            Log.e(TAG, e.toString());
        }
        
        return result;
	}

}
