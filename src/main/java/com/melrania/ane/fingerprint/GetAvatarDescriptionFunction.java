/*
 * Returns the API's avatar description converted by FingerPrintContext.convertFromJSONObject. The
 * result is null when the conversion yields null or when an IllegalStateException is logged.
 */
package com.melrania.ane.fingerprint;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetAvatarDescriptionFunction implements FREFunction {

	private String TAG = "FingerprintANE";
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FingerPrintContext cnt = (FingerPrintContext) context;
		
		FREObject r = null;
		try {
			// The description is fetched from the API on every call, not read from a field filled
			// by a callback.
			r = FingerPrintContext.convertFromJSONObject(cnt.avatarDescription());
		} catch (IllegalStateException e) {
			Log.e (TAG, e.getMessage ());
		}
		return r;
	}

}
