/*
 * Drives the SDK's activities and device-facing calls through the example host. A page or
 * ActionScript command starts an intent, "answer" feeds back the activity's result, and the tests
 * check the FPNativeResult script evaluated on the calling layer. Other tests cover back-key
 * routing between the layers, game data syncing through Storage, and rebuilding the web views when
 * the game activity is destroyed and recreated.
 */
package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import host.ExampleHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The SDK's own activities and the game's calls that go through the device: pickers, the camera,
 * video, the back button, saved game data and the game activity's lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivitiesTest {

	@Test
	public void pickedFriendReachesThePageThroughTheShim() throws Exception {
		ExampleHost host = Device.launched();
		host.run("page hub Helper.friendPicker \"token\" false \"Pick\"");
		// Index 0 is the first intent this host started, because every launched() call builds a
		// new host.
		assertEquals(FPShimActivity.class.getName(), host.started.get(0).getComponent().getClassName());
		host.run("answer {\"data4\":\"Ann\",\"data1\":\"ann@example.com\"}");
		// The contact's data4 and data1 columns reach the page as name and email, wrapped as
		// FPNativeResult(callId, result, false).
		assertTrue(Device.lastJs(host, "hub").matches(
				"FPNativeResult\\(\\d+, \\{\"name\":\"Ann\",\"email\":\"ann@example.com\"\\}, false\\)"));
	}

	@Test
	public void capturedAndPickedVideosGetFileIdsOnThePage() throws Exception {
		ExampleHost host = Device.launched();
		host.run("page hub FPVideoCapture.capture {}");
		host.run("answer {\"uri\":\"content://media/external/video/media/3\",\"_data\":\"/tmp/a.mp4\"}");
		String first = Device.lastJs(host, "hub");
		host.run("page login FPVideoCapture.pickVideo");
		host.run("answer {\"uri\":\"content://media/external/video/media/4\",\"_data\":\"/tmp/b.mp4\"}");
		String second = Device.lastJs(host, "login");
		assertTrue(first.matches("FPNativeResult\\(\\d+, \\{\"fileId\":\\d+\\}, false\\)"));
		assertTrue(second.matches("FPNativeResult\\(\\d+, \\{\"fileId\":\\d+\\}, false\\)"));
		// Two captures must get different file ids, even from different layers.
		assertFalse(first.equals(second));
	}

	@Test
	public void playedVideoAnswersThePageWhenItEnds() throws Exception {
		ExampleHost host = Device.launched();
		host.run("page alert Helper.playVideo \"/tmp/intro.mp4\" false false true");
		assertEquals(FPVideo.class.getName(), host.started.get(0).getComponent().getClassName());
		// The fourth boolean argument of playVideo ends up as the bShowVideoControls extra.
		assertTrue(host.started.get(0).getBooleanExtra("bShowVideoControls", false));
		host.run("answer {}");
		assertTrue(Device.lastJs(host, "alert").matches("FPNativeResult\\(\\d+, null, false\\)"));
	}

	@Test
	public void backButtonGoesToTheTopLayerThenToTheHubOnlyWhenItIsOpen() throws Exception {
		ExampleHost host = Device.launched();
		// With no layer shown, the SDK leaves the back key to the game.
		assertFalse(FPAPI.get().onBackPressed());

		host.run("page login FPAPI.webViewShow \"login\" true");
		// The login layer's next eval answers true, meaning its handler took the key.
		host.run("evals login true");
		host.run("page login SendingScreen.hideNativeSplashSeparateActivity");
		assertEquals(FPActivity.class.getName(), host.started.get(0).getComponent().getClassName());
		host.run("back");
		assertTrue(Device.lastJs(host, "login").contains("onBackButton()"));

		// a top layer that leaves the key unhandled passes it on to the open hub
		host.run("page login FPAPI.webViewShow \"login\" false");
		host.run("page hub FPAPI.webViewSetFrame \"hub\" 0 0 320 400 false");
		host.run("page hub FPAPI.webViewShow \"hub\" true");
		// The hub's handler answers false, so the key is treated as unhandled there too.
		host.run("evals hub false");
		host.run("back");
		assertTrue(Device.lastJs(host, "hub").contains("hubButtonPressed()"));
	}

	@Test
	public void gameDataResolvesServerChangesThroughTheDelegate() throws Exception {
		ExampleHost host = Device.launched();
		// The login page answers with the storage key that game data is kept under.
		host.run("evals login \"game_key\"");
		FPAPI api = Fingerprint.GetAPI();
		api.saveData("progress", new JSONObject("{\"level\":1}"));
		String sent = Device.lastJs(host, "login");
		// A local save is pushed to the login page and marked as modified.
		assertTrue(sent, sent.contains("FPGameDataSend(\"progress\", {") && sent.contains("\"bModified\":true"));
		assertEquals(1, api.loadData("progress").getInt("level"));

		// the server's newer copy wins when the device has no changes of its own to keep
		host.run("page login Helper.saveServerData \"game_key\" {\"game_key\": {\"level\": 5}, \"version\": 2000000000}");
		assertEquals(5, api.loadData("progress").getInt("level"));
		// Applying the server copy clears the local modified flag.
		assertFalse(new JSONObject(Storage.getValue("game_key")).getBoolean("bModified"));

		// with changes on both sides the delegate resolves (the ActionScript delegate keeps the server's)
		api.saveData("progress", new JSONObject("{\"level\":6}"));
		// A local change plus a newer server version sets up a conflict for the delegate.
		host.run("page login Helper.saveServerData \"game_key\" {\"game_key\": {\"level\": 7}, \"version\": 2100000000}");
		assertEquals(7, api.loadData("progress").getInt("level"));

		api.deleteData("progress");
		// Deleting removes the client's copy from the stored record.
		assertFalse(new JSONObject(Storage.getValue("game_key")).has("client_value"));
	}

	@Test
	public void recreatedGameActivityRecreatesTheApi() throws Exception {
		Device.started();
		// The activity is set up before the host exists, so init attaches the layers to it.
		ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
		ExampleHost host = new ExampleHost(Device.folder());
		host.context.setActivity(game.get());
		host.run("as init [\"bLandscape\",\"0\"]");
		assertNotNull(FPAPI.gWebView[1]);

		game.pause().stop().destroy();
		// Destroying the game activity releases the layer views.
		assertNull(FPAPI.gWebView[1]);
		Activity recreated = Robolectric.buildActivity(Activity.class).setup().get();
		// The next created activity is taken up automatically, and the views are re-added to its
		// window.
		assertEquals(recreated, FPAPI.get().getActivity());
		assertEquals(recreated.getWindow().getDecorView(), FPAPI.gWebView[1].getParent());
	}
}
