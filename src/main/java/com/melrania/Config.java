/*
 * Holds process-wide settings as mutable static fields and fills them from a JSON config and the
 * app's manifest meta-data when init runs. loadConfig prefers an "fp_config" file in the FileUtils
 * storage directory and otherwise uses the raw resource of that name. The parsed object feeds
 * getConfigBoolean, which keeps a default when a key is absent or not boolean. Order in init
 * matters: the production flag first sets the defaults for seed assets and logging, and the
 * force_seed and debug_logging keys then override those defaults. The Get* helpers choose
 * production or development endpoints from the resulting values.
 */
package com.melrania;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Config
{
	private static final String TAG = "Config";
	
	public static final String LOCALYTICS_PLATFORM_APPKEY = "YOUR_LOCALYTICS_APP_KEY";

	public static final boolean USE_FP_ZIP_FILE = true;
	public static final boolean AIR_NATIVE_EXTENSION_ON_DESTROY_WORKAROUND = true;
        public static final boolean USE_SEPARATE_ACTIVITY = false;
	
	public static final String DEV_SERVER = "http://10.1.10.49:8080";
	public static final String DEV_IP = "10.1.10.49";

        /**
         * These start with production values and are overwritten by init; code that reads them
         * before init sees these defaults.
         */
        public static boolean PRODUCTION = true;
        public static boolean DEBUG_LOGGING = false;
        public static String ASSETS_ROOT = "production";
        public static boolean FORCE_USE_SEED_ASSETS = false;
        public static String GAME_ID = "sdktest";
        public static String BUILD_TIME = "Tue Oct 28 11:55:41 PDT 2014";
	
	/**
	 * Requires FPAPI to already hold an Activity, because the package name and manifest meta-data
	 * are taken from it.
	 */
	public static void init()
        {
            JSONObject fpConfig = loadConfig();
            if (fpConfig == null)
            {
                // With an empty object, every getConfigBoolean call below keeps its default.
                fpConfig = new JSONObject();
            }

            Constants.MAGIC_URL = "content://" + FPAPI.get().getActivity().getApplication().getPackageName();

            // Bundle.getString returns null when the manifest has no game_id entry, so GAME_ID can
            // end up null.
            GAME_ID = loadAppMetaData().getString("game_id");

            PRODUCTION = getConfigBoolean(fpConfig, "production", true);

            // Only changes defaults; for example {"production":false,"force_seed":false} ends with
            // seed assets off but debug logging on.
            if (!PRODUCTION)
            {
                FPAPI.fpLog('i', TAG, ">>>>>>>>>>>>>>>>>> DEBUG MODE ENABLED <<<<<<<<<<<<<<<<<<");
                DEBUG_LOGGING = true;
                FORCE_USE_SEED_ASSETS = true;
            }

            FORCE_USE_SEED_ASSETS = getConfigBoolean(fpConfig, "force_seed", FORCE_USE_SEED_ASSETS);
            if (FORCE_USE_SEED_ASSETS)
            {
                // Runs on every init while the flag is set, not only the first time.
                FileUtils.deleteFpZip();
            }

            // logging can be turned on on production
            DEBUG_LOGGING = getConfigBoolean(fpConfig, "debug_logging", DEBUG_LOGGING);
            
            FPAPI.fpLog('i', TAG,
                "Fingerprint config settings:\n"
                + "    PRODUCTION - " + PRODUCTION + "\n"
                + "    FORCE_USE_SEED_ASSETS - " + FORCE_USE_SEED_ASSETS + "\n"
                + "    DEBUG_LOGGING - " + DEBUG_LOGGING + "\n\n"
            );
        }
	
	/**
	 * Returns null when there is no storage directory, no readable config or unparseable content;
	 * with no storage directory, even the raw resource is not tried.
	 */
	static JSONObject loadConfig()
	{
	    File fpStorageDir = FileUtils.getFpStorageDir();
	    if (fpStorageDir == null)
	    {
	        return null;
	    }
	    
	    InputStream config = null;
	    
	    // first try to read config from external storage
	    File externalConfig = new File(fpStorageDir, "fp_config");
	    
	    // If the external file exists but cannot be opened, the raw resource is not tried and
	    // config stays null.
	    if (externalConfig.exists())
	    {
	        FPAPI.fpLog('i', TAG, "loading Fingerprint config file found on external storage");
	        
	        try
	        {
	            config = new FileInputStream(externalConfig);
	        }
	        catch (FileNotFoundException e)
	        {
	            FPAPI.fpLog('e', TAG, "unable to open config file from external storage: ", e);
	        }
	    }
	    else
	    {
	        FPAPI.fpLog('i', TAG, "loading Fingerprint config file found within app");
	        
	        // if couldn't find config from external storage, try to read from app's resources
	        
	        final Activity activity = FPAPI.get().getActivity();
	        // getIdentifier returns 0 when no such raw resource exists, so openRawResource then
	        // throws and config stays null.
	        final int fp_id = activity.getResources().getIdentifier("fp_config", "raw", activity.getPackageName());
	        
	        try
            {
	            config = activity.getResources().openRawResource(fp_id);
            }
	        catch (Exception e)
            {
                // no config file exists
            }
	    }
	    
	    if (config == null)
	    {
	        FPAPI.fpLog('d', TAG, "no config file found");
	        return null;
	    }
	    
	    JSONObject jsonConfig = null;
	    
	    // try to parse the file into json
	    
	    try
	    {
    	    // Sizes the buffer from available() and fills it with a single read; any read or JSON
    	    // syntax error is logged, and null is returned.
    	    byte[] bufferData = new byte[config.available()];
            config.read(bufferData);
            config.close();
            final String configString = new String(bufferData, "UTF-8");
            FPAPI.fpLog('d', TAG, "loaded fingerprint config data: " + configString);
            
            jsonConfig = new JSONObject(configString);
	    }
	    catch (Exception e)
        {
            FPAPI.fpLog('e', TAG, "unable to read config data: ", e);
        }
	    
	    return jsonConfig;
       
	}

	private static boolean getConfigBoolean(JSONObject fpConfig, String key, boolean defaultValue)
	{
	    boolean booleanValue = defaultValue;
        final Object configValue = getConfigObject(fpConfig, key);
        // An absent key also yields null here, so it logs the "not boolean" error and keeps the
        // default; a string such as "true" is likewise ignored.
        if (configValue instanceof Boolean)
        {
            booleanValue = (Boolean)configValue;
        }
        else
        {
            FPAPI.fpLog('e', TAG, "found config value for key <" + key + "> but the value is not boolean");
        }
        
        return booleanValue;
	}
	
    private static Object getConfigObject(JSONObject fpConfig, String key)
    {
        Object value = null;
        if (fpConfig.has(key))
        {
            try
            {
                value = fpConfig.get(key);
            }
            catch (JSONException e)
            {
                FPAPI.fpLog('e', TAG, "unable to get the value for key <" + key + ">: " + e);
            }
        }
        
        return value;
    }
    
    /**
     * Returns an empty Bundle rather than null when the package lookup fails or the manifest has
     * no meta-data, so callers can read keys without a null check.
     */
    private static Bundle loadAppMetaData()
    {
        final Activity activity = FPAPI.get().getActivity();
        PackageManager pm = null;
        ApplicationInfo ai = null;

        Bundle result = new Bundle();

        try
        {
            pm = activity.getPackageManager();
            ai = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return result;
        }
        if(ai.metaData != null)
        {
            result = ai.metaData;
        }

        return result;
    }

	public static String GetAssetsRoot()
    {
        return ASSETS_ROOT == "production" ? Constants.MAGIC_URL : DEV_SERVER;
    }

    public static String GetDefaultServer()
    {
        return PRODUCTION ? "https://game-prod.example" : DEV_SERVER;
    }

    public static boolean GetIsPartnerModeEnabled()
    {
        boolean bResult = false;

        try
        {
            Bundle m = loadAppMetaData();
            // Bundle.getBoolean returns false when the key is missing or holds a non-boolean; any
            // exception, such as a missing Activity, also results in false.
            bResult = m.getBoolean("FPPartnerMode", false);
        }
        catch (Exception e)
        {
            // Do nothing
        }
        return bResult;
    }

}
