// Stand-in for the AIR runtime's Java API (com.adobe.fre), which can't be had here; see README.
// An FREObject holds a String, int, double or boolean, or an Object's named properties; reading it
// as another type throws FRETypeMismatchException.
package com.adobe.fre;

import java.util.LinkedHashMap;
import java.util.Map;

public class FREObject {
	private final Object mValue;
	private final Map<String, FREObject> mProperties;

	FREObject(Object value) {
		mValue = value;
		mProperties = null;
	}

	/** Makes an ActionScript object of the given class; only plain "Object" is known here. */
	public FREObject(String className, FREObject[] constructorArgs) throws FRETypeMismatchException,
			FREInvalidObjectException, FREASErrorException, FRENoSuchNameException, FREWrongThreadException {
		// AIR can construct any ActionScript class by name with these arguments, but this stub
		// builds only a plain Object and throws FRENoSuchNameException for every other name.
		if (!"Object".equals(className)) {
			throw new FRENoSuchNameException("Unknown class: " + className);
		}
		mValue = null;
		mProperties = new LinkedHashMap<String, FREObject>();
	}

	/**
	 * AIR throws FREWrongThreadException when these calls come from a thread other than the one
	 * that called the extension, but this stub never checks the thread.
	 */
	public static FREObject newObject(String value) throws FREWrongThreadException {
		return new FREObject((Object) value);
	}

	public static FREObject newObject(int value) throws FREWrongThreadException {
		return new FREObject((Object) value);
	}

	public static FREObject newObject(double value) throws FREWrongThreadException {
		return new FREObject((Object) value);
	}

	public static FREObject newObject(boolean value) throws FREWrongThreadException {
		return new FREObject((Object) value);
	}

	private <T> T getAs(Class<T> type) throws FRETypeMismatchException {
		if (!type.isInstance(mValue)) {
			throw new FRETypeMismatchException("Not a " + type.getSimpleName() + ": " + this);
		}
		return type.cast(mValue);
	}

	public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		return getAs(String.class);
	}

	public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		return getAs(Integer.class);
	}

	public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
		return getAs(Boolean.class);
	}

	public FREObject getProperty(String name) throws FRETypeMismatchException, FREInvalidObjectException,
			FREASErrorException, FRENoSuchNameException, FREWrongThreadException {
		if (mProperties == null || !mProperties.containsKey(name)) {
			throw new FRENoSuchNameException("No property: " + name);
		}
		return mProperties.get(name);
	}

	public void setProperty(String name, FREObject value) throws FRETypeMismatchException,
			FREInvalidObjectException, FREASErrorException, FRENoSuchNameException, FREReadOnlyException,
			FREWrongThreadException {
		if (mProperties == null) {
			throw new FRETypeMismatchException("Not an Object: " + this);
		}
		mProperties.put(name, value);
	}

	/** Null for a primitive; the property names, in order, for an Object. */
	public Iterable<String> getPropertyNames() {
		return mProperties == null ? null : mProperties.keySet();
	}

	@Override
	public String toString() {
		if (mProperties != null) {
			return mProperties.toString();
		}
		return String.valueOf(mValue);
	}
}
