/*
 * Wraps one Localytics session for the SDK. Events tagged before any session exists go through the
 * static queueEvent into a shared list. onCreate opens the session, replays that list in order,
 * empties it and uploads. resume and suspend open and close the session around the app's pauses.
 * Every event tagged through tagEvent carries the appId given to the constructor.
 */
package com.melrania;

import com.localytics.android.LocalyticsSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's analytics. Events tagged before a session exists are queued (type 0 event, 1 screen)
 * and sent once onCreate opens the session.
 */
public class LocalyticsWrapper
{
    private static final String TAG = "LocalyticsWrapper";

    /**
     * Each entry is {Integer type, String name, JSONObject data}. The list is shared by all
     * instances and guarded by the class lock.
     */
    private static final List<Object[]> gQueuedEvents = new ArrayList<Object[]>();

    private final LocalyticsSession mSession;
    private final String mAppId;

    public LocalyticsWrapper(String appKey, String networkKey, String appId)
    {
        FPAPI.fpLog('i', TAG, "analytics keys: app " + appKey + ", network " + networkKey + ", appId " + appId);
        // FPAPI's activity must already be set, since its application context is read here.
        mSession = new LocalyticsSession(FPAPI.get().getActivity().getApplicationContext(), appKey);
        mAppId = appId;
    }

    public static synchronized void queueEvent(int type, String name, JSONObject data)
    {
        gQueuedEvents.add(new Object[] { type, name, data });
    }

    public void onCreate()
    {
        mSession.open();
        // The replay runs under the same lock as queueEvent, so an event queued meanwhile waits
        // its turn instead of being wiped out by the clear.
        synchronized (LocalyticsWrapper.class)
        {
            for (Object[] event : gQueuedEvents)
            {
                // Every type other than 0 counts as a screen, and a screen's data is ignored.
                if ((Integer) event[0] == 0)
                    tagEvent((String) event[1], (JSONObject) event[2]);
                else
                    tagScreen((String) event[1]);
            }
            gQueuedEvents.clear();
        }
        mSession.upload();
    }

    public void tagEvent(String name, JSONObject data)
    {
        Map<String, String> attributes = new HashMap<String, String>();
        if (data != null)
        {
            for (Iterator<String> keys = data.keys(); keys.hasNext();)
            {
                String key = keys.next();
                // Every attribute becomes a string: the number 3 becomes "3", and a nested object
                // becomes its JSON text. Null data gives only appId.
                attributes.put(key, data.optString(key));
            }
        }
        // Put after the data's keys, so it replaces any appId the caller passed.
        attributes.put("appId", mAppId);
        mSession.tagEvent(name, attributes);
    }

    public void tagScreen(String name)
    {
        mSession.tagScreen(name);
    }

    public void resume()
    {
        mSession.open();
    }

    public void suspend()
    {
        mSession.close();
        // suspend closes the session and then uploads what it gathered. resume opens it again.
        mSession.upload();
    }
}
