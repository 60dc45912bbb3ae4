/*
 * Returns a device id, preferring ANDROID_ID. When that is missing, an id is generated once and
 * stored.
 */
package com.melrania;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class DeviceId
{
    /**
     * The device's ANDROID_ID; where the device has none, an id made once and kept in Storage.
     */
    public static String get(Context context)
    {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without ANDROID_ID, the id saved under device_id is reused; only on the first call is a
        // random UUID made and stored, so later calls agree.
        if (id == null)
        {
            id = Storage.getValue("device_id");
            if (id == null)
            {
                id = UUID.randomUUID().toString();
                Storage.setValue("device_id", id);
            }
        }
        return id;
    }
}
