/*
 * Bridges the AIR native-extension context to Fingerprint.GetAPI(). getFunctions publishes a
 * name-to-function table; each FREFunction casts the context back to this class and calls a method
 * here, most of which forward straight to the API. No callbacks reach this context until init has
 * registered an AppFingerprintAPIDelegate. That delegate writes callback results into the fields
 * below and dispatches status events, and the getter functions read those fields back. The static
 * helpers convert FRE arrays to JSON and JSON to AIR values.
 */
package com.melrania.ane.fingerprint;

import android.os.Handler;
import android.util.Log;

import com.adobe.fre.FREASErrorException;
import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FRENoSuchNameException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREReadOnlyException;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.melrania.Fingerprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FingerPrintContext extends FREContext {

	private static final String TAG = FingerPrintContext.class.getName();
	
	//Context needed to dispatch event
	private static FingerPrintContext sContext;
	
	//member variables
	private int mUploadId;
	/**
	 * Together with mUploadId, these fields hold the latest data delivered through
	 * AppFingerprintAPIDelegate. Each keeps its Java default (0, false or null) until its callback
	 * runs, and is replaced wholesale by the next one.
	 */
	private String mUploadUrl;
	private boolean mUploadSuccess;
	private String mUICompleteMode;
	private JSONObject mParentDetails;
	private boolean mIsParent;
	private JSONObject mGameConfig;
	private JSONObject mMessageData;
	
	@Override
	public void dispose() { }

	@Override
	public Map<String, FREFunction> getFunctions() {
		// Remembers this instance for the static dispatchEvent; if several contexts exist, the one
		// whose functions were requested last wins.
		sContext = this;
		
		// Keys are the names under which the native functions can be invoked, so renaming a key
		// changes how callers must call it. A fresh set of function objects is built on each call.
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		functionMap.put("init", new InitFunction());
		functionMap.put("isSupported", new IsSupportedFunction());
		functionMap.put("login", new LoginFunction());
		functionMap.put("openHub", new OpenHubFunction());
		functionMap.put("showHub", new ShowHubFunction());
		functionMap.put("reportProgress", new ReportProgressFunction());
		functionMap.put("avatarDescription", new GetAvatarDescriptionFunction());
		functionMap.put("awardFingerprintPoints", new AwardWithPointsFunction());
		functionMap.put("metricScreen", new MetricScreenFunction());
		functionMap.put("metric", new MetricFunction());
		
		functionMap.put("sendMove", new SendMoveFunction());
		functionMap.put("parentGate", new ParentGateFunction());
		functionMap.put("sendMessage", new SendMessageFunction());
		functionMap.put("onExiting", new OnExitingFunction());
		functionMap.put("onDeactivate", new OnDeactivateFunction());
		functionMap.put("onActivate", new OnActivateFunction());
		functionMap.put("upload", new UploadDataFunction());
		
		// These getters only read fields written by AppFingerprintAPIDelegate, so calling one
		// before its matching status event returns the field's default value.
		functionMap.put("getParentDetails", new GetParentDetailsFunction());
		functionMap.put("getIsParent", new GetIsParentFunction());
		functionMap.put("getUploadId", new GetUploadIdFunction());
		functionMap.put("getUploadedUrl", new GetUploadUrlFunction());
		functionMap.put("getUploadSuccess", new GetUploadSuccessFunction());
		functionMap.put("getUICompleteMode", new GetUICompleteModeFunction());
		functionMap.put("getGameConfig", new GetGameConfigFunction());
		functionMap.put("getMessageData", new GetMessageDataFunction());
		
		return functionMap;
	}

	public boolean isSupported() {
		return true;
	}
	
	/**
	 * Static route for code that holds no context: it dispatches LIST_OF_IMAGES on the context
	 * registered by getFunctions, or only logs an error if getFunctions has not run yet.
	 */
	public static void dispatchEvent (ArrayList<String> listOfPaths) {
		if (sContext != null) {
			sContext.dispatchStatusEventAsync ("LIST_OF_IMAGES", "LIST_OF_IMAGES_LEVEL");
			sContext.setListOfPaths (listOfPaths);
		} else
			Log.e (TAG, "Context is not valid!");
	}
	
	private void setListOfPaths(ArrayList<String> listOfPaths) {
	
	}
	
	public ArrayList<String> listOfPaths() {
		return null;
	}
	
	private Handler mUIHandler;
	
	/**
	 * params holds alternating option names and flag strings. convertBooleansFromFREObject turns
	 * them into a JSON object of booleans, which goes to onCreate along with the host activity.
	 * The delegate is registered after onCreate returns, and from then on the API's callbacks are
	 * routed to this context.
	 */
	public void init (FREArray params) {
		mUIHandler = new Handler();
		
		JSONObject fpOptions = convertBooleansFromFREObject(params);
    
		Fingerprint.GetAPI().onCreate(getActivity(), fpOptions);
		final AppFingerprintAPIDelegate delegate=new AppFingerprintAPIDelegate(this);
		Fingerprint.GetAPI().setDelegate(delegate);
	}
	
	public void login() {
		Fingerprint.GetAPI().login();
	}
	
	public void openHub(String mode, JSONObject data) {
		// the passed data is ignored; an empty object is sent instead
		Fingerprint.GetAPI().openHub(mode, new JSONObject());
	}
	
	public void showHub(boolean show) {
		Fingerprint.GetAPI().showHubButton(show);
	}
	
	public void reportProgress(String progressID, JSONObject data) {
		Fingerprint.GetAPI().reportProgress(progressID, data);
	}
	
	public JSONObject avatarDescription() {
		return Fingerprint.GetAPI().avatarDescription();
	}
	
	public void awardFingerprintPoints(int points) {
		Fingerprint.GetAPI().awardFingerprintPoints(points);
	}
	
	public void metric(String metricID, JSONObject data) {
		Fingerprint.GetAPI().metric(metricID, data);
	}
	
	public void sendMessage(String templateID, JSONObject data, boolean interactive) {
		Fingerprint.GetAPI().sendMessage(templateID, data, interactive);
	}
	
	/**
	 * These three methods map exit, deactivate and activate onto the API's onDestroy, onPause and
	 * onResume; only onResume is given the current activity.
	 */
	public void onExiting() {
		Fingerprint.GetAPI().onDestroy();
	}
	
	public void onDeactivate() {
		Fingerprint.GetAPI().onPause();
	}
	
	public void onActivate() {
		Fingerprint.GetAPI().onResume(getActivity());
	}
	
	public void sendMove(JSONObject move) {
		Fingerprint.GetAPI().sendMove(move);
	}
	
	public int getUploadId() {
		return mUploadId;
	}
	
	public int upload(String fileSuffix, byte []data) {	
		return Fingerprint.GetAPI().upload(fileSuffix, data);
	}
	
	public void passDeviceToken(String token) {
	}
	
	public void removeNotification() {
	}
	
	public String getUploadedUrl() {
		return mUploadUrl;
	}
	
	public boolean getUploadSuccess() {
		return mUploadSuccess;
	}
	
	public String getUICompleteMode() {
		return mUICompleteMode;
	}
	
	public void metricScreen(String screenID) {
		Fingerprint.GetAPI().metricScreen(screenID);
	}
	
	public void openUrl() {
	}
	
	public JSONObject getParentDetails() {
		return mParentDetails;
	}
	
	public boolean getIsParent() {
		return mIsParent;
	}
	
	public JSONObject getMessageData() {
		return mMessageData;
	}
	
	public JSONObject getGameConfig() {
		return mGameConfig;
	}
	
	public void parentGate(JSONObject details) {
		Fingerprint.GetAPI().parentGate(details);
	}
	
	//JSON
	public static FREObject convertFromJSONObject(Object value) {
		// Recursively converts a JSON value to an AIR value. A JSONObject becomes a new Object
		// with one property per key, a JSONArray becomes an FREArray of converted elements, and
		// Boolean, Integer and Double become matching FRE primitives. null gives null, and any
		// other value becomes its string, so a Long such as 5000000000 arrives as "5000000000" and
		// JSONObject.NULL arrives as "null". Errors are logged, not thrown: a failure inside an
		// object returns the properties set so far, and one inside an array returns an empty
		// Object.
		FREObject result = null;
		try {
			result = new FREObject("Object", null);

			if (value instanceof JSONObject) {
				JSONObject object=(JSONObject) value;
				Iterator<String> keys = object.keys ();
				while (keys.hasNext ()) {
					String key = keys.next ();
					Object v = object.get (key);
					// Only the exact key "_id" is renamed, giving "id"; a key such as "user_id"
					// keeps its underscore.
					if (key.equals ("_id")) {
						key = key.replace ("_", "");
						key = key.replace ("$", "");
					}
					// Nested containers go back through this same method, which also handles
					// arrays and scalars passed at the top level.
					if (v instanceof JSONObject || v instanceof JSONArray) {
						result.setProperty (key, convertFromJSONObject(v));
					} else if (v instanceof Boolean) {
						result.setProperty (key, FREObject.newObject ((Boolean) v));
					} else if (v instanceof Integer) {
						result.setProperty (key, FREObject.newObject ((Integer) v));
					} else if (v instanceof Double) {
						result.setProperty (key, FREObject.newObject ((Double) v));
					} else {
						result.setProperty (key, FREObject.newObject (v.toString ()));
					}
				}
			} else if (value instanceof JSONArray) {
				JSONArray object = (JSONArray)value;
				// The array is sized from the JSON length and filled in index order; result
				// switches to it only after every element has been converted.
				FREArray arr = FREArray.newArray (object.length ());
				for (int i = 0; i < object.length (); i++) {
					Object o = object.get (i);
					arr.setObjectAt (i, convertFromJSONObject (o));
				}
				result = arr;
			}
			else if (value instanceof Boolean) {
				result = FREObject.newObject ((Boolean)value);
			} else if (value instanceof Integer) {
				result = FREObject.newObject ((Integer)value);
			} else if (value instanceof Double) {
				result = FREObject.newObject ((Double)value);
			} else {
				result = value == null ? null : FREObject.newObject (value.toString ());
			}
		} catch (IllegalStateException e) {
			Log.e (TAG, e.toString ());
		} catch (FRETypeMismatchException e) {
			Log.e (TAG, e.toString ());			
		} catch (FREInvalidObjectException e) {
			Log.e (TAG, e.toString ());
		} catch (FREASErrorException e) {
			Log.e (TAG, e.toString ());
		} catch (FRENoSuchNameException e) {
			Log.e (TAG, e.toString ());
		} catch (FREWrongThreadException e) {
			Log.e (TAG, e.toString ());
		} catch (JSONException e) {
			Log.e (TAG, e.toString ());
		} catch (FREReadOnlyException e) {
			Log.e (TAG, e.toString ());
		}
		return result;
	}
	
	/**
	 * Reads params as alternating name and value strings and stores true only where the value is
	 * exactly "1". For example, ["sound","1","debug","0","x"] gives {"sound":true,"debug":false}:
	 * the length 5 halves to 2 pairs, so the trailing "x" is dropped. On an error, the pairs added
	 * so far are kept and the rest are skipped.
	 */
	public static JSONObject convertBooleansFromFREObject(FREArray params) {
		JSONObject result = new JSONObject();
		try {
			int length = (int)params.getLength () / 2;
			for (int i = 0; i < length; i++) {
				result.put (params.getObjectAt (i*2).getAsString (), params.getObjectAt (i*2+1).getAsString ().equals ("1"));
			}
		} catch (IllegalStateException e) {
			Log.e (TAG, e.toString ());
		} catch (FRETypeMismatchException e) {
			Log.e (TAG, e.toString ());			
		} catch (FREInvalidObjectException e) {
			Log.e (TAG, e.toString ());
		} catch (FREWrongThreadException e) {
			Log.e (TAG, e.toString ());
		} catch (IllegalArgumentException e) {
			Log.e (TAG, e.toString ());
		} catch (JSONException e) {
			Log.e (TAG, e.toString ());
		}
		return result;
	}
	
	/**
	 * Uses the same pairing as convertBooleansFromFREObject, but values stay strings, so
	 * ["mode","full"] gives {"mode":"full"}; a null array gives an empty object.
	 */
	public static JSONObject convertFromFREObject(FREArray params) {
		if (params == null)
			return new JSONObject ();
		JSONObject result = new JSONObject();
		try {
			int length = (int)params.getLength () / 2;
			for (int i = 0; i < length; i++) {
				result.put (params.getObjectAt (i*2).getAsString (), params.getObjectAt (i*2+1).getAsString ());
			}
		} catch (IllegalStateException e) {
			Log.e (TAG, e.getMessage ());
		} catch (FRETypeMismatchException e) {
			Log.e (TAG, e.getMessage ());			
		} catch (FREInvalidObjectException e) {
			Log.e (TAG, e.getMessage ());
		} catch (FREWrongThreadException e) {
			Log.e (TAG, e.getMessage ());
		} catch (IllegalArgumentException e) {
			Log.e (TAG, e.getMessage ());
		} catch (JSONException e) {
			Log.e (TAG, e.getMessage ());
		}
		return result;
	}

	/**
	 * The setters below are called by AppFingerprintAPIDelegate before it dispatches the matching
	 * event. The JSON setters keep the caller's object reference, so later changes to that object
	 * show through the getters.
	 */
	public void setMessageResponse(JSONObject data) {
		mMessageData = data;
	}

	public void setGameConfig(JSONObject game) {
		mGameConfig = game;
	}

	public void setIsParent(boolean bIsParent) {
		mIsParent = bIsParent;
	}

	public void setParentDetails(JSONObject details) {
		mParentDetails = details;
	}

	public void setUploadId(int uploadID) {
		mUploadId = uploadID;
	}

	public void setUploadUrl(String url) {
		mUploadUrl = url;
	}

	public void setUploadSuccess(boolean bSuccess) {
		mUploadSuccess = bSuccess;
	}

	public void setUICompleteMode(String mode) {
		mUICompleteMode = mode;
	}
	
}
