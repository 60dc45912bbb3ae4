/*
 * Sends one JSON action to the server away from the UI thread and reports the outcome back on it.
 * requestAsynchronous builds the task and starts it on the shared thread pool. doInBackground
 * builds the body, posts it, reads the reply text into mResult and returns whether the status was
 * 200. onPostExecute then passes that flag and text to the delegate. The server's base address is
 * read from Storage state when the request is sent, not when it is created.
 */
package com.melrania;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * One call to the server's API, Storage "app"/"server" + "/api/v2", the endpoint UploadData uses:
 * posts {"action": action, "data": data} and answers the delegate on the UI thread, success meaning
 * HTTP 200. A cancelled request answers nothing.
 */
public class FPRequest extends AsyncTask<Void, Void, Boolean>
{
    private static final String TAG = "FPRequest";

    public interface FPRequestDelegateInterface
    {
        public void onFPRequestComplete(boolean bSuccess, String result);
    }

    private final String mAction;
    private final JSONObject mData;
    private final FPRequestDelegateInterface mDelegate;
    /**
     * Stays "" when the reply has no body or the request fails before reading, so the delegate
     * never gets null.
     */
    private String mResult = "";

    private FPRequest(String action, JSONObject data, FPRequestDelegateInterface delegate)
    {
        mAction = action;
        mData = data;
        mDelegate = delegate;
    }

    public static FPRequest requestAsynchronous(String action, JSONObject data, FPRequestDelegateInterface delegate)
    {
        FPRequest request = new FPRequest(action, data, delegate);
        // THREAD_POOL_EXECUTOR is used instead of execute(), whose default serial executor would
        // queue this request behind every other AsyncTask.
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return request;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        HttpURLConnection connection = null;
        try
        {
            JSONObject body = new JSONObject();
            body.put("action", mAction);
            body.put("data", mData);
            byte[] bytes = body.toString().getBytes("UTF-8");

            URL url = new URL(Storage.getState("app", "server") + "/api/v2");
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            // Only connecting has a time limit; reading the reply has no timeout set here.
            connection.setConnectTimeout(20000);
            connection.setRequestProperty("Content-Type", "application/json");
            // Fixed-length mode sends the byte count as Content-Length and streams the body
            // without buffering it, so the count must equal bytes.length exactly.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();

            int status = connection.getResponseCode();
            // A non-200 reply's body comes from the error stream, so the delegate sees the
            // server's error text; getErrorStream can be null when there is no body, hence the
            // check.
            InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null)
            {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                FileUtils.copy(in, result);
                mResult = result.toString("UTF-8");
            }
            FPAPI.fpLog('i', TAG, mAction + ": HTTP " + status);
            return status == 200;
        }
        catch (Exception e)
        {
            // Any failure, including a malformed server address or an unreachable host, is logged
            // and reported as false, with mResult left as it was.
            FPAPI.fpLog('e', TAG, mAction + " failed: " + e);
            return false;
        }
        finally
        {
            // Runs on every path, so the connection is released even when writing or reading
            // threw.
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean bSuccess)
    {
        mDelegate.onFPRequestComplete(bSuccess, mResult);
    }
}
