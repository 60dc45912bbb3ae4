/*
 * Wraps the flag stored by the delegate's onParentGate in an AIR Boolean, which reads false until
 * that callback has run. On an FRE or state error the message is logged and null is returned.
 */
package com.melrania.ane.fingerprint;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class GetIsParentFunction implements FREFunction {

	private String TAG = "FingerprintANE";
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FingerPrintContext cnt = (FingerPrintContext) context;
		
		FREObject r = null;
		try {
			r = FREObject.newObject(cnt.getIsParent ());
		} catch (IllegalStateException e) {

			Log.e (TAG, e.getMessage ());
		} catch (FREWrongThreadException e) {

			Log.e (TAG, e.getMessage ());
		}
		return r;
	}

}
