/*
 * Unzips a zip file into a folder on a background task, reporting progress and completion to a
 * delegate under the id that unzip returns. The static unzip builds the task and starts it, and
 * cancel passes that same id to the base class. In doInBackground, every entry's target path is
 * checked against the folder before anything is written. Folders are then created, files are
 * copied, and a percentage is published after each entry. Any exception ends the run with a logged
 * failure and a false result.
 */
package com.melrania;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips a file into a folder in the background. The id it returns names it in the progress (in
 * percent of the entries) and completion calls.
 */
public class Unzipper extends FPBackgroundTask
{
    private static final String TAG = "Unzipper";

    /**
     * Callbacks for one unzip, told apart by unzip_id; onUnzipProgress gets 0 to 100, and
     * onUnzipComplete gets false after a failure or a cancel.
     */
    public interface UnzipperDelegate
    {
        public void onUnzipProgress(int percent, int unzip_id);

        public void onUnzipComplete(boolean bSuccessful, int unzip_id);
    }

    private final String mZipPath;
    private final File mDir;
    private final UnzipperDelegate mDelegate;

    /**
     * Private, so a task can only be made and started through unzip.
     */
    private Unzipper(String zipPath, String dir, UnzipperDelegate delegate)
    {
        mZipPath = zipPath;
        mDir = new File(dir);
        mDelegate = delegate;
    }

    /**
     * Returns whatever start() returns, which the callbacks later carry as mId.
     */
    public static int unzip(String zipPath, String dir, UnzipperDelegate delegate)
    {
        return new Unzipper(zipPath, dir, delegate).start();
    }

    public static void cancel(int unzip_id)
    {
        cancelTask(unzip_id);
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            ZipFile zipFile = new ZipFile(mZipPath);
            // The trailing separator keeps the prefix test below exact: without it, a folder "out"
            // would also accept entries that resolve into a sibling "out2".
            String dirPath = mDir.getCanonicalPath() + File.separator;
            int count = zipFile.size();
            int done = 0;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // Cancellation is checked only between entries, so an entry already being copied
            // finishes first.
            while (entries.hasMoreElements() && !isCancelled())
            {
                ZipEntry entry = entries.nextElement();
                File file = new File(mDir, entry.getName());
                // An entry name whose ".." parts resolve outside the folder throws, which fails
                // the whole unzip; entries written before it stay on disk.
                if (!file.getCanonicalPath().startsWith(dirPath))
                    throw new java.io.IOException("Entry outside the folder: " + entry.getName());

                if (entry.isDirectory())
                {
                    file.mkdirs();
                }
                else
                {
                    // The parent is never null here, because the check above places the file under
                    // mDir.
                    file.getParentFile().mkdirs();
                    FileUtils.copy(zipFile.getInputStream(entry), new FileOutputStream(file));
                }
                // The multiply comes before the divide so integer division keeps precision: with 4
                // entries this gives 25, 50, 75, 100. An empty zip never enters the loop, so the
                // divide by zero can't happen.
                publishProgress(100 * ++done / count);
            }
            zipFile.close();
            // A cancel that lands after the last entry still reports failure.
            return !isCancelled();
        }
        catch (Exception e)
        {
            // This also catches the outside-folder error thrown above.
            FPAPI.fpLog('e', TAG, mZipPath + " failed: " + e);
            return false;
        }
    }

    @Override
    void onProgress(int percent)
    {
        mDelegate.onUnzipProgress(percent, mId);
    }

    @Override
    void onComplete(boolean bSuccessful)
    {
        mDelegate.onUnzipComplete(bSuccessful, mId);
    }
}
