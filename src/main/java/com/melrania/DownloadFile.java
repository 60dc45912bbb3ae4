package com.melrania;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a URL to a file in the background. The id it returns names it in the progress (in
 * percent) and completion calls, which come on the UI thread; a cancelled download is deleted and
 * answers nothing more.
 */
public class DownloadFile extends AsyncTask<Void, Integer, Boolean>
{
    private static final String TAG = "DownloadFile";

    public interface DownloadDelegateInterface
    {
        public void onDownloadProgress(int percent, int download_id);

        public void onDownloadComplete(boolean bSuccessful, int download_id);
    }

    private static int gNextId = 1;
    private static final Map<Integer, DownloadFile> gActiveDownloads = new HashMap<Integer, DownloadFile>();

    private final int mId;
    private final String mUrl;
    private final File mFile;
    private final DownloadDelegateInterface mDelegate;

    private DownloadFile(int id, String url, String path, DownloadDelegateInterface delegate)
    {
        mId = id;
        mUrl = url;
        mFile = new File(path);
        mDelegate = delegate;
    }

    public static int download(String url, String path, DownloadDelegateInterface delegate)
    {
        DownloadFile task = new DownloadFile(gNextId++, url, path, delegate);
        gActiveDownloads.put(task.mId, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task.mId;
    }

    public static void cancel(int download_id)
    {
        DownloadFile task = gActiveDownloads.remove(download_id);
        if (task != null)
            task.cancel(true);
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(20000);
            if (connection.getResponseCode() != 200)
            {
                FPAPI.fpLog('e', TAG, mUrl + ": HTTP " + connection.getResponseCode());
                return false;
            }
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
                int percent = length > 0 ? (int) (100 * total / length) : 0;
                if (percent != lastPercent)
                {
                    publishProgress(percent);
                    lastPercent = percent;
                }
            }
            out.close();
            in.close();
            if (isCancelled())
                mFile.delete();
            return !isCancelled();
        }
        catch (Exception e)
        {
            FPAPI.fpLog('e', TAG, mUrl + " failed: " + e);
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
    protected void onProgressUpdate(Integer... percent)
    {
        mDelegate.onDownloadProgress(percent[0], mId);
    }

    @Override
    protected void onPostExecute(Boolean bSuccessful)
    {
        gActiveDownloads.remove(mId);
        mDelegate.onDownloadComplete(bSuccessful, mId);
    }
}
