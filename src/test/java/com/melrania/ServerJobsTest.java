/*
 * Runs the server-facing jobs against a local backend on loopback, in alphabetical method order,
 * so each test meets the state the earlier ones left. The backend is started once, lazily, over a
 * temp data folder holding a catalog entry and one minor hub update. The device folder is shared
 * as well, so an update downloaded in one test is applied in the next, and stopping the server is
 * left to the last test.
 */
package com.melrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;
import host.ExampleHost;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The jobs that talk to the server, against the stand-in server on loopback, in the order one run
 * of the app meets them.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerJobsTest {
	private static BackendServer gServer;
	private static File gData;

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/**
	 * Port 0 lets the backend pick a free port, which is then read back to build the base URL.
	 */
	private static String server() throws Exception {
		if (gServer == null) {
			gData = Files.createTempDirectory("server").toFile();
			write(new File(gData, "catalog.json"), "{\"air.com.sylvanplay.goog.wordlink\": {\"appId\": \"wordlink\", \"localytics\": \"lk\"}}");
			// A hub version above the seed's, so the updater has something to fetch.
			write(new File(gData, "updates/minor/hub/version.txt"), "1.1");
			write(new File(gData, "updates/minor/hub/update.txt"), "hub minor update 1.1");
			gServer = BackendServer.start(0, gData);
		}
		return "http://127.0.0.1:" + gServer.getPort();
	}

	private static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.equals(tag) && item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** A new run of the app on a device where a page set the server in an earlier run. */
	private static ExampleHost onServer() throws Exception {
		ExampleHost host = Device.started();
		FileUtils.init(host.activity);
		// Set before init, as a page would have stored it in an earlier run.
		Storage.setState("app", "server", server());
		return host;
	}

	private static ExampleHost launched() throws Exception {
		return Device.launch(onServer());
	}

	@Test
	public void a_catalogStartsAnalyticsAndSendsTheMetricQueuedBeforeIt() throws Exception {
		ExampleHost host = onServer();
		// A metric sent before init is held back until the catalog provides an analytics key.
		host.run("as metric \"level_start\" [\"level\",\"3\"]");
		assertFalse(logged("LocalyticsSession", "level_start"));

		host.run("as init [\"bLandscape\",\"0\"]");
		host.run("wait 1500");
		assertEquals("wordlink", Storage.getState("app", "appId"));
		assertEquals("lk", Storage.getState("app", "localytics"));
		assertTrue(logged("LocalyticsSession", "session open: lk"));
		// The queued event goes out with the appId taken from the catalog.
		assertTrue(logged("LocalyticsSession", "event level_start {appId=wordlink, level=3}"));
	}

	@Test
	public void b_updateNewerThanTheSeedIsAppliedAtTheNextStartAndServed() throws Exception {
		ExampleHost host = Device.started();
		FileUtils.init(host.activity);
		// Polls for up to 50 × 100 ms until the updater reaches stage 3, meaning the update is
		// downloaded and ready to apply.
		for (int i = 0; i < 50 && !String.valueOf(Storage.getState("native", "updaterState")).contains("\"stage\":3"); i++) {
			host.run("wait 100");
		}
		// Before init nothing has been applied, so the update's file reads empty.
		assertEquals("", Helper.getText("hub/update.txt"));

		host.run("as init [\"bLandscape\",\"0\"]");
		assertEquals("hub minor update 1.1", Helper.getText("hub/update.txt"));
		assertEquals("1.1", Updater.getVersions().getJSONObject("minor").getString("hub"));
		// Applying the update clears the stored updater state.
		assertNull(Storage.getState("native", "updaterState"));
	}

	@Test
	public void c_uploadRoundTripGivesUploadCompleteWithTheServedUrl() throws Exception {
		ExampleHost host = launched();
		String id = host.run("as upload \"hello server\"");
		host.run("wait 2000");
		assertTrue(host.events.contains("UPLOAD_COMPLETE"));
		assertEquals(id, host.run("as getUploadId"));
		assertEquals("true", host.run("as getUploadSuccess"));
		// The URL arrives as a JSON string; wrapping it in brackets lets JSONArray decode it.
		String url = new JSONArray("[" + host.run("as getUploadedUrl") + "]").getString(0);
		assertEquals("hello server", new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next());
	}

	@Test
	public void d_capturedVideoUploadsWithProgressToThePage() throws Exception {
		ExampleHost host = launched();
		File clip = new File(Device.folder(), "clip.mp4");
		write(clip, "not really a video");
		host.run("page hub FPVideoCapture.capture {\"duration\": 5}");
		host.run("answer {\"uri\":\"content://media/external/video/media/1\",\"_data\":\"" + clip + "\"}");
		// Strips the FPNativeResult(id, ... , false) wrapper to get the result object.
		String fileId = new JSONObject(Device.lastJs(host, "hub").replaceAll("^FPNativeResult\\(\\d+, |, false\\)$", "")).getString("fileId");

		host.run("page hub Helper.uploadFile " + fileId);
		host.run("wait 2000");
		String result = Device.lastJs(host, "hub");
		// The last evaluated script must be the final report: 100 percent, with an uploads URL.
		assertTrue(result, result.contains("\"progress\":\"100\"") && result.contains("uploads") && result.endsWith("false)"));
	}

	@Test
	public void e_pushTokenIsRegisteredWithTheServer() throws Exception {
		ExampleHost host = launched();
		Fingerprint.GetAPI().storePushNotificationToken("token1");
		host.run("wait 2000");
		String tokens = new String(Files.readAllBytes(new File(gData, "push_tokens.jsonl").toPath()), "UTF-8");
		// The backend records the token with a prefix, next to this device's id.
		assertTrue(tokens.contains("GCM_token1") && tokens.contains(Storage.getState("app", "device_id")));
	}

	@Test
	public void f_pageDownloadsAndUnzipsWithProgressResults() throws Exception {
		ExampleHost host = launched();
		host.run("page hub Updater.download \"" + server() + "/updates/minor/hub.zip\" \"page/hub.zip\"");
		host.run("wait 2000");
		// A finished download reports 100 through the page result.
		assertTrue(Device.lastJs(host, "hub").matches("FPNativeResult\\(\\d+, 100, false\\)"));
		host.run("page hub Updater.unzip \"page/hub.zip\" \"page/out\"");
		host.run("wait 2000");
		assertTrue(Device.lastJs(host, "hub").matches("FPNativeResult\\(\\d+, 100, false\\)"));
		host.run("page hub Updater.overlayDirectory \"page/merged\" \"page/out\"");
		assertTrue(new File(Updater.getPath("page/merged/hub/update.txt")).isFile());
		host.run("page hub Updater.download \"" + server() + "/updates/minor/none.zip\" \"page/none.zip\"");
		host.run("wait 2000");
		// A missing file on the server reports -1.
		assertTrue(Device.lastJs(host, "hub").matches("FPNativeResult\\(\\d+, -1, false\\)"));
	}

	@Test
	public void g_failedDownloadOrUnzipEndsTheSessionWithoutApplying() throws Exception {
		ExampleHost host = launched();
		host.run("wait 2000");
		// Ends the session that launch started, so the state below is the only one in use.
		NativeUpdater.endUpdateSession();
		JSONArray updates = new JSONArray("[{\"action\":\"overlay\",\"layer\":\"minor\",\"name\":\"bad\","
				+ "\"url\":\"http://127.0.0.1:1/bad.zip\",\"zipPath\":\"bad.zip\",\"dirPath\":\"bad\"}]");
		NativeUpdaterState state = new NativeUpdaterState();
		state.setUpdates(updates);
		state.setStageAndIndex(1, 0);
		NativeUpdater.run(false, false);
		assertTrue(host.run("page hub NativeUpdater.getState").contains("\"stage\":1"));
		host.run("wait 2000");
		// After the failure the session ends, but stage 1 stays stored for a later try.
		assertNull(NativeUpdater.gUpdaterState);
		assertEquals(1, new NativeUpdaterState().getStage());

		new NativeUpdaterState().setStageAndIndex(2, 0);
		NativeUpdater.run(false, false);
		host.run("wait 2000");
		assertNull(NativeUpdater.gUpdaterState);
		// A failed unzip at stage 2 resets the stage to 0 and applies nothing.
		assertEquals(0, new NativeUpdaterState().getStage());
		assertFalse(new File(Updater.getPath("minor/bad")).exists());
	}

	@Test
	public void z_uploadWithTheServerDownFails() throws Exception {
		ExampleHost host = launched();
		gServer.stop();
		host.run("as upload \"nobody hears\"");
		host.run("wait 2000");
		assertTrue(host.events.contains("UPLOAD_COMPLETE"));
		assertEquals("false", host.run("as getUploadSuccess"));
	}
}
