package com.melrania;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips a file into a folder in the background. The id it returns names it in the progress (in
 * percent of the entries) and completion calls, which come on the UI thread; a cancelled unzip
 * answers nothing more.
 */
public class Unzipper extends AsyncTask<Void, Integer, Boolean>
{
    private static final String TAG = "Unzipper";

    public interface UnzipperDelegate
    {
        public void onUnzipProgress(int percent, int unzip_id);

        public void onUnzipComplete(boolean bSuccessful, int unzip_id);
    }

    private static int gNextId = 1;
    private static final Map<Integer, Unzipper> gActiveUnzips = new HashMap<Integer, Unzipper>();

    private final int mId;
    private final String mZipPath;
    private final File mDir;
    private final UnzipperDelegate mDelegate;

    private Unzipper(int id, String zipPath, String dir, UnzipperDelegate delegate)
    {
        mId = id;
        mZipPath = zipPath;
        mDir = new File(dir);
        mDelegate = delegate;
    }

    public static int unzip(String zipPath, String dir, UnzipperDelegate delegate)
    {
        Unzipper task = new Unzipper(gNextId++, zipPath, dir, delegate);
        gActiveUnzips.put(task.mId, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task.mId;
    }

    public static void cancel(int unzip_id)
    {
        Unzipper task = gActiveUnzips.remove(unzip_id);
        if (task != null)
            task.cancel(true);
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            ZipFile zipFile = new ZipFile(mZipPath);
            String dirPath = mDir.getCanonicalPath() + File.separator;
            int count = zipFile.size();
            int done = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements() && !isCancelled())
            {
                ZipEntry entry = entries.nextElement();
                File file = new File(mDir, entry.getName());
                if (!file.getCanonicalPath().startsWith(dirPath))
                    throw new java.io.IOException("Entry outside the folder: " + entry.getName());

                if (entry.isDirectory())
                {
                    file.mkdirs();
                }
                else
                {
                    file.getParentFile().mkdirs();
                    InputStream in = zipFile.getInputStream(entry);
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = in.read(buffer)) != -1)
                    {
                        out.write(buffer, 0, read);
                    }
                    out.close();
                    in.close();
                }
                publishProgress(100 * ++done / count);
            }
            zipFile.close();
            return !isCancelled();
        }
        catch (Exception e)
        {
            FPAPI.fpLog('e', TAG, mZipPath + " failed: " + e);
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... percent)
    {
        mDelegate.onUnzipProgress(percent[0], mId);
    }

    @Override
    protected void onPostExecute(Boolean bSuccessful)
    {
        gActiveUnzips.remove(mId);
        mDelegate.onUnzipComplete(bSuccessful, mId);
    }
}
