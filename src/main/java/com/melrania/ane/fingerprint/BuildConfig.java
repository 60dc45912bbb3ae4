package com.melrania.ane.fingerprint;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
