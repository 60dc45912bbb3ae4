/*
 * Serves files to SDK layers by content URI. openFile drops the leading slash and any trailing
 * cache-buster. Layer-page names are sent to layerPage, which writes the filled-in page to the
 * cache directory; every other path goes to find. find also serves the template that layerPage
 * fills in.
 */
package com.melrania;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the hub content at Constants.MAGIC_URL: a path comes from the minor updates, else the
 * major ones, else the seed bundle (cached under seed/). The layer pages that FPAPI.restartWebViews
 * asks for, hub/index<layer>.html with a cache-busting _fp_UNIQUE_<seconds>, are hub/index.html
 * with each __NAME__ in its text replaced by the layer's name.
 */
public class FPContentProvider extends ContentProvider
{
    private static final String TAG = "FPContentProvider";
    /**
     * "hub/indexHUB.html" gives group 1 "hub/index" and group 2 "HUB"; plain "hub/index.html" has
     * no name after index, so it does not match and is served as is.
     */
    private static final Pattern LAYER_PAGE = Pattern.compile("^(.*index)(\\w+)\\.html$");

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        // "/hub/indexHUB.html_fp_UNIQUE_123" becomes "hub/indexHUB.html"; the suffix is removed
        // only at the end of the path.
        String path = uri.getPath().substring(1).replaceFirst("_fp_UNIQUE_\\d+$", "");
        Matcher m = LAYER_PAGE.matcher(path);
        File file = m.matches() ? layerPage(m.group(1) + ".html", m.group(2)) : find(path);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    static File find(String path) throws FileNotFoundException
    {
        try
        {
            // Minor updates are checked before major ones, so a minor copy of a path wins.
            for (String layer : new String[] { "minor/", "major/" })
            {
                File file = new File(Updater.getPath(layer + path));
                if (file.isFile())
                {
                    return file;
                }
            }
            String cachePath = "seed/" + path;
            // On the first request the asset is copied into the seed cache; afterwards the cached
            // copy is served.
            if (AssetCache.loadCacheFile(cachePath) == null)
            {
                AssetCache.cacheAssetFile(path, cachePath);
            }
            File file = AssetCache.loadCacheFile(cachePath);
            if (file != null)
            {
                return file;
            }
        }
        catch (Exception e)
        {
            // Errors are only logged here and end in FileNotFoundException like a missing path.
            FPAPI.fpLog('d', TAG, "Unable to serve <" + path + ">: " + e);
        }
        throw new FileNotFoundException(path);
    }

    private File layerPage(String pagePath, String name) throws FileNotFoundException
    {
        // One file per layer name, rewritten on every open, so it follows the current
        // hub/index.html.
        File page = new File(getContext().getCacheDir(), "layer_" + name + ".html");
        try
        {
            String text = Updater.readFile(find(pagePath).getPath()).replace("__NAME__", name);
            FileOutputStream out = new FileOutputStream(page);
            out.write(text.getBytes("UTF-8"));
            out.close();
        }
        catch (java.io.IOException e)
        {
            throw new FileNotFoundException(pagePath + ": " + e.getMessage());
        }
        return page;
    }

    @Override
    public String getType(Uri uri)
    {
        // The MIME type is guessed from the path's extension.
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
