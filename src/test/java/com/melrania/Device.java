/*
 * Test helpers that simulate one device: a single temp folder per process that every test reuses,
 * a reset that makes the SDK behave as after a process restart, and a launch script. Tests use
 * them to drive the example host and read back what a page was sent or what the log shows.
 */
package com.melrania;

import static org.robolectric.Shadows.shadowOf;

import host.ExampleHost;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowLog;

/**
 * Test helper: one device folder per test process, and the app started on it through the example
 * host.
 */
public class Device {
	/**
	 * Kept for the whole process, so storage written by one test is still there for the next.
	 */
	private static File gFolder;

	public static synchronized File folder() throws Exception {
		if (gFolder == null) {
			gFolder = Files.createTempDirectory("device").toFile();
		}
		return gFolder;
	}

	/** A new run of the app on the same device: the SDK's object is made anew, as in a new process. */
	public static ExampleHost started() throws Exception {
		// Clearing the private static singleton by reflection makes the next FPAPI access build a
		// fresh instance.
		java.lang.reflect.Field instance = FPAPI.class.getDeclaredField("gInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Also cleared so launch options from an earlier run don't reach this one.
		FPAPI.launchOptions = null;
		return new ExampleHost(folder());
	}

	/** The app started: init, the game active, all four pages ready and login asked for. */
	public static ExampleHost launched() throws Exception {
		return launch(started());
	}

	public static ExampleHost launch(ExampleHost host) throws Exception {
		host.run("as init [\"bLandscape\",\"0\"]");
		host.run("as onActivate");
		// Each of the names in FPAPI.names reports ready, which the login step waits for.
		for (String layer : FPAPI.names) {
			host.run("page " + layer + " FPAPI.webViewReady");
		}
		host.run("as login");
		// Gives the posted login work time to run before tests check the layers.
		host.run("wait 300");
		return host;
	}

	public static String lastJs(ExampleHost host, String layer) {
		return shadowOf(host.layer(layer)).getLastEvaluatedJavascript();
	}

	/** Whether a page's native call whose name starts with the given one failed. */
	public static boolean failed(String call) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			// Matches on substrings of the log message, so a prefix such as "Helper." covers every
			// Helper call.
			if (item.msg.contains("native call " + call) && item.msg.contains(" failed: ")) {
				return true;
			}
		}
		return false;
	}

}
