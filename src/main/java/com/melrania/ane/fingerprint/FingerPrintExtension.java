/*
 * Entry point of the native extension: each createContext call makes a new FingerPrintContext and
 * keeps it in the public static field, which dispose sets back to null.
 */
package com.melrania.ane.fingerprint;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class FingerPrintExtension implements FREExtension {

	public static FREContext context;
	private static String TAG = FingerPrintExtension.class.getName();
	
	@Override
	public FREContext createContext(String extId) {
		context = new FingerPrintContext();
		return context;
	}

	@Override
	public void dispose() {
		context = null;
	}

	@Override
	public void initialize() {
	
	}

}
