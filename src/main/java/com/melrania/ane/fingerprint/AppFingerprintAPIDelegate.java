/*
 * Receives callbacks from Fingerprint.GetAPI(), once FingerPrintContext.init has registered it,
 * and turns each one into a status event on the context; the event's code and level strings name
 * the callback. Callbacks that carry data first store it through the context's setters and only
 * then dispatch. That order means the getter functions registered in
 * FingerPrintContext.getFunctions can read this callback's values. onResolve is the one callback
 * that returns a value instead of dispatching an event.
 */
package com.melrania.ane.fingerprint;

import com.melrania.FingerprintAPIDelegate;

import org.json.JSONObject;

public class AppFingerprintAPIDelegate implements
		FingerprintAPIDelegate {
	
	private static final String DEBUG_TAG = "AppFingerprintAPIDelegate";
	
	/**
	 * Context that keeps the delivered data and dispatches the events; assigned once, by the
	 * constructor.
	 */
	private FingerPrintContext mContext;
	
	public AppFingerprintAPIDelegate(FingerPrintContext context) {
		mContext = context;
	}
	
	@Override
	public void onLoginComplete() {
		mContext.dispatchStatusEventAsync ("LOGIN_COMPLETE", "LOGIN_COMPLETE_LEVEL");
	}

	@Override
	public void onUIOpen() {
		mContext.dispatchStatusEventAsync ("UI_OPEN", "UI_OPEN_LEVEL");
	}

	@Override
	public void onUIComplete(String mode) {
		mContext.setUICompleteMode (mode);
		mContext.dispatchStatusEventAsync ("UI_COMPLETE", "UI_COMPLETE_LEVEL");
	}

	@Override
	public void onParentGate(boolean bIsParent, JSONObject details) {
		mContext.setIsParent (bIsParent);
		mContext.setParentDetails (details);
		mContext.dispatchStatusEventAsync ("PARENT_GATE", "PARENT_GATE_LEVEL");
	}

	@Override
	public void onUploadComplete(int uploadID, boolean bSuccess, String url) {
		mContext.setUploadId (uploadID);
		mContext.setUploadUrl (url);
		mContext.setUploadSuccess (bSuccess);
		mContext.dispatchStatusEventAsync ("UPLOAD_COMPLETE", "UPLOAD_COMPLETE_LEVEL");
	}

	@Override
	public String onResolve(String dataID, JSONObject server, JSONObject client) {
		// Resolves to the server object's JSON text, so dataID and client have no effect on the
		// result.
		return server.toString();
	}

	@Override
	public void onSendMessageResponse(JSONObject data) {
		mContext.setMessageResponse (data);
		mContext.dispatchStatusEventAsync ("SEND_MESSAGE_RESPONSE", "SEND_MESSAGE_RESPONSE_LEVEL");
	}

	@Override
	public void onGameUpdate(JSONObject game) {
		mContext.setGameConfig (game);
		mContext.dispatchStatusEventAsync ("GAME_UPDATE", "GAME_UPDATE_LEVEL");
	}

	@Override
	public void onLoading(boolean bLoading) {
		// One callback covers both edges: true dispatches LOADING_START and false dispatches
		// LOADING_COMPLETE.
		if (bLoading) {
			mContext.dispatchStatusEventAsync ("LOADING_START", "LOADING_START_LEVEL");
		} else {
			mContext.dispatchStatusEventAsync ("LOADING_COMPLETE", "LOADING_COMPLETE_LEVEL");
		}
	}
	
}
