/*
 * Calls the AIR extension's functions the way ActionScript would, through "as" commands on the
 * example host, and checks the events raised and the scripts sent to the layers. Page-side calls
 * to FPAPI.callAPIDelegate travel the other way and become ActionScript events, whose data is read
 * back with getter functions. Most tests start from Device.launched(); the login test drives the
 * start-up steps itself to check their order.
 */
package com.melrania.ane.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.melrania.Device;
import com.melrania.FPAPI;

import host.ExampleHost;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The extension's functions as AIR calls them, and the events they raise.
 */
@RunWith(RobolectricTestRunner.class)
public class AirFunctionsTest {

	@Test
	public void isSupportedAnswersTrue() throws Exception {
		// Made without Device.started(), so no SDK reset is needed just to ask this.
		ExampleHost host = new ExampleHost(Device.folder());
		assertEquals("true", host.run("as isSupported"));
	}

	@Test
	public void loginWaitsForAllFourPagesThenShowsTheLoginLayer() throws Exception {
		ExampleHost host = Device.started();
		host.run("as init [\"bLandscape\",\"0\"]");
		host.run("as onActivate");
		host.run("as login");
		host.run("page login FPAPI.webViewShow \"login\" true");
		host.run("page multiplayer FPAPI.webViewReady");
		host.run("page login FPAPI.webViewReady");
		host.run("page hub FPAPI.webViewReady");
		host.run("wait 300");
		assertFalse(host.events.contains("LOADING_COMPLETE"));
		// With three of the four pages ready, login stays hidden and loading isn't complete.
		assertEquals(View.INVISIBLE, host.layer("login").getVisibility());

		host.run("page alert FPAPI.webViewReady");
		host.run("wait 300");
		// The last page to report ready completes loading and opens the requested login layer.
		assertTrue(host.events.contains("LOADING_COMPLETE"));
		assertTrue(host.events.contains("UI_OPEN"));
		assertEquals(View.VISIBLE, host.layer("login").getVisibility());

		// A suffix after the colon still reaches the onLoginComplete handler.
		host.run("page login FPAPI.callAPIDelegate \"onLoginComplete:extra\" []");
		assertTrue(host.events.contains("LOGIN_COMPLETE"));
	}

	@Test
	public void launchOptionsFromAnotherGameReachTheLoginPage() throws Exception {
		ExampleHost host = Device.started();
		host.run("launch {\"from\":\"other\",\"level\":3}");
		Device.launch(host);
		assertTrue(Device.lastJs(host, "login").contains("FPHandleUrl(\"{\\\"from\\\":\\\"other\\\",\\\"level\\\":3}\")"));
		// A later launch has no options, so no FPHandleUrl call is sent.
		assertFalse(String.valueOf(Device.lastJs(Device.launched(), "login")).contains("FPHandleUrl"));
	}

	@Test
	public void gameCallsReachTheScriptOfTheirLayers() throws Exception {
		ExampleHost host = Device.launched();
		// A "login:" prefix sends the call to the login layer; without a prefix it goes to the
		// hub.
		host.run("as openHub \"login:profile\" []");
		assertTrue(Device.lastJs(host, "login").contains("openHub(\"profile\", {})"));
		host.run("as openHub \"store\" []");
		assertTrue(Device.lastJs(host, "hub").contains("openHub(\"store\", {})"));
		host.run("as reportProgress \"level\" [\"score\",\"10\"]");
		assertTrue(Device.lastJs(host, "login").contains("reportProgress(\"level\", {\"score\":\"10\"})"));
		host.run("as awardFingerprintPoints 5");
		assertTrue(Device.lastJs(host, "login").contains("awardFingerprintPoints(5)"));
		host.run("as sendMessage \"invite\" [\"to\",\"ann\"] true");
		assertTrue(Device.lastJs(host, "login").contains("sendMessage(\"invite\",{\"to\":\"ann\"},true)"));
		host.run("as sendMove [\"x\",\"1\"]");
		assertTrue(Device.lastJs(host, "multiplayer").contains("sendMove({\"x\":\"1\"})"));
		host.run("as parentGate [\"reason\",\"settings\"]");
		assertTrue(Device.lastJs(host, "hub").contains("DoNativeParentGate({\"reason\":\"settings\"})"));
	}

	@Test
	public void showHubIsSentOnlyWhenTheStoredStateChanges() throws Exception {
		ExampleHost host = Device.launched();
		host.run("as showHub true");
		assertTrue(Device.lastJs(host, "hub").contains("showHubButton(true)"));
		host.run("as openHub \"store\" []");
		host.run("as showHub true");
		// The repeated true sends nothing, so the last script on the hub is still the openHub
		// call.
		assertTrue(Device.lastJs(host, "hub").contains("openHub"));
		host.run("as showHub false");
		assertTrue(Device.lastJs(host, "hub").contains("showHubButton(false)"));
	}

	@Test
	public void pageEventsReachActionScriptWithTheirData() throws Exception {
		ExampleHost host = Device.launched();
		host.run("page hub FPAPI.callAPIDelegate \"onParentGate\" [true, {\"name\":\"Pat\"}]");
		assertTrue(host.events.contains("PARENT_GATE"));
		assertEquals("true", host.run("as getIsParent"));
		assertEquals("{\"name\":\"Pat\"}", host.run("as getParentDetails"));

		host.run("page login FPAPI.callAPIDelegate \"onSendMessageResponse\" [{\"sent\":2}]");
		assertEquals("{\"sent\":2}", host.run("as getMessageData"));
		assertEquals("null", host.run("as getGameConfig"));
		host.run("page login FPAPI.callAPIDelegate \"onGameUpdate\" [{\"level\":4}]");
		assertTrue(host.events.contains("GAME_UPDATE"));
		assertEquals("{\"level\":4}", host.run("as getGameConfig"));

		// a call whose arguments fit no delegate method is dropped
		int count = host.events.size();
		// A string fits no boolean parameter, so no event is raised.
		host.run("page login FPAPI.callAPIDelegate \"onParentGate\" [\"yes\"]");
		assertEquals(count, host.events.size());
	}

	@Test
	public void closingTheLastLayerCompletesTheUiWithTheNextMode() throws Exception {
		ExampleHost host = Device.launched();
		host.run("page login FPAPI.webViewShow \"login\" true");
		assertTrue(host.events.contains("UI_OPEN"));
		host.run("page login FPAPI.setNextUICompleteMode \"store\"");
		// "self" refers to the calling layer.
		host.run("page login FPAPI.webViewShow \"self\" false");
		assertTrue(host.events.contains("UI_COMPLETE"));
		assertEquals("\"store\"", host.run("as getUICompleteMode"));

		host.run("page login FPAPI.webViewShow \"login\" true");
		host.run("page login FPAPI.webViewShow \"login\" false");
		// The mode applies once, and the next close reports an empty mode.
		assertEquals("\"\"", host.run("as getUICompleteMode"));
	}

	@Test
	public void delegateCallMadeBeforeTheDelegateIsSetArrivesOnceItIs() throws Exception {
		ExampleHost host = Device.launched();
		Field bridge = FPAPI.class.getDeclaredField("apiDelegateBridge");
		bridge.setAccessible(true);
		// Clears the bridge so the delegate call below has nowhere to go.
		bridge.set(FPAPI.get(), null);

		FPAPI.callAPIDelegate("onGameUpdate", new JSONArray("[{\"level\":2}]"));
		host.run("wait 100");
		assertFalse(host.events.contains("GAME_UPDATE"));

		host.run("as init [\"bLandscape\",\"0\"]");
		// Setting the delegate again during init delivers the held call.
		assertTrue(host.events.contains("GAME_UPDATE"));
		assertEquals("{\"level\":2}", host.run("as getGameConfig"));
	}

	@Test
	public void avatarIsThePagesElseTheCachedElseAGuest() throws Exception {
		ExampleHost host = Device.launched();
		// With no avatar from the page, a guest description is returned.
		assertTrue(host.run("as avatarDescription").contains("\"bGuest\":true"));

		host.run("evals login {\"name\":\"Kim\",\"bGuest\":false}");
		String answer = host.run("as avatarDescription");
		// The page stops answering, but the description it gave is kept as the cache.
		host.run("evals login");
		assertTrue(answer.contains("\"name\":\"Kim\""));

		assertTrue(host.run("as avatarDescription").contains("\"name\":\"Kim\""));
		host.run("page login FPAPI.setAvatarDescriptionCache \"{\\\"name\\\":\\\"Lee\\\"}\"");
		answer = host.run("as avatarDescription");
		// Setting the cache replaces the name, and the answer still carries a hair field that the
		// string set here doesn't contain.
		assertTrue(answer.contains("\"name\":\"Lee\"") && answer.contains("\"hair\":\"red\""));
	}

	@Test
	public void activateDeactivateAndExitDriveTheSdk() throws Exception {
		ExampleHost host = Device.launched();
		host.run("as onDeactivate");
		assertTrue(Device.lastJs(host, "login").contains("FPSuspend()"));
		host.run("as onActivate");
		host.run("wait 300");
		assertTrue(Device.lastJs(host, "login").contains("FPResume()"));
		host.run("as onExiting");
		// Exiting removes the layer views.
		assertNull(host.layer("login"));
	}
}
