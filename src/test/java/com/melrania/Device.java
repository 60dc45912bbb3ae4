package com.melrania;

import static org.robolectric.Shadows.shadowOf;

import host.ExampleHost;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: one device folder per test process, the app started on it through the example
 * host, and a page that answers the scripts sent to its layer.
 */
public class Device {
	private static File gFolder;

	public static synchronized File folder() throws Exception {
		if (gFolder == null) {
			gFolder = Files.createTempDirectory("device").toFile();
		}
		return gFolder;
	}

	/** A new run of the app on the same device: the SDK's object is made anew, as in a new process. */
	public static ExampleHost started() throws Exception {
		java.lang.reflect.Field instance = FPAPI.class.getDeclaredField("gInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		return new ExampleHost(folder());
	}

	/** The app started: init, the game active, all four pages ready and login asked for. */
	public static ExampleHost launched() throws Exception {
		return launch(started());
	}

	public static ExampleHost launch(ExampleHost host) throws Exception {
		host.run("as init [\"bLandscape\",\"0\"]");
		host.run("as onActivate");
		for (String layer : FPAPI.names) {
			host.run("page " + layer + " FPAPI.webViewReady");
		}
		host.run("as login");
		host.run("wait 300");
		return host;
	}

	public static String lastJs(ExampleHost host, String layer) {
		return shadowOf(host.layer(layer)).getLastEvaluatedJavascript();
	}

	/** Plays the page of a layer: answers each eval() sent to it with the value, until stopped. */
	public static Thread answerEvals(final ExampleHost host, String layer, final String value) {
		final FPWebView view = host.layer(layer);
		final FPWebView.Bridge bridge = (FPWebView.Bridge) shadowOf(view).getJavascriptInterface("FPNative");
		Thread page = new Thread() {
			public void run() {
				Pattern eval = Pattern.compile("^FPNative\\.evalResult\\((\\d+),");
				int answered = 0;
				while (!isInterrupted()) {
					Matcher m = eval.matcher(String.valueOf(shadowOf(view).getLastEvaluatedJavascript()));
					if (m.find() && Integer.parseInt(m.group(1)) > answered) {
						answered = Integer.parseInt(m.group(1));
						bridge.evalResult(answered, value);
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		page.start();
		return page;
	}
}
