/*
 * Keeps the native updater's position so its work can resume after a restart. The constructor
 * reloads stage, index and the update list from Storage's native section, and starts fresh when
 * nothing usable is kept. setUpdates and setStageAndIndex write the whole state back after every
 * change. clear resets the fields and removes the stored entry. dataWithPercent builds the
 * progress object that is reported out.
 */
package com.melrania;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The native updater's progress: stage (0 get updates, 1 download, 2 unzip, 3 ready to apply),
 * index within the stage, and the updates. It is kept in Storage, so a session resumes after a
 * restart and a finished one is applied at the next start.
 */
class NativeUpdaterState
{
    private static final String KEY = "updaterState";

    private int mStage = 0;
    private int mIndex = 0;
    private JSONArray mUpdates = new JSONArray();

    NativeUpdaterState()
    {
        try
        {
            // An unset or unreadable entry, or one missing a field, throws into the catch. Fields
            // read before the failing one keep their stored values, and the rest keep their
            // defaults.
            JSONObject o = new JSONObject(Storage.getState("native", KEY));
            mStage = o.getInt("stage");
            mIndex = o.getInt("index");
            mUpdates = o.getJSONArray("updates");
        }
        catch (Exception e)
        {
            // nothing kept: a new session
        }
    }

    private void save()
    {
        // A failure to build or store the JSON is ignored; the fields in memory have already
        // changed.
        try
        {
            JSONObject o = new JSONObject();
            o.put("stage", mStage);
            o.put("index", mIndex);
            o.put("updates", mUpdates);
            Storage.setState("native", KEY, o.toString());
        }
        catch (Exception e)
        {
        }
    }

    int getStage()
    {
        return mStage;
    }

    int getIndex()
    {
        return mIndex;
    }

    int getCount()
    {
        return mUpdates.length();
    }

    JSONObject getUpdate(int index)
    {
        // Null for an index out of range, or for an entry that is not an object.
        return mUpdates.optJSONObject(index);
    }

    void setUpdates(JSONArray updates)
    {
        // The array is kept by reference, so later changes the caller makes to it reach Storage
        // only at the next save.
        mUpdates = updates;
        save();
    }

    void setStageAndIndex(int stage, int index)
    {
        mStage = stage;
        mIndex = index;
        save();
    }

    void clear()
    {
        mStage = 0;
        mIndex = 0;
        mUpdates = new JSONArray();
        Storage.clearState("native", KEY);
    }

    /**
     * For example, stage 1, index 2 of 5 updates at 40 percent gives an object with stage 1, index
     * 2, count 5 and percent 40.
     */
    JSONObject dataWithPercent(int percent)
    {
        JSONObject o = new JSONObject();
        try
        {
            o.put("stage", mStage);
            o.put("index", mIndex);
            o.put("count", getCount());
            o.put("percent", percent);
        }
        catch (Exception e)
        {
        }
        return o;
    }
}
