package com.bradefen.ane.fingerprint;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
