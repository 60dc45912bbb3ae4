/*
 * Exercises the natives that hub pages reach through the JavaScript bridge, and the content
 * provider that serves those pages. Commands such as "page hub Class.method args" run a native as
 * if a layer called it, and the JSON-encoded return value comes back as a string. The provider is
 * read straight through the content resolver. Because the device folder is shared, tests that
 * write updates delete them again.
 */
package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import host.ExampleHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The natives the hub pages call through the bridge, and the content the provider serves them.
 */
@RunWith(RobolectricTestRunner.class)
public class PageNativesTest {

	/**
	 * Reads through the app's content resolver with the same URL prefix the layers load. The "\\A"
	 * delimiter makes Scanner return the whole stream as one token, and trim drops the trailing
	 * newline.
	 */
	private static String read(String path) throws Exception {
		InputStream in = RuntimeEnvironment.getApplication().getContentResolver()
				.openInputStream(Uri.parse(Constants.MAGIC_URL + path));
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return text.trim();
	}

	/**
	 * Writes under whatever path Updater.getPath resolves, creating the folders first.
	 */
	private static void write(String path, String text) throws Exception {
		File file = new File(Updater.getPath(path));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void storageIsSharedWithPagesAndSurvivesARestart() throws Exception {
		ExampleHost host = Device.launched();
		host.run("page login Storage.setState \"account\" \"person_id\" \"p7\"");
		host.run("page login Storage.setValue \"record\" \"{\\\"a\\\":1}\"");
		host.run("page login Storage.setState \"account\" \"gone\" \"x\"");
		host.run("page login Storage.clearState \"account\" \"gone\"");

		boolean onDevice = false;
		for (File file : Helper.deepListFiles(Device.folder())) {
			// Scans every file in the device folder, proving that the state was written to disk
			// and not only held in memory.
			onDevice |= file.isFile() && new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").contains("p7");
		}
		assertTrue(onDevice);

		// A second launch on the same folder stands in for a restart of the app.
		host = Device.launched();
		assertEquals("\"p7\"", host.run("page hub Storage.getState \"account\" \"person_id\""));
		assertEquals("{\"a\":1}", Storage.getValue("record"));
		// A cleared key reads back as JSON null.
		assertEquals("null", host.run("page hub Storage.getState \"account\" \"gone\""));
		// The launch itself records the game's id in the app state.
		assertEquals("wordlink", Storage.getState("app", "game_id"));
	}

	@Test
	public void providerServesMinorOverMajorOverSeedAndNamesTheLayerPages() throws Exception {
		ExampleHost host = Device.launched();
		// With no updates present, the seed copy is served.
		assertEquals("1.0", read("/catalog/version.txt"));
		write("major/catalog/version.txt", "2.0");
		write("minor/catalog/version.txt", "2.1");
		// Minor overrides major, which overrides the seed.
		assertEquals("2.1", read("/catalog/version.txt"));
		Updater.deletePath("minor/catalog");
		assertEquals("2.0", read("/catalog/version.txt"));
		// Removed again because later tests share this device folder.
		Updater.deletePath("major/catalog");

		// Each layer loads a page whose __NAME__ placeholder has been replaced by the layer name.
		String url = shadowOf(host.layer("login")).getLastLoadedUrl();
		assertFalse(url.contains("__NAME__"));
		String page = read(url.substring(Constants.MAGIC_URL.length()));
		assertTrue(page.contains("<title>login</title>"));
		assertFalse(page.contains("__NAME__"));

		// Both a missing page and a path that climbs out of the served tree must fail to open.
		for (String missing : new String[] { "/hub/none.html", "/../../Storage/storage.json" }) {
			try {
				read(missing);
				// This AssertionError isn't caught by the FileNotFoundException handler below, so
				// a served path fails the test.
				throw new AssertionError("served " + missing);
			} catch (FileNotFoundException expected) {
			}
		}
	}

	@Test
	public void helperReadsHubTextAndGameData() throws Exception {
		ExampleHost host = Device.launched();
		assertTrue(host.run("page hub Helper.getText \"catalog/game-data.js\"").contains("wordlink"));
		assertEquals("{\"wordlink\":true,\"other\":false}",
				host.run("page hub Helper.areGamesInstalled [\"wordlink\",\"other\"]"));
		assertEquals("\"en\"", host.run("page hub Helper.getDeviceLanguage"));
	}

	@Test
	public void bridgeFitsJsonArgumentsToParametersAndEncodesResults() throws Exception {
		ExampleHost host = Device.launched();
		assertEquals("true", host.run("page hub FPAPI.webViewIsReady \"alert\""));
		assertEquals("false", host.run("page hub FPAPI.webViewIsVisible \"self\""));
		// The versions object includes the seed layer.
		assertTrue(host.run("page hub Updater.getVersions").contains("\"seed\":{"));
		// Boolean fits boolean; a JSON string fits no boolean, so nothing runs
		assertEquals("null", host.run("page hub FPNativeHubButton.showHubButton false true"));
		assertEquals("\"false\"", host.run("page hub Storage.getState \"native\" \"bShowHubButtonImageView\""));
		assertEquals("null", host.run("page hub FPNativeHubButton.showHubButton \"yes\" true"));
		assertEquals("null", host.run("page hub FPAPI.noSuchNative"));
		assertEquals("null", host.run("page hub NoSuchClass.webViewReady"));
	}

	@Test
	public void layersEvalShowNotificationsAndFrames() throws Exception {
		ExampleHost host = Device.launched();
		host.run("page alert FPAPI.webViewRegisterForShowNotifications");
		host.run("page hub FPAPI.webViewShow \"hub\" true");
		assertTrue(Device.lastJs(host, "alert").contains("onShowNotification(\"hub\", true)"));
		// Asked from another layer, the hub now reports as visible.
		assertEquals("true", host.run("page alert FPAPI.webViewIsVisible \"hub\""));

		host.run("page login FPAPI.webViewEvalNoReturnValue \"hub\" \"refresh()\"");
		// An eval is wrapped so the page can tell which layer is calling through gCaller.
		assertTrue(Device.lastJs(host, "hub").contains("gCaller = \"login\"; return (refresh())"));
		host.run("evals hub 42");
		// The target page's answer comes back to the caller JSON-encoded, here as a string.
		assertEquals("\"42\"", host.run("page login FPAPI.webViewEval \"hub\" \"answer()\""));

		// the shown hub counts as open only while most of its frame is on the screen
		host.run("page hub FPAPI.webViewSetFrame \"hub\" 0 400 320 400 true");
		assertFalse(host.events.contains("UI_OPEN"));
		host.run("page hub FPAPI.webViewSetFrame \"hub\" 0 0 320 400 false");
		assertTrue(host.events.contains("UI_OPEN"));
		host.run("page hub FPAPI.webViewShow \"hub\" false");
		assertTrue(host.events.contains("UI_COMPLETE"));
	}

	@Test
	public void helperStartsTheActivitiesPagesAskFor() throws Exception {
		ExampleHost host = Device.launched();
		host.run("page hub Helper.openURL \"http://example.org/help\"");
		host.run("page hub Helper.mailTo [\"a@example.org\"] \"Hi\" \"Body\"");
		host.run("page hub Helper.presentAppStoreForID \"com.example.game\"");
		// Intents are recorded in the order the calls were made.
		Intent view = host.started.get(0), mail = host.started.get(1), store = host.started.get(2);
		assertEquals("http://example.org/help", view.getDataString());
		assertEquals("a@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("market://details?id=com.example.game", store.getDataString());

		// with no app for a link, nothing starts and the page's call does not fail
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		host.run("page hub Helper.openURL \"nothing:here\"");
		host.run("page hub Helper.presentAppStoreForID \"com.example.game\"");
		assertEquals(3, host.started.size());
		// A failed start must not leave the pause/resume bypass set.
		assertFalse(FPAPI.bypassPauseResume);
		assertFalse(Device.failed("Helper."));
	}

	@Test
	public void helperLaunchesGamesWithOptionsAndForwardsMetrics() throws Exception {
		ExampleHost host = Device.launched();
		host.run("install com.example.other");
		// The hub page answers the game-info lookup with the package to start.
		host.run("evals hub {\"androidPackage\":\"com.example.other\"}");
		host.run("page login Helper.launchGame \"other\" {\"level\":3}");
		assertTrue(Device.lastJs(host, "hub").contains("GetGameInfoJSONByAppId(\"other\")"));
		assertEquals("com.example.other", host.started.get(0).getComponent().getPackageName());
		assertEquals("{\"level\":3}", host.started.get(0).getStringExtra("launchOptions"));
		// a hub page that can't tell the game's package starts nothing
		host.run("evals hub");
		host.run("page login Helper.launchGame \"other\" {\"level\":3}");
		// nor does one whose game is not installed
		host.run("evals hub {\"androidPackage\":\"com.example.missing\"}");
		host.run("page login Helper.launchGame \"missing\" {}");
		assertEquals(1, host.started.size());
		assertFalse(Device.failed("Helper.launchGame"));

		host.run("page hub Helper.metric \"hub_open\" {\"from\":\"button\"}");
		host.run("page hub Helper.fixsuRegistration");
		boolean queued = false, tracked = false;
		for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
			// The registration call is confirmed through the tracking manager's log line.
			tracked |= item.tag.equals("FiksuTrackingManager") && item.msg.startsWith("uploadRegistrationEvent");
		}
		// Read by reflection from the private queued-events list, where element 1 of each event is
		// its name.
		for (Object[] event : (java.util.List<Object[]>) ExampleHost.field(LocalyticsWrapper.class, "gQueuedEvents")) {
			queued |= event[1].equals("hub_open");
		}
		assertTrue(queued && tracked);
	}

	@Test
	public void sendingScreenAndSplashFollowThePages() throws Exception {
		ExampleHost host = Device.launched();
		ViewGroup root = (ViewGroup) host.activity.getWindow().getDecorView();
		// The single overlay view that both showSendingScreen calls operate on.
		View overlay = (View) ExampleHost.field(SendingScreen.class, "gSendingScreen");
		assertTrue(SendingScreen.isSplashShowing());
		// the splash keeps the sending screen hidden
		host.run("page hub SendingScreen.showSendingScreen true \"Sending...\"");
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		host.run("page hub SendingScreen.showSendingScreen false \"\"");
		host.run("page login SendingScreen.hideNativeSplashSeparateActivity");
		// Lets the delayed splash hide finish.
		host.run("wait 600");
		assertFalse(SendingScreen.isSplashShowing());

		int children = root.getChildCount();
		host.run("page hub SendingScreen.showSendingScreen true \"Sending...\"");
		host.run("page hub SendingScreen.showSendingScreen true \"Saving...\"");
		// Showing twice adds the overlay only once.
		assertEquals(children + 1, root.getChildCount());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		host.run("page hub SendingScreen.showSendingScreen false \"\"");
		host.run("page hub SendingScreen.showSendingScreen false \"\"");
		// Two hides remove it again, leaving the window as it was.
		assertEquals(children, root.getChildCount());
	}

	@Test
	public void hubButtonShowsAndATapOpensTheHub() throws Exception {
		ExampleHost host = Device.launched();
		// The splash is hidden first so the hub button can show.
		host.run("page login SendingScreen.hideNativeSplash");
		host.run("page hub FPNativeHubButton.create");
		host.run("page hub FPNativeHubButton.showHubButton true true");
		assertTrue(FPNativeHubButton.isImageViewAdded());

		host.run("tap");
		assertTrue(Device.lastJs(host, "hub").contains("openHub(\"\", {})"));
		// The first-open flag is keyed by the stored person id.
		assertEquals("true", Storage.getState("native", "bFirstOpenHub" + Storage.getState("account", "person_id")));
	}

}
