// Stand-in for the AIR runtime's Java API (com.adobe.fre), which can't be had here; see README.
package com.adobe.fre;

import java.util.ArrayList;
import java.util.List;

/**
 * No method of this stub checks the calling thread, unlike the AIR runtime, which throws
 * FREWrongThreadException when called off its ActionScript thread.
 */
public class FREArray extends FREObject {
	private final List<FREObject> mElements = new ArrayList<FREObject>();

	private FREArray() {
		super((Object) null);
	}

	public static FREArray newArray(int numElements) throws FREASErrorException, FREWrongThreadException,
			IllegalStateException {
		FREArray array = new FREArray();
		for (int i = 0; i < numElements; i++) {
			array.mElements.add(null);
		}
		return array;
	}

	public long getLength() throws FREInvalidObjectException, FREWrongThreadException {
		return mElements.size();
	}

	public FREObject getObjectAt(long index) throws FREInvalidObjectException, IllegalArgumentException,
			FREWrongThreadException {
		if (index < 0 || index >= mElements.size()) {
			throw new IllegalArgumentException("Index out of range: " + index);
		}
		return mElements.get((int) index);
	}

	public void setObjectAt(long index, FREObject value) throws FRETypeMismatchException,
			FREInvalidObjectException, FREWrongThreadException {
		while (mElements.size() <= index) {
			mElements.add(null);
		}
		mElements.set((int) index, value);
	}

	@Override
	public String toString() {
		return mElements.toString();
	}
}
