/*
 * Returns the game configuration stored by the delegate's onGameUpdate, converted to an AIR
 * object. Before any update the field is null, and the conversion then yields null.
 */
package com.melrania.ane.fingerprint;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetGameConfigFunction implements FREFunction {

	private String TAG = "FingerprintANE";
	
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FingerPrintContext cnt = (FingerPrintContext) context;
		
		return FingerPrintContext.convertFromJSONObject (cnt.getGameConfig ());
	}
	
}
