/*
 * Returns whether the latest upload reported through onUploadComplete succeeded, as an AIR
 * Boolean. It is false before any report, so false alone does not tell a failure from no upload
 * yet.
 */
package com.melrania.ane.fingerprint;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class GetUploadSuccessFunction implements FREFunction {

	private String TAG = "FingerprintANE";
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FingerPrintContext cnt = (FingerPrintContext) context;
		
		FREObject r = null;
		try {
			r = FREObject.newObject(cnt.getUploadSuccess ());
		} catch (IllegalStateException e) {

			Log.e (TAG, e.getMessage ());
		} catch (FREWrongThreadException e) {

			Log.e (TAG, e.getMessage ());
		}
		return r;
	}

}
