/*
 * Native function behind "init": it casts the first argument to an FREArray of option pairs and
 * passes it to FingerPrintContext.init, returning no value.
 */
package com.melrania.ane.fingerprint;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class InitFunction implements FREFunction {
	
	private String TAG = "FingerprintANE";
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		
		FingerPrintContext cnt = (FingerPrintContext) context;
		cnt.init ((FREArray) args[0]);
        return null;
	}

}
