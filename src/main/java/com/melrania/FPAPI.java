/*
 * Bridges a host game's Activity to four stacked web views (multiplayer, login, hub, alert) that
 * run the SDK's HTML interface, kept in one lazily created instance. Game-facing calls go through
 * doMethod onto the main thread and become JavaScript evaluated in a named layer by
 * webViewEvalCore, while calls coming back from a layer reach the game's delegate through
 * callAPIDelegate, or wait in a one-slot queue until setDelegate runs. The host must forward its
 * lifecycle, and onCreate has to come first because it sets the activity, the UI handler and the
 * stored app state that the other methods read. Layer views, visibility flags and frames live in
 * static arrays indexed by layer number, and refreshVisibility turns them into onUIOpen and
 * onUIComplete callbacks. Save-game records are kept in Storage as JSON holding client and server
 * values with their versions, and loadData reconciles the two.
 */
package com.melrania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fiksu.asotracking.FiksuIntegrationError;
import com.fiksu.asotracking.FiksuTrackingManager;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the completion delegate for asynchronous FPRequest calls, so both catalog and
 * push-registration responses arrive in onFPRequestComplete.
 */
public class FPAPI implements FPRequest.FPRequestDelegateInterface {
	private static final String TAG = "FPAPI";
	private static final String PLATFORM_TAG = "FingerprintConsoleMsg";

	public static final String HUB = "hub";
	public static final String LOGIN = "login";
	public static final String MULTIPLAYER = "multiplayer";

	public static final String ALERT = "alert";

	/**
	 * Key under which the hub button state is stored in Storage as "true" or "false";
	 * showHubButtonInternal and webViewReady both read it back.
	 */
	public static final String STORAGE_HUB_BUTTON = "bShowHubButton";
	public static final String STORAGE_HUB_BUTTON_SEPARATE_ACTIVITY = "bShowHubButtonImageView";

  private static final String playStorePackage = "com.android.vending";

	private APIDelegateBridge apiDelegateBridge;
	private Activity mActivity;
	private static Activity mFPActivity;
	private Handler uiHandler;
	/**
	 * Recreated on every onResume and its thread quit in onPause, so any work posted here between
	 * a pause and the next resume is lost.
	 */
	Handler workerHandler;
	private HandlerThread workerThread;
	protected FacebookWrapper facebookWrapper;
	
	private String mOnUICompleteDispatchQueuedWithMode = null;
	/**
	 * Stays null until getDelegateHandler first reads the stored bDelegateWorkerThread option;
	 * after that the choice is cached for the life of this instance.
	 */
	private Boolean useUIThreadDelegate = null;

	protected static final int LAYER_COUNT = 4;
	/**
	 * Static arrays shared by every caller and indexed by layer number; a null slot in gWebView
	 * means that layer is not created or has been destroyed.
	 */
	protected static FPWebView[] gWebView = new FPWebView[LAYER_COUNT];
	protected static boolean[] gbWebViewVisible = new boolean[LAYER_COUNT];
	/**
	 * Last frame applied to each layer without animation, or the initial view bounds set in
	 * restartWebViews; countAsOpen reads it for the hub.
	 */
	protected static Rect[] gSetFrame = new Rect[LAYER_COUNT];
	/**
	 * Mode handed to onUIComplete the next time the open-layer count drops to zero; it is cleared
	 * right after that callback.
	 */
	protected static String gNextUICompleteMode = null;
	/**
	 * Index of the layer that gets onShowNotification calls from webViewShow; -1 means no layer
	 * has registered.
	 */
	protected static int gShowNotificationTarget = -1;
	/**
	 * The position of each name sets its layer number: 0 multiplayer, 1 login, 2 hub, 3 alert.
	 * Code below uses the literals 1 and 2 for login and hub, and refreshVisibility brings layers
	 * to front in index order, so higher indices end up on top.
	 */
	protected static String[] names = { MULTIPLAYER, LOGIN, HUB, ALERT };
	/**
	 * Timestamp in seconds used to make page URLs unique; it stays -1 until restartWebViews first
	 * sets it.
	 */
	protected static long now = -1;
	/**
	 * Taken from the launching intent in onCreate and passed to the login layer through
	 * FPHandleUrl whenever login() runs.
	 */
	protected static String launchOptions = null;
	
	/**
	 * Holds at most one delegate call made before a delegate was set; a second call arriving
	 * before setDelegate replaces the first.
	 */
	private static JSONObject queuedAPIDelegateCall = null;
	private static JSONObject queuedOpenHubCall = null;
	
	private static boolean gFiksuInitialized = false;

	/**
	 * Set by activityWasStopped and activityWasPaused, then read and reset in onResume to tell a
	 * pause followed by a stop from a pause on its own.
	 */
	private boolean mActivityWasStopped, mActivityWasPaused;
	/**
	 * While true, onPause and onResume skip the updater run, the FPSuspend/FPResume calls and the
	 * analytics suspend/resume. pickContact sets it before leaving for another activity.
	 */
	protected static boolean bypassPauseResume = false;

	private LocalyticsWrapper mLocalyticsWrapper;
	/**
	 * True while web views restart without blocking; metric and metricScreen drop events in that
	 * state, and webViewReady clears the flag once all four layers report ready.
	 */
	private static boolean gbSuppressMetrics = false;
	/**
	 * Becomes true only when startSDKs has built the LocalyticsWrapper; until then metric calls
	 * are queued statically through LocalyticsWrapper.queueEvent.
	 */
	private boolean gbHaveLocalyticsId = false;
	private FPActivityLifecycleCallbacks fpActivityLifecycleCallbacks;

	private String mSDCardBaseLocation; 
	private boolean mbIsLandscape;
	private JSONObject mFPOptions;
	private boolean mbFPActivityRequested;
	private boolean mFPActivityResumed;	
	/**
	 * Set by loginInternal once launched. refreshVisibility and showFPActivity show a layer only
	 * when this and that layer's own visibility flag are both true.
	 */
	private boolean mbCanBeVisible;
	
 	/** 
 	 * signifies whether the FP SDKs have started or not
 	 */
 	private boolean mbDidStartSDKs = false; 
 	/**
 	 * Seconds value of the last catalog request; updateMetaData returns early within 60 seconds of
 	 * it.
 	 */
 	private long mLastMetaDataCheck = 0;
 	/**
 	 * Number of open layers counted by the last refreshVisibility; comparing it with the new count
 	 * detects the UI opening or closing.
 	 */
 	private int gVisibleCount = 0;
 	/**
 	 * Set by the onResume poll the first time all layers are initialized. A login() that arrives
 	 * earlier only sets pendingLogin, and the poll replays it.
 	 */
 	private boolean launched = false;
 	private boolean pendingLogin = false;

	private static FPAPI gInstance = null;

	private FPAPI() {}

	/**
	 * Creates the instance on the first call and returns the same one afterwards; static helpers
	 * reach instance state through this method.
	 */
	public static FPAPI get() {
		if(gInstance==null) {
			gInstance = new FPAPI();
		}
		return gInstance;
	}

/**
 * Sets mActivity and uiHandler, which almost every other method depends on, so it must run before
 * them. The Handler created below binds to the calling thread's looper, so calling this on the
 * main thread is what makes doMethod's posts land on the main thread.
 */
public void onCreate(Activity activity, JSONObject fpOptions) {
	// Output the native SDK version to log.
	fpLog('i', TAG, "Fingerprint SDK native version: " + FPVersion.FINGERPRINT_SDK2_VERSION);
	fpLog('i', TAG, "Fingerprint SDK build time: " + Config.BUILD_TIME);
	
	mActivity = activity;
	activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	// A system property applies to the whole process, so HTTP keep-alive is turned off for every
	// URL connection the app opens, not just the SDK's.
	java.lang.System.setProperty("http.keepAlive", "false");
	FileUtils.init(mActivity);
	Config.init();

	// Only built on API 14 or later, and only once even if onCreate runs again.
	if(fpActivityLifecycleCallbacks == null && Build.VERSION.SDK_INT >= 14) {
		fpActivityLifecycleCallbacks = new FPActivityLifecycleCallbacks();
	}

	ValidateGame.validateFingerprintAssetsAndManifestEntries();

	// The static flag limits initialization to once per process; after an integration error it
	// stays false, so the next onCreate tries again.
	if(!gFiksuInitialized) {
		try{
			FiksuTrackingManager.initialize(get().getActivity().getApplication());
			gFiksuInitialized = true;
		} catch(FiksuIntegrationError e) {
			fpLog('e', TAG, "Fingerprint SDK integration error: must add receiver for Fiksu to AndroidManifest.xml!");
		}
	}

	// Record the launch options, if any
	Bundle extras = activity.getIntent().getExtras();
	// launchOptions is only replaced when the intent carries the extra, so a value from an earlier
	// launch survives an intent without one.
	if (extras != null) {
		String launchOptionsTmp = extras.getString("launchOptions");
		if (launchOptionsTmp!=null) {
			launchOptions = launchOptionsTmp;
		}
	}
	// Cleared so that the next onResume poll treats the web views becoming ready as a fresh launch
	// and replays any pending login.
	launched = false;

	SendingScreen.create();
	uiHandler = new Handler();

	// set up storage
	Storage.setState("app", "model", android.os.Build.MODEL);
	Storage.setState("app", "device_id", DeviceId.get(activity));
	Storage.setState("app", "game_id", Config.GAME_ID);
	Storage.setState("app", "sdk_version", FPVersion.FINGERPRINT_SDK2_VERSION);
	Storage.setState("app", "bPartnerMode", Boolean.toString(Config.GetIsPartnerModeEnabled()));

	mFPOptions = fpOptions;
	
	// Each option is written to Storage as "true" or "false" for later reads, for example
	// bDelegateWorkerThread in getDelegateHandler; only bLandscape is also kept in a field.
	setBooleanOption(fpOptions, "bMultiplayer");
	mbIsLandscape = setBooleanOption(fpOptions, "bLandscape");
	setBooleanOption(fpOptions, "bPracticeRound");
	setBooleanOption(fpOptions, "bSuppressPauseScreen");
	setBooleanOption(fpOptions, "bDeferredRegistration");
	setBooleanOption(fpOptions, "bCrossPromoOnly");
	setBooleanOption(fpOptions, "bDelegateWorkerThread");


	// The partner key is stored before the server check below reads it back from Storage.
	String partnerKey = "sylvan";
	Storage.setState("app", "partner", partnerKey);
	fpLog('i', TAG, "Fingerprint SDK partner: " + partnerKey);


	// based on the partner value, ensure the correct production server is set
	String partner = Storage.getState("app", "partner");

	// In production a cached server is kept only if it begins with "http" and fits the partner;
	// otherwise the default is written. Outside production the default always overwrites the
	// cached value.
	if (Config.PRODUCTION) {
		String server = Storage.getState("app", "server");


		if (server != "" && server != null) {
			int r = server.indexOf("http");
			if (r != 0) {
				server = "";
			}
		}
		
		if (server != "" && server != null) {
			// Each prod/qa pair below belongs to one partner key; a cached server from a pair
			// whose key differs from the current partner marks a mismatch. A server outside every
			// listed pair passes unchanged.
			boolean partnerAndProdServerMatches = true;

			if ((server.equals("https://partner-a-prod.example") ||
				 server.equals("https://partner-a-qa.example"))
				&& partner.equals("fingerprint") == false) {
				partnerAndProdServerMatches = false;
			}

			if ((server.equals("https://partner-b-prod.example") ||
				 server.equals("https://partner-b-qa.example"))
				&& partner.equals("astro") == false) {
				partnerAndProdServerMatches = false;
			}

			if ((server.equals("https://partner-c-prod.example") ||
				 server.equals("https://partner-c-qa.example"))
				&& partner.equals("sylvan") == false) {
				partnerAndProdServerMatches = false;
			}

			if ((server.equals("https://partner-d-prod.example") ||
			 	 server.equals("https://partner-d-qa.example"))
			 	&& partner.equals("cricket") == false) {
				partnerAndProdServerMatches = false;
			}
			
			if ((server.equals("https://partner-e-prod.example") ||
			 	 server.equals("https://partner-e-qa.example"))
			 	&& partner.equals("astrogamer") == false) {
				partnerAndProdServerMatches = false;
			}

			if ((server.equals("https://partner-f-prod.example") ||
			 	 server.equals("https://partner-f-qa.example"))
			 	&& partner.equals("backyard") == false) {
				partnerAndProdServerMatches = false;
			}
			
			if (partnerAndProdServerMatches == false) {
				// Nulling the server lets the block below write the default, and the alert tells
				// the user the cached value was reset.
				server = null;
				showAlert("The locally-cached server value doesn't match the partner. Resetting the server value.");
			}
		}

		if (server == "" || server == null) {
			Storage.setState("app", "server", Config.GetDefaultServer());
		}
	} else {
		Storage.setState("app", "server", Config.GetDefaultServer());
	}

	Storage.setState("app", "bUseUpdater", Boolean.toString(false));

	// Shown before the updater and SDK start-up below run, so the splash covers the rest of
	// initialization.
	SendingScreen.showNativeSplash();

	Storage.getStorageFilePath("game/");
	Storage.setState("app", "bHasEmbeddedStore", "false"); 

	try {
		fpLog('i', TAG, "Fingerprint SDK hub versions:" + Updater.getVersions().toString(2));
	} catch (JSONException e) {
		e.printStackTrace();
	}
	
	fpLog('i', TAG, "Environmental info:" +
			"\nAPI level: " + Build.VERSION.SDK_INT +
			"\nManufacturer: " + Build.MANUFACTURER + 
			"\nModel: " + Build.MODEL + 
			"\nHardware: " + Build.HARDWARE + 
			"\nProduct: " + Build.PRODUCT +
			"\nStorage state: " + Environment.getExternalStorageState() + 
			"\nFingerprint cache dir: " + FileUtils.getFpNonAssetsPath());
	
	// Either starts analytics from cached ids or sends a catalog request whose response calls
	// startSDKs again.
	startSDKs();

	NativeUpdater.run(true, false);
	
}

public void activityWasStopped() {
	mActivityWasStopped = true;
}

public void activityWasPaused() {
	mActivityWasPaused = true;
}

public void activityWasResumed() {
}

public void setFPActivityResumed(boolean fpActivityResumed) {
	mFPActivityResumed = fpActivityResumed;
}

public boolean isFPActivityResumed() {
	return mFPActivityResumed;
}

public void clearOpenHubRequest() {
	queuedOpenHubCall = null;
}

public JSONObject getQueuedOpenHubRequest() {
	return queuedOpenHubCall;
}

/**
 * A new HandlerThread is needed each time because onPause quits the previous one and a quit looper
 * cannot be restarted.
 */
public void recreateWorkerHandler() {
	workerThread = new HandlerThread("fpworker");
	workerThread.start();
	workerHandler = new Handler(workerThread.getLooper());
}

/**
 * Layers whose slot is null are skipped, so this can run after some layers have been destroyed.
 */
public void reattachWebViews() {
	for(int i = 0; i < names.length; ++i) {
		FPWebView wv = gWebView[i];
		if(wv!=null) {
			wv.reattach();
		}
	}
}

public void onResume(Activity activity) {
	// these flags tell if onResume() was preceded by onPause + onStop
	// or just onPause; with only onPause the pause/resume handling is bypassed.
	// this only matters for API levels >= 14.
	if(Build.VERSION.SDK_INT>=14) {
		// Examples: paused then stopped gives false, so the full resume work runs; paused without
		// a stop gives true, so it is skipped. A true value set earlier, as by pickContact, is
		// kept either way.
		if(!bypassPauseResume) {
			if(mActivityWasStopped) {
				bypassPauseResume = false;
			} else if (mActivityWasPaused) {
				bypassPauseResume = true;
			}
		}
		mActivityWasStopped = false;
		mActivityWasPaused = false;
	}

	// Has to come before the postDelayed below, because the worker thread from the last onPause
	// has been quit.
	recreateWorkerHandler();


	// skip the resume work if pause/resume handling is bypassed
	if(!bypassPauseResume) {
		NativeUpdater.run(false, false);
		if(gbHaveLocalyticsId) {
			mLocalyticsWrapper.resume();
		}
	}

	Storage.setState("app", "versions", Updater.getVersions().toString());

	// work around lifecycle weirdness
	final boolean bypassPauseResumeFinal = bypassPauseResume;
	bypassPauseResume = false;
	
	// wait until all web views are initialized, polling every 100 ms
	workerHandler.postDelayed(new Runnable() {
    	public void run() {
    		if(webViewsInitialized()) {

				if(!launched) {
					launched = true;
					if(pendingLogin) {
						// login() goes through doMethod, so the worker thread blocks here until
						// the main thread has run it.
						login();
					}
				}
				else if(!bypassPauseResumeFinal) {
					// Sends at most one catalog request per 60 seconds.
					updateMetaData();
					Storage.setState("app", "versions", Updater.getVersions().toString());
					reattachWebViews();
					// FPResume must be called on the UI thread
					uiHandler.post(new Runnable() {
						public void run() {
							webViewEvalNoReturnValue(LOGIN, "FPResume()");
						}
					});
				}

			} else {
				workerHandler.postDelayed(this, 100);
			}
		}
	}, 100);
  
}
	
/**
 * The skipped path mirrors onResume, so a bypassed pause is not followed by a mismatched FPResume.
 */
public void onPause() {
	// skip the pause work if pause/resume handling is bypassed
	if(!bypassPauseResume) {
		NativeUpdater.run(false, true);
		webViewEvalNoReturnValue(LOGIN, "FPSuspend()");
		if(gbHaveLocalyticsId) {
			mLocalyticsWrapper.suspend();
		}
	}
	FileUtils.freeZipCache();

	// HandlerThread.quit drops pending messages, so a readiness poll that has not finished is
	// discarded and onResume starts a new one.
	workerThread.quit();
}

public void onDestroy() {
	// destroyWebView only logs for empty slots, so this can run whether or not the layers exist.
	for(int i=0; i<gWebView.length; i++) {
		destroyWebView(i);
	}
}

public boolean onBackPressed() {
  return doMethod(new FingerprintMethod<Boolean>() {
		public Boolean run() {
			return FPAPI.this.onBackPressedInternal();
		}
	});
}

/**
 * Walks from alert (3) down to multiplayer (0) and asks only the top open layer. Any result other
 * than the exact string "false", including "" from a layer that is not ready, counts as handled.
 * On "false" the hub gets hubButtonPressed if it is open; otherwise false tells the host to do its
 * own back handling.
 */
public boolean onBackPressedInternal() {
	// give layers a chance to handle back button (top first)
	boolean handled = true;
	String returnVal = "false";
	for(int i=LAYER_COUNT-1; i>=0; i--) {
		// if a layer is visible, call its back button handler
		// and break out, so that once it's been handled
		// lower layers won't be called
		if(countAsOpen(i))
		{
			returnVal = FPAPI.webViewEval(names[i], "onBackButton()");
			
			break;
		}
	}
	
	// if no one handled it, then call the hub back button handler
	// unless it's closed too, in which case it's not handled
	if(returnVal.compareTo("false")==0) {
		// 2 is the hub's index in names.
		if(countAsOpen(2))
		{
			// Tell hub that hub button was pressed
			FPAPI.webViewEvalNoReturnValue(HUB, "hubButtonPressed()");
		}
		else {
			handled = false;
		}
	}
	
	return handled;
}

public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Request codes follow the shim activity: 1 is the contact pick set in pickContact, and 3 is
	// video capture.
	switch(requestCode) {

		case 1:
			if(data!=null) {
				handlePickedContact(data);
			} else {
				fpLog('e', TAG, "Failed to pick contact");
			}
			break;
			
		case 3:
			if(data!=null) {
				Uri videoUri = data.getData();
				String uriString = videoUri.toString();
				FPVideoCapture.handleCapturedVideo(uriString);
			} else {
				fpLog('e', TAG, "Failed to capture video");
			}
			break;

		default:
			fpLog('w', TAG, "Unrecognized request code");
			break;
	}
}

// *** fingerprint api methods called from user's game ****

/***
 * saves the delegate for future callbacks
 * 
 * @param apiDelegate
 */
public void setDelegate(final FingerprintAPIDelegate apiDelegate) {
	doMethod(new FingerprintMethod<Void>() {
		public Void run() {
			FPAPI.this.setDelegateInternal(apiDelegate);
			return null; 
		}
	});
}

/**
 * Installs the new bridge first so that the replayed queued call finds a delegate and is invoked
 * rather than queued again.
 */
private void setDelegateInternal(final FingerprintAPIDelegate apiDelegate){
	apiDelegateBridge = new APIDelegateBridge(apiDelegate);
	dequeueAPIDelegateCall();
}

/***
 * shows the login screen. if games pass launch options they get processed here
 */
public void login(){
	doMethod(new FingerprintMethod<Void>() {
		public Void run() {
			// it's important that launch options be handled AFTER login is called since it depends
			// on the login UI being available.
			if(launchOptions!=null) {
				webViewEvalNoReturnValue(LOGIN, "FPHandleUrl(" + JSONObject.quote(launchOptions) + ")");
			}
			FPAPI.this.loginInternal();
			return null; 
		}
	});
}

/**
 * Before launch the request is only remembered; the onResume poll calls login() again once every
 * layer is ready.
 */
private void loginInternal() {
	if(launched) {
		mbCanBeVisible = true;
		refreshVisibility();
	} else {
		pendingLogin = true;
	}
}

/***
 * opens the desired hub screen with the given data
 * 
 * @param mode - "target:mode" or just the mode for the hub
 * @param jsonObject - data passed to the hub
 */
public void openHub(final String mode, final JSONObject jsonObject) {
	doMethod(new FingerprintMethod<Void>() {
		public Void run() {
			FPAPI.this.openHubInternal(mode, jsonObject);
			return null;
		}
	});
}

public void storePushNotificationToken(final String GCMRegId){
	doMethod(new FingerprintMethod<Void>() {
		public Void run() {
			FPAPI.this.storePushNotificationTokenInternal(GCMRegId);
			return null;
		}
	});
}

/**
 * The device's token gets a "GCM_" prefix. The reply goes to onFPRequestComplete, the same handler
 * the catalog request uses, and any exception is only logged at debug level.
 */
private void storePushNotificationTokenInternal(String GCMRegId)
{
	JSONObject d = new JSONObject(); 
	try{
		d.put("command", "register");	
		d.put("game_id", Storage.getState("app", "game_id"));
		d.put("device_id",  Storage.getState("app", "device_id"));
		d.put("token", "GCM_"+GCMRegId);
		FPRequest.requestAsynchronous("RegisterPushNotification", d, this);
	}
	catch(Exception e){
		FPAPI.fpLog('d', TAG, "Fingerprint: stroePushNotification exception " + e);
	}
}

/**
 * "login:profile" sends openHub("profile", ...) to login. A mode without a colon is the hub's
 * mode.
 */
private void openHubInternal(String mode, JSONObject jsonObject) {
	// Example: "login:profile" gives target "login" and evaluates openHub("profile", {...}) there;
	// "store" gives target "hub" and mode "store". Only the first colon splits.
	String target = HUB;

	int r = mode.indexOf(":");
	String newMode = mode;
	if (r != -1) {
		target = mode.substring(0, r);
		newMode = mode.substring(r + 1);
	}

	String js = "openHub(\"" + newMode + "\", " + jsonObject.toString() + ")";
	webViewEvalNoReturnValue(target, js);
}

public void showHubButton(final boolean bShow) {
	doMethod(new FingerprintMethod<Void>() {
		public Void run() {
			FPAPI.this.showHubButtonInternal(bShow);
			return null;
		}
	});
}

/**
 * Compares against the stored state, not the hub's own state. Boolean.parseBoolean(null) is false,
 * so with nothing stored a showHubButton(false) call changes nothing and sends no JavaScript.
 */
private void showHubButtonInternal(boolean bShow) {
	String hubButtonState = Storage.getState("app",
			STORAGE_HUB_BUTTON);
	boolean hubButtonShowing = Boolean.parseBoolean(hubButtonState);
	if (hubButtonShowing != bShow) {
		Storage.setState("app", STORAGE_HUB_BUTTON,
				bShow ? "true" : "false");
		webViewEvalNoReturnValue(HUB, "showHubButton(" + bShow + ")");
	} else {
		fpLog('w', TAG, "Hub button is already in the requested state so not calling into JS");
	}
}

public void sendMessage(final String templateID, final JSONObject jsonObject, final boolean bInteractive) {
	doMethod(new FingerprintMethod<Void>() {
		public Void run() {
			FPAPI.this.sendMessageInternal(templateID, jsonObject, bInteractive);
			return null;
		}
	});
}

private void sendMessageInternal(String templateID, JSONObject jsonObject, boolean bInteractive) {
	String js = "sendMessage(\"" + templateID + "\"," + jsonObject + ","
			+ (bInteractive ? "true" : "false") + ")";
	webViewEvalNoReturnValue(LOGIN, js);
}

public void metric(final String metricID, final JSONObject jsonObject) {
	doMethod(new FingerprintMethod<Void>() {
		public Void run() {
			FPAPI.this.metricInternal(metricID, jsonObject);
			return null;
		}
	});
}

private void metricInternal(String metricID, JSONObject jsonObject) {
	// While suppressed, events are dropped rather than queued, so nothing is sent for them later.
	if(gbSuppressMetrics) {
		return;
	}
	
	// With an analytics id the event goes out at once; without one it waits in the static queue,
	// with code 0 marking an event tag and 1 a screen tag.
	if(gbHaveLocalyticsId) {
		mLocalyticsWrapper.tagEvent(metricID, jsonObject);
	}
	else {
		// 0 = tag event
		LocalyticsWrapper.queueEvent(0, metricID, jsonObject);
	}
}

public void metricScreen(final String screenID) {
	doMethod(new FingerprintMethod<Void>() {
		public Void run() {
			FPAPI.this.metricScreenInternal(screenID);
			return null;
		}
	});
}

private void metricScreenInternal(String screenID) {
	if(gbSuppressMetrics) {
		return;
	}

	if(gbHaveLocalyticsId) {
		mLocalyticsWrapper.tagScreen(screenID);
	}
	else {
		// 1 = tag screen
		LocalyticsWrapper.queueEvent(1, screenID, null);
	}
}

public void reportProgress(final String progressID, final JSONObject jsonObject) {
	doMethod(new FingerprintMethod<Void>() {
		public Void run() {
			FPAPI.this.reportProgressInternal(progressID, jsonObject);
			return null;
		}
	});
}

private void reportProgressInternal(String progressID,
		JSONObject jsonObject) {
	String js = "reportProgress(\"" + progressID + "\", " + jsonObject + ")";
	webViewEvalNoReturnValue(LOGIN, js);
}

public void awardFingerprintPoints(final int points) {
	doMethod(new FingerprintMethod<Void>() {
		public Void run() {
			FPAPI.this.awardFingerprintPointsInternal(points);
			return null;
		}
	});
}

private void awardFingerprintPointsInternal(int points) {
	webViewEvalNoReturnValue(LOGIN, "awardFingerprintPoints(" + points + ")");
}

public static void setAvatarDescriptionCache(String avatarDescription) {
	Storage.setValue("avatarDescriptionCache", avatarDescription);
}

/**
 * Keys already present keep their values, and errors from put are ignored.
 */
public static void addIfMissing(JSONObject o, String key, Object value) {
	try {
		if (!o.has(key)) {
			o.put(key, value);
		}
	} catch (Exception e) {
	}
}

/***
 * 
 * @return avatar description json object
 * Returns a cached or default guest avatar object if the avatar web view is not up yet.
 */
public JSONObject avatarDescription() {
	// get data from the web view, if we can
	JSONObject o = doMethod(new FingerprintMethod<JSONObject>() {
		public JSONObject run() {
			return FPAPI.this.avatarDescriptionInternal();
		}
	});

	// if that didn't work, fill in a default object
	if (o == null) {
		// use old stored cache if present, otherwise fill in the default cache
		String s = Storage.getValue("avatarDescriptionCache");
		// Any parse exception, including one from a missing cached value, is swallowed and leaves
		// o null, so an empty object is used instead.
		try {
			o = new JSONObject(s);
		} catch (Exception e) {
		}
		if (o == null)
			o = new JSONObject();

		// Only missing keys are filled, so a partial cached avatar keeps its own fields and gets
		// defaults for the rest.
		addIfMissing(o, "bGuest", true);
    /**
     * When a fake guest avatar is constructed here, use "Guest" for the
     * name, instead of trying to read the device's name.
     */
		addIfMissing(o, "name", "Guest");

		// this is a guest, so fill in a default 'kid' avatar
		addIfMissing(o, "hair", "red");
		addIfMissing(o, "eyes", "black");
		addIfMissing(o, "id", "boy1");
		addIfMissing(o, "friends", new JSONArray());
		addIfMissing(o, "language", "en");
		String partner = Storage.getState("app", "partner");
		if(partner==null) {
			partner = "unknown";
		}
		addIfMissing(o, "partner", partner);
		addIfMissing(o, "bHasKidsOrFamily", false);
		addIfMissing(o, "bPremium", false);
	} else {
		// avatar creator worked, store for later
		Storage.setValue("avatarDescriptionCache", o.toString());
	}

	return o;
}

/**
 * webViewEval returns "" when the login layer is absent or not ready; "" fails to parse, so this
 * returns null and avatarDescription falls back to the cache or guest defaults.
 */
private JSONObject avatarDescriptionInternal() {
	String returnString = FPAPI.webViewEval(LOGIN, "avatarDescription()");
	JSONObject avatarDescriptionObject;
	try {
		avatarDescriptionObject = new JSONObject(returnString);
	} catch (Exception e) {
		fpLog('e', TAG, "unable to parse avatar description string <" + returnString + ">:", e);
		avatarDescriptionObject = null;
	}

	return avatarDescriptionObject;
}

public void saveData(final String dataID, final JSONObject jsonObject) {
	doMethod(new FingerprintMethod<Void>() {
		public Void run() {
			FPAPI.this.saveDataInternal(dataID, jsonObject);
			return null;
		}
	});
}

/**
 * Asks the login layer for the storage key of dataID, loads the existing record, sets or removes
 * client_value, marks it modified, then stores it and sends it to the login layer. An exception
 * before saveDataCore leaves storage untouched.
 */
private void saveDataInternal(String dataID, Object data) {
	try {
		String key;
		String js = "FPGameDataGetKey(\"" + dataID + "\")";
		key = FPAPI.webViewEval(LOGIN, js);

		String state = Storage.getValue(key);

		JSONObject o;
		if (state != null) {
			o = new JSONObject(state);
		} else {
			o = new JSONObject();
		}

		if (data != null) {
			o.put("client_value", data);
			// Version is in seconds, e.g. 5000 ms gives 5; loadDataInternal compares it with
			// server_version.
			long now = (new Date()).getTime() / 1000;
			o.put("client_version", now);
		} else {
			o.remove("client_value");
		}

		o.put("bModified", true);

		saveDataCore(key, dataID, o, true);
	} catch (Exception e) {
	}
}

public JSONObject loadData(final String dataID) {
	return doMethod(new FingerprintMethod<JSONObject>() {
		public JSONObject run() {
			return (JSONObject)FPAPI.this.loadDataInternal(dataID);
		}
	});
}

/**
 * Returns client_value unless the server version is newer. Example: client_version 100,
 * server_version 120. Without local edits the server value wins; with bModified the delegate's
 * onResolve picks. If the result's text equals the server's, bModified becomes false and nothing
 * is sent; otherwise the merged record is stored and sent. Any exception, such as a value that is
 * not a JSONObject, gives null.
 */
private Object loadDataInternal(String dataID) {
	Object resolved = null;

	try {
		String key;
		String js = "FPGameDataGetKey(\"" + dataID + "\")";
		key = FPAPI.webViewEval(LOGIN, js);

		String state = Storage.getValue(key);

		JSONObject o;
		if (state != null) {
			o = new JSONObject(state);
		} else {
			o = new JSONObject();
		}

		// optInt reads the versions as ints, and a missing field gives 0.
		long client_version = o.optInt("client_version");
		Object client_value = o.opt("client_value");
		long server_version = o.optInt("server_version");
		Object server_value = o.opt("server_value");
		boolean bModified = o.optBoolean("bModified");
		resolved = client_value;

		if (server_version > client_version) {
			resolved = server_value;

			if (bModified) {
				resolved = apiDelegateBridge.onResolve(dataID, (JSONObject) server_value, (JSONObject) client_value);
			}

			String server_value_str = server_value.toString();
			String resolved_value_str = resolved.toString();
			if (server_value_str.compareTo(resolved_value_str) != 0) {
				bModified = true;
			} else {
				bModified = false;
			}

			// Moving client_version up to server_version stops the same server value from being
			// resolved again on the next load.
			o.put("client_version", server_version);
			o.put("client_value", resolved);
			o.put("bModified", bModified);

			saveDataCore(key, dataID, o, bModified);
		}

	} catch (Exception e) {
		resolved = null;
	}

	return resolved;
}

public void deleteData(final String dataID) {
	doMethod(new FingerprintMethod<Void>() {
		public Void run() {
			FPAPI.this.deleteDataInternal(dataID);
			return null;
		}
	});
}

private void deleteDataInternal(String dataID) {
	// Goes back through the public saveData with null, which removes client_value but still stores
	// and sends the record as modified.
	saveData(dataID, null);
}

public int upload(final String fileSuffix, final byte[] byteArray) {
  return doMethod(new FingerprintMethod<Integer>() {
		public Integer run() {
			return FPAPI.this.uploadInternal(fileSuffix, byteArray);
		}
	});
}

private int uploadInternal(String fileSuffix, byte[] byteArray) {
  String deviceID = DeviceId.get(mActivity);
  return UploadData.upload(byteArray, deviceID, fileSuffix, apiDelegateBridge);
}

public void sendMove(final JSONObject jsonObject) {
  doMethod(new FingerprintMethod<Void>() {
		public Void run() {
			FPAPI.this.sendMoveInternal(jsonObject);
			return null;
		}
	});
}

private void sendMoveInternal(JSONObject move) {
	String s = "sendMove(" + move.toString() + ")";
	webViewEvalNoReturnValue(MULTIPLAYER, s);
}

public void parentGate(final JSONObject jsonObject) {
  doMethod(new FingerprintMethod<Void>() {
		public Void run() {
			FPAPI.this.parentGateInternal(jsonObject);
			return null;
		}
	});
}

private void parentGateInternal(JSONObject details) {
	String s = "DoNativeParentGate(" + details.toString() + ")";
	webViewEvalNoReturnValue(HUB, s);
}

public void setResolveResult(final String result) {
  doMethod(new FingerprintMethod<Void>() {
		public Void run() {
			// todo - implement non-blocking function that sets the result of a resolve call
			return null;
		}
	});
}

// *** internal functions ****

protected static <T> T doMethod(FingerprintMethod<T> method) {
	// don't repost if already on UI thread
	T o;
	// On the main thread the method runs inline. From any other thread it is posted to uiHandler
	// and the caller blocks on the latch until the main thread has run it, so it must not be
	// called from a thread the main thread is itself waiting on.
	if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
		o = method.run();
	} else {
		FPCountDownLatch l = new FPCountDownLatch("FPAPI.doMethod", 1);
		Handler uiHandler = FPAPI.get().getUIHandler();
		FingerprintMethodRunnable<T> runnable = new FingerprintMethodRunnable<T>(l, method);
		uiHandler.post(runnable);
		l.awaitWithWarnings();
		// Reading mResult after the latch wait sees the value written before countDown, because
		// CountDownLatch orders those actions.
		o = runnable.mResult;
	}
	return o;
}

protected interface FingerprintMethod<T> {
	public T run();
}

protected static class FingerprintMethodRunnable<T> implements Runnable {
	FPAPI.FingerprintMethod<T> mMethod;
	CountDownLatch mLatch;
	T mResult;

	FingerprintMethodRunnable(CountDownLatch latch, FPAPI.FingerprintMethod<T> method) {
		mLatch = latch;
		mMethod = method;
	}

	public void run() {
		// The result is stored before the count drops, which is what lets doMethod read it once
		// await returns.
		mResult = mMethod.run();
		mLatch.countDown();
	}
}

public static void fpLog(String logString) {
	fpLog('i', TAG, "!!! " + logString);
}

public static void fpLog(char charPriority, String callerTag, String logString){
	fpLog(charPriority, callerTag, logString, null);
}

/**
 * The priority is matched without regard to case. 'd' and 'v' messages appear only when
 * Config.DEBUG_LOGGING is set; any other character logs nothing. The tag becomes, for example,
 * "FingerprintConsoleMsg:FPAPI".
 */
public static void fpLog(char charPriority, String callerTag, String logString, Throwable exception) {
	// The following tag formatting enables log prefix-level filtering of console messages.
	// Adding PLATFORM_TAG to the tag enables simpler file/path-specific console filtering.
	String logTag = PLATFORM_TAG + ":" + callerTag;
	switch(Character.toLowerCase(charPriority)) {
		case 'd':
			if(Config.DEBUG_LOGGING) {
				if(exception == null) {
					Log.d(logTag, logString);
				}
				else {
					Log.d(logTag, logString, exception);
				}
			}
			break;
		case 'v':
			if(Config.DEBUG_LOGGING) {
				if(exception == null) {
					Log.v(logTag, logString);
				}
				else {
					Log.v(logTag, logString, exception);
				}
			}
			break;
		case 'i':
			if(exception == null) {
				Log.i(logTag, logString);
			}
			else {
				Log.i(logTag, logString, exception);
			}
			break;
		case 'w':
			if(exception == null) {
				Log.w(logTag, logString);
			}
			else {
				Log.w(logTag, logString, exception);
			}
			break;
		case 'e':
			if(exception == null) {
				Log.e(logTag, logString);
			}
			else {
				Log.e(logTag, logString, exception);
			}
			break;
	}
}

/**
 * setBooleanOption - set a boolean state from the FPOptions
 * @param name name of the boolean property as it will be set in the storage
 * getState("app", name)
 * @return returns the saved boolean state (reference FPOptions Keyword)
 */
private boolean setBooleanOption(JSONObject fpOptions, String name) {
	// Examples: "TRUE" and "1" give true; "yes", "0" or a missing key (read as "") give false. A
	// JSON boolean true is read by optString as "true".
	String raw = fpOptions.optString(name, "");
	String value = raw.toLowerCase();
	boolean bOption = value.equals("1") || value.equals("true");
	FPAPI.fpLog('i', TAG, "setBooleanOption " + name + ": " + bOption + " (raw: " + value + ")");
	Storage.setState("app", name, bOption ? "true" : "false");
	return bOption;
}

protected Handler getDelegateHandler() {
	if(useUIThreadDelegate == null) {
		if(Storage.getState("app", "bDelegateWorkerThread").equals("true")) {
			useUIThreadDelegate = false;
			fpLog('d', TAG, "using worker thread for delegate calls");
		}
		else { // default
			useUIThreadDelegate = true;
		}
	}

	// The worker handler returned here is the one recreated on each onResume.
	if(useUIThreadDelegate==false) {
		return workerHandler;
	}
	else {
		return uiHandler;
	}
}

// 0 = multiplayer, 1 = login, 2 = hub, 3 = alert
private static int getCurrentWebViewIndex() {
	// FPWebView records which layer is making the current native call; -1 means the call does not
	// come from a layer.
	FPWebView webView = FPWebView.gCurrentNativeCallWebView;
	if(webView!=null) {
		return webView.getIndex();
	}
	else {
		return -1;
	}
}

private static String getCurrentWebViewName() {
	FPWebView webView = FPWebView.gCurrentNativeCallWebView;
	if(webView!=null) {
		return names[webView.getIndex()];
	}
	else {
		return "";
	}
}

private static FPWebView getWebViewByName(String name) {
	// "self" resolves to the calling layer; an unknown name gives null.
	if(name.equals("self")) {
		return FPWebView.gCurrentNativeCallWebView;
	}

	for(int i=0; i<LAYER_COUNT; i++) {
		if(name.equals(names[i])) {
			return gWebView[i];
		}
	}
	return null;
}

/**
 * True only when all four slots exist and each reports itself initialized; the loop stops at the
 * first empty slot.
 */
private static boolean webViewsInitialized() {
	boolean webViewsInitialized = true;
	for(int i=0; i<LAYER_COUNT; i++) {

		FPWebView fpWebView = gWebView[i];

		if(fpWebView != null) {
			webViewsInitialized &= fpWebView.isInitialized();
		} else {
			webViewsInitialized = false;
			break;
		}
	}
	return webViewsInitialized;
}

/**
 * Each layer calls this once its page is ready. When the last of the four becomes ready, the
 * starting-views block ends, metrics are re-enabled, and the stored hub button state is pushed to
 * the hub, with "false" when nothing is stored.
 */
public static void webViewReady() {
	FPWebView.gCurrentNativeCallWebView.setInitialized();
	// if all web views are initialized, do post init stuff
	if(webViewsInitialized()) {

		SendingScreen.setStartingWebViews(Boolean.FALSE);
		gbSuppressMetrics = false;

		// after web views are all up, set initial hub button state
		String hubButtonState = Storage.getState("app", STORAGE_HUB_BUTTON);
		if(hubButtonState==null) {
			hubButtonState = "false";
		}
		FPAPI.webViewEvalNoReturnValue(HUB, "showHubButton("+hubButtonState+")");
	}
}

public static Boolean webViewIsReady(String name) {
	FPWebView webView = getWebViewByName(name);
	if(webView!=null) {
		return webView.isInitialized();
	}
	else {
		return false;
	}
}

public static int webIndexFromName(String name) {
	// Returns -1 for any name not in names, including "self".
	int n = -1;
	for(int i=0; i<LAYER_COUNT; i++) {
		if(names[i].equals(name)) {
			n = i;
			break;
		}
	}

	return n;
}

public static void webViewShow(String name, Boolean bShow) {
	if(name.equals("self")) {
		name = getCurrentWebViewName();
	}

	// An unknown name changes no flag but still refreshes visibility and still notifies the
	// registered layer.
	int n = webIndexFromName(name);
	if(n!=-1) {
		gbWebViewVisible[n] = bShow;
	}

	get().refreshVisibility();

	if(gShowNotificationTarget!=-1) {				
		FPWebView targetWebView = gWebView[gShowNotificationTarget];
		String js = "onShowNotification(\"" + name + "\", " + bShow + ")";
		targetWebView.evalNoReturnValue(js);
	}		
}

/**
 * @return boolean signifying whether the FP activity can be visible in this state of the lifecycle 
 * methods (ie. onResume). These conditions can be true but the activity can still be invisible if
 * the individual web views are not visible.
*/
public boolean canBeVisible() {
	return mbCanBeVisible;
}

// a layer counts as open if its web view exists and is visible
private boolean countAsOpen(int webViewIndex) {
	// A layer counts as open when it exists and is VISIBLE. The hub also needs more than a quarter
	// of its frame on screen on both axes. Example: frame left -300, right 100 gives width 400;
	// 100 is not more than 400/4 = 100, so the hub is closed.
	boolean isOpen = false;
	if(gWebView[webViewIndex]!=null) {
		isOpen = gWebView[webViewIndex].getVisibility()==View.VISIBLE;
	
		if(isOpen && names[webViewIndex].compareTo(HUB)==0) {
			// make the hub a special case so that if it's
			// almost off the screen, it doesn't count as open
			Rect r = gSetFrame[webViewIndex];
	
			boolean xOnScreen = false;
			boolean yOnScreen = false;
	
			int viewWidth = r.right-r.left;
			// The frame's right edge is taken as the visible width, so this measures how far the
			// view reaches past x = 0.
			int xOnScreenAmount = r.right;
			if(xOnScreenAmount > viewWidth/4) {
				xOnScreen = true;
			}
	
			int viewHeight = r.bottom-r.top;
			int yOnScreenAmount = (gWebView[webViewIndex].getBottom() - r.top);
			if(yOnScreenAmount > viewHeight/4) {
				yOnScreen = true;
			}			
	
			isOpen = (xOnScreen && yOnScreen);
		}
	}

	return isOpen;
}

/**
 * Shows or hides each layer, counts open ones, and fires a callback only on a transition: from 0
 * to 1 or more calls onUIOpen, from 1 or more to 0 calls onUIComplete. Going from 2 open to 1
 * fires nothing.
 */
public void refreshVisibility() {
	int openPost = 0;
	for(int i=0; i<LAYER_COUNT; i++) {
		if(gWebView[i]!=null) {
			if(mbCanBeVisible && gbWebViewVisible[i]) {
				gWebView[i].show(true);
				gWebView[i].bringToFront();
			}
			else {
				gWebView[i].show(false);
			}
		}
		// Counted after the show/hide above, so the count reflects the state just applied.
		if (countAsOpen(i)) {
			openPost += 1;
		}
	}

	// if we go from zero to non-zero open, we consider the UI open
	if(gVisibleCount==0 && openPost > 0) {
		apiDelegateBridge.onUIOpen();
	}

	// if we have 0 open views we consider the UI closed and we issue a callback
	// w/ any required data passed along
	else if(openPost == 0 && gVisibleCount > 0)
	{  
		String mode = gNextUICompleteMode;
		// onUIComplete gets "" when no mode was set with setNextUICompleteMode.
		if(mode==null) {
			mode = "";
		}

		apiDelegateBridge.onUIComplete(mode);

		// after delegate is called, clear this member (indicating we're done
		// with it for now)
		gNextUICompleteMode = null;
	}

	gVisibleCount = openPost;

	SendingScreen.refreshVisibility();
}

public boolean isFPActivityRequested() {
	return mbFPActivityRequested;
}

public boolean getBypassPauseResume() {
	return bypassPauseResume;
}

public void showFPActivity(boolean bShow){
	// cannot set same state
	if ((bShow || mbFPActivityRequested) && !(bShow && mbFPActivityRequested)) {
		
		mbFPActivityRequested = bShow;

		if(bShow && (apiDelegateBridge != null)) {
			apiDelegateBridge.onUIOpen();
		}
		
		// when showing, show any previously hidden web views (for example, because
		// we hadn't entered the activity yet)
		if(bShow) {
			for(int i = 0; i < LAYER_COUNT; ++i) {
				// Layers hidden before the activity was entered are shown again here, under the
				// same two conditions refreshVisibility uses.
				if(gWebView[i] != null && mbCanBeVisible && gbWebViewVisible[i]) {
					gWebView[i].show(true);
				}
			}
		}

		if(bShow) {
			Intent intent = new Intent(getActivity(), FPActivity.class);
			getActivity().startActivity(intent); 
		} else {
			// Hiding goes through finishFPActivity, which also clears mbFPActivityRequested and
			// skips the transition animation.
			finishFPActivity(true);
		}
	}
}

static void setNextUICompleteMode(String mode) {
	gNextUICompleteMode = mode;
}

static void webViewRegisterForShowNotifications() {
	// The layer making this native call becomes the target; a call not coming from a layer gives
	// -1, which turns notifications off.
	gShowNotificationTarget = getCurrentWebViewIndex();
}

public static Boolean webViewIsVisible(String name) {
	if(name.equals("self")) {
		name = getCurrentWebViewName();
	}

	int n = webIndexFromName(name);
	if(n!=-1) {
		return gbWebViewVisible[n];
	}
	return false;
}

public static String webViewEval(String name, String js) {
	return webViewEvalCore(name, js, true);
}

public static void webViewEvalNoReturnValue(String name, String js) {
	webViewEvalCore(name, js, false);
}

/**
 * Wraps the script so the target sees the calling layer's name in gCaller. Example: onBackButton()
 * from the hub becomes (function(){ gCaller = "hub"; return (onBackButton()); })(). Returns ""
 * when the target is missing or not ready, and null for the no-return form.
 */
public static String webViewEvalCore(String name, String js, boolean isSync) {
	String caller = getCurrentWebViewName();

	FPWebView webView = getWebViewByName(name);
	if(webView==null) {
		fpLog('d', TAG, "FAILURE: calling eval on a web view that is null, target = " + name + ", js = " + js);
		return "";
	}

	if(!webView.isInitialized()) {
		fpLog('d', TAG, "FAILURE: calling eval on a web view that isn't ready, target = " + name + ", js = " + js);
		return "";
	}

	String jsWrapper = "(function(){ gCaller = \"" + caller + "\"; " + "return (" + js + "); })()";

	String result = null;
	if(isSync) {
		result = webView.eval(jsWrapper);
	}
	else {
		webView.evalNoReturnValue(jsWrapper);
	}

	return result;
}

// sets the frame of a web view; animates whenever the API level supports it
public static void webViewSetFrame(String name, Integer x, Integer y, Integer w, Integer h, Boolean bAnimate) {
	fpLog('i', TAG, "webViewSetFrame called: " + name + ", " + x +", " + y + ", " + w + ", " + h + ", " + bAnimate);

	FPWebView webView = getWebViewByName(name);
	
	// the requested value is only logged; animation depends on the API level
	bAnimate = true;

	// animations not supported on < 3.1
	if(Build.VERSION.SDK_INT<12) {
		bAnimate = false;
	}
	
	if(bAnimate) {
		// The animated path hands the target frame to the web view and does not update gSetFrame
		// or visibility here.
		webView.requestAnimateFrame(new FPWebView.FrameAnimation(x, y, w, h));
	} else {
		// Example: x 40, y 0, w 1000, h 600 on a 1080-pixel-wide display gives Rect(40, 0, 1040,
		// 600) and a right margin of 1080 - 1040 = 40.
		Rect r = new Rect(x, y, x+w, y+h);
		gSetFrame[webView.getIndex()] = r; 
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)webView.getLayoutParams();

		DisplayMetrics dm = FPAPI.get().getActivity().getResources().getDisplayMetrics();
		int displayWidth = dm.widthPixels;
		int rightMargin = displayWidth - (w+x);

		lp.gravity = Gravity.TOP;
		lp.setMargins(x, y, rightMargin, 0);
		webView.setLayoutParams(lp);
		webView.onShifted();
		
		// Refreshing after the move lets the hub's open state, which depends on its frame, fire
		// onUIOpen or onUIComplete.
		FPAPI.get().refreshVisibility();
	}
}

/**
 * Drops any suffix after the first colon, so "onUIComplete:hub" calls onUIComplete. Without a
 * delegate the call is queued. Otherwise a method declared on the bridge class is found by name
 * and the runtime classes of the arguments and invoked reflectively; any failure is logged at
 * debug level.
 */
public static void callAPIDelegate(String method, JSONArray arguments)
{
	try {
		int r = method.indexOf(":");
		if (r != -1) {
			method = method.substring(0, r);
		}
		if (FPAPI.get().apiDelegateBridge == null) {
			queueAPIDelegateCall(method, arguments);
			return;
		}

		int count = arguments.length();
		Class<?> parameterTypes[] = new Class[count];
		Object parameterObjects[]  = new Object[count];
		for(int i = 0; i< count; i++){
			Object o = arguments.opt(i);
			// The exact runtime class is used as the parameter type, so a bridge method taking int
			// or Object does not match an Integer argument.
			parameterTypes[i] = o.getClass();
			parameterObjects[i] = o;

		}
		Method m = FPAPI.get().apiDelegateBridge.getClass().getDeclaredMethod(method, parameterTypes);
		m.invoke(FPAPI.get().apiDelegateBridge, parameterObjects);
	} catch (Exception e)
	{
		fpLog('d', TAG, "nativeDispatch exception: " + e.toString());
	}
}

private static void queueAPIDelegateCall(String method, JSONArray arguments) {
	try {
		queuedAPIDelegateCall = new JSONObject();
		queuedAPIDelegateCall.put("method", method);
		queuedAPIDelegateCall.put("arguments", arguments);
	} catch (Exception exception) {
		fpLog('e', TAG, "Exception thrown in FPAPI::queueAPIDelegateCall: " + exception.getMessage());
	}
}

/**
 * callAPIDelegate runs before the slot is cleared; with a delegate set the call is dispatched and
 * the queue emptied.
 */
private void dequeueAPIDelegateCall() {
	if(queuedAPIDelegateCall != null) {
		String method = queuedAPIDelegateCall.optString("method");
		JSONArray arguments = queuedAPIDelegateCall.optJSONArray("arguments");
		callAPIDelegate(method, arguments);
		queuedAPIDelegateCall = null;
	}
}

/**
 * Detaches the view from its parent before destroying it and empties the slot, so later lookups by
 * name return null.
 */
protected void destroyWebView(int index) {
	if(gWebView[index] == null) {
		FPAPI.fpLog('w', TAG, "In destroyWebView(), specified web view instance is null");
	}
	else {
		ViewGroup parent = (ViewGroup)gWebView[index].getParent();
		if(parent!=null) {
			parent.removeView(gWebView[index]);
		}
		else {
			FPAPI.fpLog('w', TAG, "unable to remove specified web view from view tree as it has no parent");
		}
		gWebView[index].destroy();
		gWebView[index] = null;
	}
}


/**
 * With bKeepLoginLayer the login layer (1) and the updater's cached state are kept. Each other
 * layer is destroyed and marked hidden, then refreshVisibility recounts, so onUIComplete fires if
 * the UI had been open.
 */
public void stopWebViews(boolean bKeepLoginLayer) {
  // reset all of the updater's cached states so that it reloads
	// the versions the next time it runs
	if(!bKeepLoginLayer) {
		Storage.clearState("app", "updates");
	}

	for(int i=0; i<LAYER_COUNT; i++) {
		// layer 1 is the login layer
		if(bKeepLoginLayer && i==1) {
			continue;
		}

    destroyWebView(i);

    // clear visibility on the layer so that refreshvisibility
		// can be called and update any state
		gbWebViewVisible[i] = false;
	}

	SendingScreen.reset();

	refreshVisibility();
}

/**
 * Tears down every layer, then builds four new ones, each loading the page for its name, adds them
 * to the root view hidden, and records the hub versions. bBlock chooses between blocking the
 * screen and suppressing metrics until webViewReady.
 */
public void restartWebViews(boolean bBlock, boolean bNewUnique) {
	FPAPI.fpLog('d', TAG, "restarting web views");
	stopWebViews(false);

	Updater.deleteIfOlder();
	
	// hides everything and prevents interacting with buttons
	// while the web views are initializing
	if(bBlock) {
		SendingScreen.setStartingWebViews(true);
	}
	// if not blocking, suppress all html->native metrics so they don't
	// get sent early. to be turned on once all web views are ready.
	else {
		gbSuppressMetrics = true;
	}

	ViewGroup parent = (ViewGroup)mActivity.getWindow().getDecorView().getRootView();

	boolean bClearCache = false;
	// The unique timestamp is renewed on the first run or when bNewUnique asks for it, and only
	// then is the multiplayer layer's cache cleared.
	if(now==-1 || bNewUnique) {
		// set the current time, but in seconds rather than milliseconds
		now = System.currentTimeMillis() / 1000L;
		bClearCache = true;
	}

	for(int i = 0; i < names.length; i ++) {
		// the index name is substituted for __NAME__
		String hubIndex = Config.GetAssetsRoot() + "/hub/index__NAME__.html".replace("__NAME__", names[i]);
		
		// for a local server, use the query parameter style.
		if(Config.GetAssetsRoot().contains(Config.DEV_IP)) {
			// A development root uses one shared page with the layer name and timestamp as query
			// parameters, e.g. index=login&unique=<now>.
			hubIndex = Config.GetAssetsRoot() + "/hub/index_android.html?index=" + names[i] + "&unique=" + now;
		}

		if(hubIndex.startsWith(Constants.MAGIC_URL)) {
			hubIndex += "_fp_UNIQUE_" + now;
		}

		FPWebView newWebView = new FPWebView(mActivity);

		newWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// layer 0 is the multiplayer layer
		if(i==0) {
			if(bClearCache) {
				newWebView.clearCache(true);
			}
		}

		// The slot is filled before init so that the new view can be found by its index while it
		// loads.
		gWebView[i] = newWebView;
		gSetFrame[i] = new Rect(newWebView.getLeft(), newWebView.getTop(), newWebView.getRight(), newWebView.getBottom());
		newWebView.init(mActivity, i, hubIndex);

		parent.addView(newWebView);
		gWebView[i].show(false);
	}

	Storage.setState("app", "versions", Updater.getVersions().toString());
}

private void saveMetaData(JSONObject data, String name) {
	// Copies the named field from the catalog response into app state; a missing field is not
	// written.
	String value = data.optString(name);
	if(value!="") {
		Storage.setState("app", name, value);
	}
}

/**
 * Only successful replies are used. An empty JSON object reports a bootstrap error on the UI
 * thread, and the appId and localytics fields are then stored and startSDKs is retried. Parse
 * errors are swallowed.
 */
public void onFPRequestComplete(boolean bSuccess, String result) {
	if(bSuccess) {
		try {
			JSONObject data = new JSONObject(result);

			// if there are no contents, catalog failed. this could happen if the "androidPackage"
			// doesn't match what's in the catalog -- make sure the catalog is correct!
			if(data.length()==0) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						ValidateGame.bootstrapError();
					}
				});
			}

			saveMetaData(data, "appId");
			saveMetaData(data, "localytics");
			startSDKs();
		} catch (Exception e) {
		}
	}
}

private void updateMetaData() {
	// Throttle example: last check at 1000, now 1030 returns early; now 1061 sends the request and
	// records 1061. The initial 0 lets the first call through.
	long now = System.currentTimeMillis() / 1000L;

	if(now-mLastMetaDataCheck<60) {
		return;
	}
	mLastMetaDataCheck = now;

	String androidPackage = mActivity.getApplication().getPackageName();
	JSONObject data = new JSONObject();
	try {
		data.put("command", "bootstrap");
		data.put("androidPackage", androidPackage);
	} catch (Exception e) {}
	FPRequest.requestAsynchronous("Catalog", data, this);
}

/**
 * Runs its start-up at most once. With the app id or analytics id missing it requests catalog
 * metadata, whose reply calls back here. The analytics wrapper is built only when both ids are
 * non-empty, which moves metric calls from the static queue to direct sends.
 */
private void startSDKs() {
	// if sdks have already been started, see if we have the different parts now
	if(!mbDidStartSDKs) {
		String appId = Storage.getState("app", "appId");
		
		String localyticsIdApp = Storage.getState("app", "localytics");

		String localyticsIdNetwork = "YOUR_LOCALYTICS_NETWORK_ID"; // android network-level id

		if(appId == null
				|| appId == ""
				|| localyticsIdApp == null
				|| localyticsIdNetwork == null) {
			updateMetaData();
		}
		else {
			mbDidStartSDKs = true;

			// Validation is posted to the UI thread because this can run from a request callback
			// as well as from onCreate.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					ValidateGame.validateAppId(appId);
				}
			});

			if(localyticsIdApp.length()>0 && localyticsIdNetwork.length()>0) {
				gbHaveLocalyticsId = true;
				mLocalyticsWrapper = new LocalyticsWrapper(localyticsIdApp, localyticsIdNetwork, appId);
				mLocalyticsWrapper.onCreate();
			}
		}
	}
}

protected void setBypassPauseResume(boolean bypass) {
	bypassPauseResume = bypass;
}

protected void pickContact() {
	// Setting the bypass before leaving keeps the pause and resume caused by the picker from
	// suspending and resuming the layers; it is cleared again if the picker cannot start. Request
	// type 1 matches case 1 in onActivityResult.
	bypassPauseResume = true;
	Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
    try {
		FPShimActivity.pickContactIntent = pickContactIntent;
		// 1 = pick contact request
		FPShimActivity.REQUEST_TYPE = 1;
		Intent shimActivity = new Intent(getActivity(), FPShimActivity.class);
		getActivity().startActivity(shimActivity);
    } catch (ActivityNotFoundException e) {
		fpLog('e', TAG, "Unable to open contacts picker: " + e.getMessage());
		bypassPauseResume = false;
    }
}

private void handlePickedContact(Intent contact) {
	Uri contactUri = contact.getData();
	String projection[] = {ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA};
	Cursor cursor = mActivity.getContentResolver().query(contactUri, projection, null, null, null);
	// A missing or empty result is logged and the cursor closed, and nothing is passed on.
	if(cursor == null || !cursor.moveToFirst()) {
		fpLog('e', TAG, "Failed to read picked contact");
		if(cursor != null) cursor.close();
		return;
	}

	// Retrieve the display name and the email address
	String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
	String emailAddress = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
	cursor.close();
	Helper.handlePickedFriend(displayName, emailAddress);

}

public Handler getUIHandler() {
	return uiHandler;
}

public Activity getActivity() {
	return mActivity;
}

public static Activity getFPActivity() {
	return mFPActivity;
}

public APIDelegateBridge getAPIDelegate() {
	return apiDelegateBridge;
}

public boolean getIsLandscape() {
	return mbIsLandscape;
}

public JSONObject getFPOptions() {
	return mFPOptions;
}

public void setFPActivity(Activity activity) {
	mFPActivity=activity;
}

public void finishFPActivity(boolean wantOverridePendingTransition){
	// Does nothing when no SDK activity is registered. Otherwise it hides all layers, finishes the
	// activity, optionally drops the exit animation, and clears both the reference and the request
	// flag so showFPActivity(true) can open it again.
	if(getFPActivity() != null) {
		// be safe -- disable all web views
		for(int i=0; i<LAYER_COUNT; i++) {
			gWebView[i].show(false);	
		}

		getFPActivity().finish();
		if(wantOverridePendingTransition) {
			getFPActivity().overridePendingTransition(0, 0);
		}
		setFPActivity(null);
		mbFPActivityRequested = false;
	}
}

// All save game data helpers below

public void saveDataCore(String key, String dataID, JSONObject o, boolean bSend) {
	// Stores the record as indented JSON (four spaces) under its key and, when bSend is true,
	// sends the compact form to the login layer's FPGameDataSend. Exceptions are swallowed.
	try {
		String newState = o.toString(4);
		Storage.setValue(key, newState);

		if(bSend) {
			String oStr = o.toString();
			String js = "FPGameDataSend(\"" + dataID + "\", " + oStr + ")";
			webViewEvalNoReturnValue(LOGIN, js);
		}
	}
	catch(Exception e) { }
}

/**
 * Updates only the server half of a record: the value under the field named key and the version
 * from "version", 0 when absent. The client fields are left alone, so the next loadData compares
 * the two versions.
 */
public void saveServerData(String key, JSONObject p) {
	try {
		Object data = p.opt(key);
		long version = p.optInt("version", 0);

		String state = Storage.getValue(key);

		JSONObject o;
		if(state!=null) {
			o = new JSONObject(state);
		}
		else {
			o = new JSONObject();
		}

		if(data!=null) {
			o.put("server_value", data);
		}
		else {
			o.remove("server_value");
		}

		o.put("server_version", version);

		String newState = o.toString(4);
		Storage.setValue(key, newState);
	}
	catch (Exception e) {}
}

public void showAlert(String message) {

	// Builds on the host activity; the dialog can only be dismissed with its OK button.
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(
					"OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
	AlertDialog alert = builder.create();
	alert.show();
}

} // end FPAPI
