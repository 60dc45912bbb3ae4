// Stand-in for the AIR runtime's Java API (com.adobe.fre), which can't be had here; see README.
package com.adobe.fre;

public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
