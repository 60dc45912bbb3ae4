/*
 * Streams an HTTP response into a file on a background task. The body is read in 32 KB chunks and
 * progress is reported whenever the whole-percent value changes. The task stops between chunks
 * once cancelled. Non-200 responses and errors end in failure, and a cancelled or failed transfer
 * removes the file it was writing.
 */
package com.melrania;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a file in the background. The id it returns names it in the progress (in
 * percent) and completion calls; a cancelled download is deleted.
 */
public class DownloadFile extends FPBackgroundTask
{
    private static final String TAG = "DownloadFile";

    public interface DownloadDelegateInterface
    {
        public void onDownloadProgress(int percent, int download_id);

        public void onDownloadComplete(boolean bSuccessful, int download_id);
    }

    private final String mUrl;
    private final File mFile;
    private final DownloadDelegateInterface mDelegate;

    private DownloadFile(String url, String path, DownloadDelegateInterface delegate)
    {
        mUrl = url;
        mFile = new File(path);
        mDelegate = delegate;
    }

    public static int download(String url, String path, DownloadDelegateInterface delegate)
    {
        return new DownloadFile(url, path, delegate).start();
    }

    public static void cancel(int download_id)
    {
        cancelTask(download_id);
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            // Only the connect step has a 20-second limit; no read timeout is set.
            connection.setConnectTimeout(20000);
            if (connection.getResponseCode() != 200)
            {
                FPAPI.fpLog('e', TAG, mUrl + ": HTTP " + connection.getResponseCode());
                return false;
            }
            // -1 when the server sends no length; progress then stays at 0.
            long length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(mFile);
            byte[] buffer = new byte[32768];
            long total = 0;
            int lastPercent = -1;
            int count;
            while (!isCancelled() && (count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
                total += count;
                // For a length of 200000, after 65536 bytes the percent is 100*65536/200000 = 32;
                // the multiplication is done in long, so it does not overflow.
                int percent = length > 0 ? (int) (100 * total / length) : 0;
                // Reported only on change, so there are at most 101 progress calls however many
                // chunks arrive.
                if (percent != lastPercent)
                {
                    publishProgress(percent);
                    lastPercent = percent;
                }
            }
            out.close();
            in.close();
            // A cancelled transfer leaves no partial file and reports false.
            if (isCancelled())
                mFile.delete();
            return !isCancelled();
        }
        catch (Exception e)
        {
            FPAPI.fpLog('e', TAG, mUrl + " failed: " + e);
            // Any failure also deletes whatever part of the file was written.
            mFile.delete();
            return false;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    void onProgress(int percent)
    {
        // mId is the id that download() returned, so the delegate can tell which download is
        // meant.
        mDelegate.onDownloadProgress(percent, mId);
    }

    @Override
    void onComplete(boolean bSuccessful)
    {
        mDelegate.onDownloadComplete(bSuccessful, mId);
    }
}
