/*
 * Finds the SDK's folders and manages the seed zip. init must run first, because the path and zip
 * methods read gActivity for the package name, the files folder and the resources. getFpZip copies
 * the raw resource to fp.zip in the app's folder, opens it and caches the open ZipFile.
 * freeZipCache closes that handle, and deleteFpZip also removes the file so the next getFpZip
 * copies it again.
 */
package com.melrania;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipFile;

/**
 * Where the SDK keeps its files. The SDK's folder is "Fingerprint" on the device's external
 * storage (an external fp_config may sit there); this app's own files are in a folder named after
 * its package inside it, or in the app's files folder when there is no external storage.
 */
public class FileUtils
{
    private static final String TAG = "FileUtils";
    private static final String FP_ZIP_FILE = "fp.zip";

    private static Activity gActivity = null;
    private static ZipFile gFpZip = null;
    /**
     * Set only after a successful copy in this process, so each run copies the resource once even
     * when an fp.zip from an earlier run exists.
     */
    private static boolean gFpZipCopied = false;

    public static void init(Activity activity)
    {
        gActivity = activity;
    }

    /**
     * Null when there is no external storage.
     */
    public static File getFpStorageDir()
    {
        // Any state other than mounted, read-only included, counts as having no external storage.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "Fingerprint");
        // The result of mkdirs is ignored, so the folder may still be missing if creation failed.
        dir.mkdirs();
        return dir;
    }

    /**
     * Ends with "/".
     */
    public static String getFpNonAssetsPath()
    {
        File storageDir = getFpStorageDir();
        // Either <external storage>/Fingerprint/<package name>, or the app's files folder when
        // there is no external storage.
        File dir = storageDir != null ? new File(storageDir, gActivity.getPackageName()) : gActivity.getFilesDir();
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    public static File getSDCardFileReferenceForNonAssetFile(String name)
    {
        return new File(getFpNonAssetsPath() + name);
    }

    /**
     * The seed bundle, raw resource "fp", copied to a file once per run and kept open until
     * freeZipCache().
     */
    public static synchronized ZipFile getFpZip()
    {
        if (gFpZip == null)
        {
            File file = getSDCardFileReferenceForNonAssetFile(FP_ZIP_FILE);
            try
            {
                // Copies when the file has not been copied in this run yet, or when it has
                // disappeared since.
                if (!gFpZipCopied || !file.exists())
                {
                    // getIdentifier returns 0 when there is no raw resource named fp.
                    // openRawResource then throws, which lands in the catch below.
                    int id = gActivity.getResources().getIdentifier("fp", "raw", gActivity.getPackageName());
                    copy(gActivity.getResources().openRawResource(id), new FileOutputStream(file));
                    gFpZipCopied = true;
                }
                gFpZip = new ZipFile(file);
            }
            catch (Exception e)
            {
                FPAPI.fpLog('e', TAG, "Unable to open the Fingerprint zip", e);
                // The failure is rethrown unchecked, so callers get an exception rather than null.
                // gFpZip stays null, so the next call tries again.
                throw new IllegalStateException("Unable to open the Fingerprint zip", e);
            }
        }
        return gFpZip;
    }

    /**
     * Copies the stream to the end and closes both.
     */
    static void copy(InputStream in, OutputStream out) throws IOException
    {
        // A 32 KB buffer; read returns -1 only at the end of the stream.
        byte[] buffer = new byte[32768];
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
        }
        // Both streams are closed here, so callers must not use either one after copy returns.
        out.close();
        in.close();
    }

    public static synchronized void freeZipCache()
    {
        if (gFpZip != null)
        {
            try
            {
                // A failed close is ignored; the handle is dropped either way.
                gFpZip.close();
            }
            catch (IOException e)
            {
            }
            gFpZip = null;
        }
    }

    public static synchronized void deleteFpZip()
    {
        // The zip is closed before its file is deleted.
        freeZipCache();
        getSDCardFileReferenceForNonAssetFile(FP_ZIP_FILE).delete();
        gFpZipCopied = false;
    }
}
