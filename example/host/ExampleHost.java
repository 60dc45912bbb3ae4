/*
 * Plays the device and the AIR runtime around the extension so a calls file can drive it one line
 * at a time. The constructor mounts storage, grants permissions, makes picker and camera intents
 * resolvable, registers AnswerProvider and loads the extension onto a plain Activity. run picks a
 * helper by the line's first word, then always calls settle, which drains the main looper and
 * animations and prints new logs, alerts and started activities. Activities from the app's own
 * package are built by launch; one that starts an activity for a result waits in mResultActivity
 * until an answer line. gAnswerRow carries that answer's row to AnswerProvider.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.melrania.FPAPI;
import com.melrania.FPNativeHubButton;
import com.melrania.FPVideo;
import com.melrania.FPWebView;
import com.melrania.SendingScreen;
import com.melrania.ane.fingerprint.FingerPrintExtension;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The example host: does the AIR runtime's part for the extension and no more, on a device that
 * Robolectric stands in for. It gives the context a plain Activity as the AIR app's activity, calls
 * the context's functions, calls a layer's bridge and answers its scripts as the page would, answers
 * the activities the SDK starts for a result as the picker or camera app would, plays the player's
 * taps and back key and other installed games, and prints what happened after each line. Run: see
 * README.
 */
public class ExampleHost implements FREContext.Host {
	/**
	 * Status event codes in the order the context reported them.
	 */
	public final List<String> events = new ArrayList<String>();
	/**
	 * Every intent seen started, in order, including those not launched because they belong to
	 * other packages.
	 */
	public final List<Intent> started = new ArrayList<Intent>();
	public final Activity activity;
	public final FREContext context;

	/**
	 * Index of the first ShadowLog entry not yet printed; it only grows, so each log line prints
	 * once.
	 */
	private int mLogsSeen = 0;
	/**
	 * The alert printed last, so that settle reports each dialog only once.
	 */
	private AlertDialog mLastAlert = null;
	/**
	 * The SDK activity that started something for a result, plus the intent it started; answer()
	 * delivers to it and clears it.
	 */
	private Activity mResultActivity = null;
	private Intent mResultIntent = null;
	/**
	 * Set when launch builds an FPVideo; the next answer line then plays it to the end instead of
	 * giving a result.
	 */
	private FPVideo mVideo = null;
	private static final String[] ANSWER_AUTHORITIES = { "com.android.contacts", "media" };
	/**
	 * One static slot, because AnswerProvider is built by Robolectric and reaches the row only
	 * statically; null until the first answer.
	 */
	private static final MatrixCursor[] gAnswerRow = new MatrixCursor[1];
	/**
	 * Layer names in FPWebView index order; screen() turns a view's getIndex() into a name here.
	 */
	private static final String[] LAYERS = { FPAPI.MULTIPLAYER, FPAPI.LOGIN, FPAPI.HUB, FPAPI.ALERT };

	/** Starts the device: storage in deviceDir, the app installed, its activity up, the extension loaded. */
	public ExampleHost(File deviceDir) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(deviceDir.toPath());
		Application app = RuntimeEnvironment.getApplication();
		// Grants every permission the app's manifest requests, so the SDK's permission checks
		// pass.
		shadowOf(app).grantPermissions(shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions);
		// Video capture and video pick both resolve to a camera app, so the SDK finds an activity
		// to start for them.
		for (Intent intent : new Intent[] { new Intent(MediaStore.ACTION_VIDEO_CAPTURE),
				new Intent(Intent.ACTION_PICK).setType("video/*") }) {
			resolve(intent, "com.example.camera", "com.example.camera.Camera");
		}
		// The map is static and outlives any earlier host, so stale layer answers are dropped
		// here.
		DeviceWebView.answers.clear();
		for (String authority : ANSWER_AUTHORITIES) {
			Robolectric.setupContentProvider(AnswerProvider.class, authority);
		}
		// setup() carries the activity through create, start and resume, so it is up before the
		// context is given it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FingerPrintExtension extension = new FingerPrintExtension();
		// initialize must come before createContext; the host is set last so status events from
		// then on reach onStatusEvent.
		extension.initialize();
		context = extension.createContext("com.melrania.ane.fingerprint");
		context.setActivity(activity);
		context.setHost(this);
	}

	@Override
	public void onStatusEvent(FREContext context, String code, String level) {
		print("event " + code + " " + level);
		events.add(code);
	}

	/** One line of a calls file; prints the line, its answer and what happened. */
	public String run(String line) throws Exception {
		print("> " + line);
		// At most three parts: verb, first argument, rest; "page hub FPAPI.foo 1 \"a\"" splits
		// into "page", "hub" and "FPAPI.foo 1 \"a\"".
		String[] parts = line.trim().split("\\s+", 3);
		String answer = null;
		if (parts[0].equals("as")) {
			answer = toJSON(as(parts[1], parse(parts.length > 2 ? parts[2] : "")));
		} else if (parts[0].equals("page")) {
			String[] call = parts[2].split("\\s+", 2);
			// The rest splits into the class.method and its arguments, so "FPAPI.foo 1 \"a\""
			// calls foo with the array [1,"a"].
			answer = page(parts[1], call[0], new JSONArray(parse(call.length > 1 ? call[1] : "")));
		} else if (parts[0].equals("wait")) {
			waitFor(Long.parseLong(parts[1]));
		} else if (parts[0].equals("answer")) {
			// Dropping the six letters of "answer" leaves the JSON object that forms the result
			// row.
			answer(new JSONObject(line.trim().substring(6).trim()));
		} else if (parts[0].equals("evals")) {
			evals(parts[1], parts.length > 2 ? parts[2] : null);
		} else if (parts[0].equals("screen")) {
			for (String shown : screen(activity.getWindow().getDecorView())) {
				print(shown);
			}
		} else if (parts[0].equals("tap")) {
			tap();
		} else if (parts[0].equals("back")) {
			back();
		} else if (parts[0].equals("install")) {
			install(parts[1]);
		} else if (parts[0].equals("launch")) {
			// Dropping the six letters of "launch" leaves the options text.
			String options = line.trim().substring(6).trim();
			// Parsed only to reject text that is not JSON values; the raw text is what goes on the
			// activity's intent.
			parse(options);
			activity.getIntent().putExtra("launchOptions", options);
		} else if (!parts[0].isEmpty() && !parts[0].startsWith("#")) {
			throw new IllegalArgumentException("Unknown line: " + line);
		}
		if (answer != null) {
			print("= " + answer);
		}
		// Runs after every line, comments included, so whatever the line set off prints before the
		// next line.
		settle();
		return answer;
	}

	/** Calls an ActionScript-facing function with arguments made from JSON values. */
	public FREObject as(String function, List<Object> args) throws Exception {
		// Only functions the context registered can be called.
		if (!context.getFunctions().containsKey(function)) {
			throw new IllegalArgumentException("No such function: " + function);
		}
		FREObject[] objects = new FREObject[args.size()];
		for (int i = 0; i < objects.length; i++) {
			// Each JSON value becomes an FREObject of the matching kind through toFREObject.
			objects[i] = toFREObject(args.get(i));
		}
		return context.getFunctions().get(function).call(context, objects);
	}

	/** Calls a layer's bridge as its page's script would: FPNative.call(class, method, args). */
	public String page(String layer, String classAndMethod, JSONArray args) {
		// The second part must exist, so the text has to be in the form Class.method.
		String[] names = classAndMethod.split("\\.");
		// The bridge is the object the SDK added to the layer under the name FPNative.
		FPWebView.Bridge bridge = (FPWebView.Bridge) shadowOf(layer(layer)).getJavascriptInterface("FPNative");
		// Arguments go over as JSON text, just as a page's script would send them.
		return bridge.call(names[0], names[1], args.toString());
	}

	public FPWebView layer(String name) {
		for (View view : views(activity.getWindow().getDecorView())) {
			// Layers are matched by the index that FPAPI gives the name, not by any view tag.
			if (view instanceof FPWebView && ((FPWebView) view).getIndex() == FPAPI.webIndexFromName(name)) {
				return (FPWebView) view;
			}
		}
		// Null when no layer with that index is on the window.
		return null;
	}

	/** The view and all the views under it. */
	private static List<View> views(View view) {
		List<View> all = new ArrayList<View>();
		all.add(view);
		// The loop test checks for ViewGroup, so a plain view contributes only itself; the order
		// is depth-first, each parent before its children.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.addAll(views(((ViewGroup) view).getChildAt(i)));
		}
		return all;
	}

	/** From now on the layer's page answers each eval() with the JSON value; with none it stops. */
	public void evals(String layer, String value) {
		int index = FPAPI.webIndexFromName(layer);
		// A negative index means FPAPI knows no layer by that name.
		if (index < 0) {
			throw new IllegalArgumentException("No such layer: " + layer);
		}
		if (value == null) {
			// With no value the layer's stored answer is removed, so later evals go unanswered.
			DeviceWebView.answers.remove(index);
			return;
		}
		// Only the first JSON value counts; a string is stored without quotes, anything else as
		// the trimmed raw text: "\"ok\"" stores ok, {"a":1} stores {"a":1}.
		Object answer = parse(value).get(0);
		DeviceWebView.answers.put(index, answer instanceof String ? (String) answer : value.trim());
	}

	/** The SDK's views on the window, nested under the views that hold them. */
	private static List<String> screen(View view) {
		List<String> lines = new ArrayList<String>();
		String name = null;
		// The SDK's views are recognised by identity with its static fields, read through field().
		if (view instanceof FPWebView) {
			name = "layer " + LAYERS[((FPWebView) view).getIndex()];
		} else if (view == field(SendingScreen.class, "gSendingScreen")) {
			// Child 1 of the sending screen is taken to be its text, printed quoted.
			name = "sending screen " + JSONObject.quote(((TextView) ((ViewGroup) view).getChildAt(1)).getText().toString());
		} else if (view == field(SendingScreen.class, "gNativeSplash")) {
			name = "splash";
		} else if (view == field(FPNativeHubButton.class, "mImageView")) {
			ImageView button = (ImageView) view;
			name = "hub button, image " + button.getDrawable().getIntrinsicWidth() + "x" + button.getDrawable().getIntrinsicHeight();
		}
		// A named view ends the walk, so nothing under it is listed.
		if (name != null) {
			lines.add(name + (view.isShown() ? ", shows" : ", hidden"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				for (String line : screen(((ViewGroup) view).getChildAt(i))) {
					lines.add("  " + line);
				}
			}
			// A group is listed only if something named sits under it, headed by its class name,
			// with each level indented two spaces.
			if (!lines.isEmpty()) {
				lines.add(0, view.getClass().getSimpleName());
			}
		}
		return lines;
	}

	/** The player taps the hub button in the middle of its touch band. */
	public void tap() {
		ImageView button = (ImageView) field(FPNativeHubButton.class, "mImageView");
		// A button that is not attached to a window is not on screen, so there is nothing to tap.
		if (button == null || !button.isAttachedToWindow()) {
			print("no hub button to tap");
			return;
		}
		Rect hit = new Rect();
		button.getHitRect(hit);
		int[] at = new int[2];
		button.getLocationInWindow(at);
		boolean landscape = FPAPI.get().getIsLandscape();
		// In landscape, x is the middle of the width and y half the hit rect's bottom; in
		// portrait, x is half the hit rect's right and y the middle of the height. For a portrait
		// hit rect with right 120 at window x 0, x is 60.
		float x = at[0] + (landscape ? button.getWidth() / 2f : hit.right / 2f);
		float y = at[1] + (landscape ? hit.bottom / 2f : button.getHeight() / 2f);
		long now = SystemClock.uptimeMillis();
		// A down and then an up at the same time and point make a single tap, sent to the activity
		// FPAPI holds.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			FPAPI.get().getActivity().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		}
	}

	/** The player presses back on the SDK's own activity, when it is up. */
	public void back() {
		Activity fpActivity = FPAPI.getFPActivity();
		// An activity that is finishing counts as not up.
		if (fpActivity == null || fpActivity.isFinishing()) {
			print("FPActivity is not up: no back key to press");
			return;
		}
		fpActivity.onBackPressed();
	}

	/** The device gets another app, with a launcher activity. */
	public void install(String appPackage) {
		PackageInfo info = new PackageInfo();
		info.packageName = appPackage;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = appPackage;
		// The package is installed first; the launcher resolve below makes a launch intent for it
		// find appPackage + ".Main".
		shadowOf(activity.getPackageManager()).installPackage(info);
		resolve(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(appPackage), appPackage,
				appPackage + ".Main");
	}

	private static void resolve(Intent intent, String appPackage, String activityName) {
		ResolveInfo resolved = new ResolveInfo();
		resolved.activityInfo = new ActivityInfo();
		resolved.activityInfo.packageName = appPackage;
		resolved.activityInfo.name = activityName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, resolved);
	}

	/** The value of a static field, private or not. */
	public static Object field(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// get(null) reads static fields only; any failure, such as a missing field, comes out
			// as IllegalStateException.
			return field.get(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the UI thread, delayed posts and background work run for ms. */
	public void waitFor(long ms) throws InterruptedException {
		// Steps of 20 ms: the main looper's clock moves on 20 ms, the real thread sleeps 20 ms so
		// background pool work can progress, then settle prints the results. A ms that is not a
		// multiple of 20 rounds up, so 50 runs three steps.
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
			settle();
		}
	}

	/** Gives the activity the SDK started for a result the app's answer, or plays a video to its end. */
	public void answer(JSONObject row) {
		// A waiting video comes first; its VideoView is the first child of the content view, and
		// its completion listener is called with no player.
		if (mVideo != null) {
			VideoView view = (VideoView) ((ViewGroup) mVideo.findViewById(android.R.id.content)).getChildAt(0);
			mVideo = null;
			shadowOf(view).getOnCompletionListener().onCompletion(null);
			return;
		}
		if (mResultActivity == null) {
			throw new IllegalStateException("No activity waits for an answer");
		}
		Uri uri = Uri.parse(row.optString("uri", "content://com.android.contacts/data/1"));
		row.remove("uri");
		List<String> columns = new ArrayList<String>();
		List<Object> values = new ArrayList<Object>();
		for (Iterator<String> keys = row.keys(); keys.hasNext();) {
			String key = keys.next();
			columns.add(key);
			values.add(row.opt(key));
		}
		gAnswerRow[0] = new MatrixCursor(columns.toArray(new String[0]));
		gAnswerRow[0].addRow(values.toArray());
		// The waiting activity receives RESULT_OK for the intent it started, and any query it
		// makes on the uri returns gAnswerRow.
		shadowOf(mResultActivity).receiveResult(mResultIntent, Activity.RESULT_OK, new Intent().setData(uri));
		// Cleared so that each request takes exactly one answer.
		mResultActivity = null;
	}

	/**
	 * Runs what is due on the UI thread and plays running animations to their end, then prints
	 * events, scripts, logs, alerts and activities.
	 */
	private void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		// Advances the clock in 16 ms frames while animators or view animations run, up to 5000 ms
		// in all.
		for (int t = 0; t < 5000 && (ValueAnimator.getCurrentAnimationsCount() > 0 || animating()); t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; mLogsSeen < logs.size(); mLogsSeen++) {
			ShadowLog.LogItem item = logs.get(mLogsSeen);
			// Console lines from an FPWebView tag in the form "word: text" print as js; analytics
			// have their own prefix; the rest print only at INFO or above, leaving out the FPAPI
			// console tag.
			if (item.tag.endsWith(":FPWebView") && item.msg.matches("^\\w+: .*")) {
				print("js " + item.msg);
			} else if (item.tag.equals("LocalyticsSession")) {
				print("analytics " + item.msg);
			} else if (item.type >= Log.INFO && !item.tag.startsWith("FingerprintConsoleMsg:FPAPI")) {
				print("log " + item.tag + ": " + item.msg);
			}
		}
		// Only the newest dialog is checked, and it prints only if it differs from the last one
		// printed.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null && alert != mLastAlert) {
			mLastAlert = alert;
			print("alert " + shadowOf(alert).getMessage());
		}
		Intent intent;
		// Drains every activity started since the last settle, so none is reported twice.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			print("start " + intent + extras(intent.getExtras()));
			started.add(intent);
			// Only the app's own activities are built and run; the camera, pickers and other games
			// are just printed and recorded.
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(activity.getPackageName())) {
				launch(intent);
			}
		}
	}

	private boolean animating() {
		for (View view : views(activity.getWindow().getDecorView())) {
			Animation animation = view.getAnimation();
			if (animation != null && !animation.hasEnded()) {
				return true;
			}
		}
		return false;
	}

	private static String extras(Bundle extras) {
		// No extras prints nothing.
		if (extras == null) {
			return "";
		}
		StringBuilder text = new StringBuilder(" extras");
		for (String key : extras.keySet()) {
			text.append(" ").append(key).append("=").append(extras.get(key));
		}
		return text.toString();
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent) {
		try {
			// The component's class name is loaded from the host's class path and built with the
			// intent that started it.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity started = Robolectric.buildActivity(type, intent).setup().get();
			ShadowActivity.IntentForResult forResult = shadowOf(started).getNextStartedActivityForResult();
			// A plain startActivity reaches startActivityForResult with request code -1, so only a
			// non-negative code waits for an answer.
			if (forResult != null && forResult.requestCode >= 0) {
				mResultActivity = started;
				mResultIntent = forResult.intent;
				print("start for result " + forResult.intent);
			}
			if (started instanceof FPVideo) {
				mVideo = (FPVideo) started;
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(String line) {
		System.out.println(line);
	}

	static List<Object> parse(String text) {
		List<Object> values = new ArrayList<Object>();
		// Reads whitespace-separated JSON values in turn: "1 \"a\" {\"b\":true}" gives 1, "a" and
		// an object, and empty text gives an empty list.
		JSONTokener tokener = new JSONTokener(text.trim());
		try {
			while (tokener.more()) {
				values.add(tokener.nextValue());
			}
		} catch (Exception e) {
			// Any malformed value rejects the whole line.
			throw new IllegalArgumentException("Not JSON values: " + text, e);
		}
		return values;
	}

	static FREObject toFREObject(Object value) throws Exception {
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			FREArray result = FREArray.newArray(array.length());
			for (int i = 0; i < array.length(); i++) {
				result.setObjectAt(i, toFREObject(array.get(i)));
			}
			return result;
		}
		if (value instanceof JSONObject) {
			// A plain ActionScript Object, with each property converted in turn.
			FREObject result = new FREObject("Object", null);
			for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext();) {
				String key = keys.next();
				result.setProperty(key, toFREObject(((JSONObject) value).get(key)));
			}
			return result;
		}
		if (value instanceof Boolean) {
			return FREObject.newObject((Boolean) value);
		}
		// An Integer stays an int; any other number, such as 3.5 or a Long like 5000000000,
		// becomes a double.
		if (value instanceof Integer) {
			return FREObject.newObject((Integer) value);
		}
		if (value instanceof Number) {
			return FREObject.newObject(((Number) value).doubleValue());
		}
		// Strings and anything else become their text, so JSONObject.NULL becomes the string null.
		return FREObject.newObject(String.valueOf(value));
	}

	static String toJSON(FREObject object) throws Exception {
		if (object == null) {
			return "null";
		}
		if (object instanceof FREArray) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < ((FREArray) object).getLength(); i++) {
				// Each element is turned into JSON text and read back as a value, so it nests
				// rather than going in as a quoted string.
				array.put(new JSONTokener(toJSON(((FREArray) object).getObjectAt(i))).nextValue());
			}
			return array.toString();
		}
		// An object that reports property names becomes a JSON object, converted name by name.
		if (object.getPropertyNames() != null) {
			JSONObject result = new JSONObject();
			for (String name : object.getPropertyNames()) {
				result.put(name, new JSONTokener(toJSON(object.getProperty(name))).nextValue());
			}
			return result.toString();
		}
		try {
			// Strings print JSON-quoted, with any escaped slashes restored, so urls read as
			// written.
			return JSONObject.quote(object.getAsString()).replace("\\/", "/");
		} catch (com.adobe.fre.FRETypeMismatchException e) {
			// A value that is not a string, such as a number or boolean, prints its own text.
			return object.toString();
		}
	}

	/** The contacts and media apps' data: the row the last answer gave, for any uri. */
	public static class AnswerProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores the uri, projection and selection; returns null before any answer has been
			// given.
			return gAnswerRow[0];
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Runs a calls file under Robolectric; see main. */
	@RunWith(RobolectricTestRunner.class)
	public static class Device {
		@Test
		public void run() throws Exception {
			// Both paths come in as system properties, because JUnit builds this class itself and
			// passes it no arguments.
			ExampleHost host = new ExampleHost(new File(System.getProperty("host.device")));
			BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("host.calls")));
			for (String line; (line = reader.readLine()) != null;) {
				// Blank lines are skipped here and never reach run.
				if (!line.trim().isEmpty()) {
					host.run(line);
				}
			}
			reader.close();
		}
	}

	/** Arguments: the calls file and the device folder. */
	public static void main(String[] args) {
		System.setProperty("host.calls", new File(args[0]).getAbsolutePath());
		System.setProperty("host.device", new File(args[1]).getAbsolutePath());
		// The device folder is created if missing, since it becomes external storage.
		new File(args[1]).mkdirs();
		Result result = JUnitCore.runClasses(Device.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.out.println("host failed: " + failure.getTrace());
		}
		// The exit code is 0 only if the run passed, with each failure's trace printed first.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
