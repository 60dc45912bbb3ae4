/*
 * Connects pages and the SDK to the game's FingerprintAPIDelegate. Every notification is posted to
 * FPAPI's delegate handler, so the delegate runs there and never inline on the caller's thread.
 * onResolve is the exception: its answer is returned, so it calls the delegate directly and falls
 * back to the server record when that answer will not parse. Upload progress stays in the log, and
 * only completion reaches the delegate.
 */
package com.melrania;

import org.json.JSONObject;

/**
 * Stands between the SDK and the game's delegate. Pages reach it through FPAPI.callAPIDelegate,
 * which looks methods up by the runtime classes of their JSON arguments, so the parameters here are
 * the boxed and JSON types a page sends. Each callback reaches the delegate on FPAPI's delegate
 * handler.
 */
public class APIDelegateBridge implements UploadData.UploadDataDelegate
{
    private static final String TAG = "APIDelegateBridge";

    private final FingerprintAPIDelegate mDelegate;

    public APIDelegateBridge(FingerprintAPIDelegate delegate)
    {
        mDelegate = delegate;
    }

    private void post(Runnable runnable)
    {
        FPAPI.get().getDelegateHandler().post(runnable);
    }

    public void onLoginComplete()
    {
        post(new Runnable() { public void run() { mDelegate.onLoginComplete(); } });
    }

    public void onUIOpen()
    {
        post(new Runnable() { public void run() { mDelegate.onUIOpen(); } });
    }

    public void onUIComplete(final String mode)
    {
        post(new Runnable() { public void run() { mDelegate.onUIComplete(mode); } });
    }

    public void onParentGate(final Boolean bIsParent, final JSONObject details)
    {
        post(new Runnable() { public void run() { mDelegate.onParentGate(bIsParent, details); } });
    }

    public void onSendMessageResponse(final JSONObject data)
    {
        post(new Runnable() { public void run() { mDelegate.onSendMessageResponse(data); } });
    }

    public void onGameUpdate(final JSONObject game)
    {
        post(new Runnable() { public void run() { mDelegate.onGameUpdate(game); } });
    }

    public void onLoading(final Boolean bLoading)
    {
        post(new Runnable() { public void run() { mDelegate.onLoading(bLoading); } });
    }

    /**
     * The delegate's answer becomes the record's value, so it is parsed back into an object.
     */
    public JSONObject onResolve(String dataID, JSONObject server, JSONObject client)
    {
        // Runs inline, not posted, because its result is returned to the caller.
        try
        {
            return new JSONObject(mDelegate.onResolve(dataID, server, client));
        }
        catch (Exception e)
        {
            FPAPI.fpLog('e', TAG, "onResolve did not answer a JSON object for <" + dataID + ">", e);
            // If the delegate throws or answers text that is not a JSON object, the server's
            // record is kept.
            return server;
        }
    }

    public void onUploadComplete(final boolean success, final int upload_id, final String url)
    {
        // The arguments are reordered to the delegate's order: id, success, url.
        post(new Runnable() { public void run() { mDelegate.onUploadComplete(upload_id, success, url); } });
    }

    public void onUploadProgress(int progress, int upload_id)
    {
        // Progress is only logged; the delegate never hears of it.
        FPAPI.fpLog('d', TAG, "upload " + upload_id + ": " + progress + "%");
    }
}
