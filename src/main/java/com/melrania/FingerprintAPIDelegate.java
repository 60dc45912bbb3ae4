/*
 * Callbacks a game implements to hear back from the SDK. Every call is a notification with no
 * reply except onResolve. Its return value settles a conflict between the server's record and the
 * device's, so it must return JSON text right away instead of putting the choice off.
 */
package com.melrania;

import org.json.JSONObject;

/**
 * Implemented by the game to hear from the SDK. Calls arrive on FPAPI's delegate handler, the UI
 * thread unless bDelegateWorkerThread is set; onResolve is answered at once.
 */
public interface FingerprintAPIDelegate
{
    public void onLoginComplete();

    public void onUIOpen();

    public void onUIComplete(String mode);

    public void onParentGate(boolean bIsParent, JSONObject details);

    public void onUploadComplete(int uploadID, boolean bSuccess, String url);

    /**
     * Returns the value to keep, as JSON text, when the server and the device both changed a record.
     */
    public String onResolve(String dataID, JSONObject server, JSONObject client);

    public void onSendMessageResponse(JSONObject data);

    public void onGameUpdate(JSONObject game);

    public void onLoading(boolean bLoading);
}
