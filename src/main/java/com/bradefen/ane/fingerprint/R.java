package com.bradefen.ane.fingerprint;

public final class R {
	public static final class attr {
	}
	public static final class drawable {
		public static final int close=0x7f020000;
		public static final int spash_astro=0x7f020001;
	}
}
