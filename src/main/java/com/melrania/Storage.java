/*
 * Keeps key-value strings in one JSON document, cached in memory and mirrored to storage.json. The
 * document has a "state" group split into named sections, and a flat "values" group. getState,
 * setState and clearState address the first group; getValue and setValue address the second. Every
 * read goes through load, which reads the file again only when its path changes. Every write
 * replaces the whole file by way of a temporary file. get and set are synchronized on the class,
 * so all threads share one document.
 */
package com.melrania;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * The state the SDK shares with its pages, in sections such as "app", "native" and "account", and
 * larger values such as game-data records. Everything is kept in one JSON file in the SDK's folder,
 * written on every change, so it survives a restart.
 */
public class Storage
{
    private static final String TAG = "Storage";

    /**
     * The cached file path and its parsed content; gData is valid only for gFile.
     */
    private static File gFile = null;
    private static JSONObject gData = null;

    private static File getFile()
    {
        return new File(getStorageFilePath("") + "storage.json");
    }

    /**
     * Read once per file; every change is written through, so the copy in memory stays the file's.
     */
    private static JSONObject load()
    {
        File file = getFile();
        // A changed path, such as external storage appearing or disappearing, forces a fresh read
        // from the new location.
        if (file.equals(gFile))
        {
            return gData;
        }
        gFile = file;
        // Starts empty, so a missing or corrupt file gives an empty store instead of null. A
        // corrupt file is overwritten at the next set.
        gData = new JSONObject();
        try
        {
            if (file.exists())
            {
                gData = new JSONObject(Updater.readFile(file.getPath()));
            }
        }
        catch (Exception e)
        {
            FPAPI.fpLog('e', TAG, "Unable to read " + file, e);
        }
        return gData;
    }

    private static void save(JSONObject data)
    {
        File file = getFile();
        // Writing to .tmp first and renaming it over the old file means a write that fails partway
        // does not touch storage.json.
        File tmp = new File(file.getPath() + ".tmp");
        try
        {
            FileOutputStream out = new FileOutputStream(tmp);
            out.write(data.toString().getBytes("UTF-8"));
            out.close();
            tmp.renameTo(file);
        }
        catch (Exception e)
        {
            FPAPI.fpLog('e', TAG, "Unable to write " + file, e);
        }
    }

    /**
     * Returns the named child object, creating and attaching it when it is missing, so set can
     * write into paths that do not exist yet.
     */
    private static JSONObject section(JSONObject data, String name) throws Exception
    {
        JSONObject o = data.optJSONObject(name);
        if (o == null)
        {
            o = new JSONObject();
            data.put(name, o);
        }
        return o;
    }

    private static synchronized String get(String group, String section, String key)
    {
        JSONObject o = load().optJSONObject(group);
        // A null section reads straight from the group, as the values group does.
        o = (o == null || section == null) ? o : o.optJSONObject(section);
        // A missing key gives null here, unlike optString's default of "".
        return (o == null || !o.has(key)) ? null : o.optString(key);
    }

    private static synchronized void set(String group, String section, String key, String value)
    {
        try
        {
            JSONObject data = load();
            JSONObject o = section(data, group);
            if (section != null)
            {
                o = section(o, section);
            }
            // A null value removes the key; this is how clearState works. A section emptied this
            // way stays in the document.
            if (value == null)
            {
                o.remove(key);
            }
            else
            {
                o.put(key, value);
            }
            // The whole document is written on every change. If the write fails, memory keeps the
            // change but the file does not.
            save(data);
        }
        catch (Exception e)
        {
            FPAPI.fpLog('e', TAG, "Unable to set <" + key + ">", e);
        }
    }

    /**
     * Null when unset.
     */
    public static String getState(String section, String key)
    {
        // For example, getState("app", "server") reads state.app.server from the document.
        return get("state", section, key);
    }

    public static void setState(String section, String key, String value)
    {
        set("state", section, key, value);
    }

    public static void clearState(String section, String key)
    {
        set("state", section, key, null);
    }

    public static String getValue(String key)
    {
        return get("values", null, key);
    }

    public static void setValue(String key, String value)
    {
        set("values", null, key, value);
    }

    /**
     * A folder under the SDK's storage, created when asked; ends with "/" when subfolder does.
     */
    public static String getStorageFilePath(String subfolder)
    {
        // With subfolder "" this gives the SDK app path followed by "Storage/", to which getFile
        // adds storage.json.
        String path = FileUtils.getFpNonAssetsPath() + "Storage/" + subfolder;
        new File(path).mkdirs();
        return path;
    }
}
