/*
 * Bridges a hosting web layer to Android services: it starts activities for URLs, mail, store
 * pages, installed games and video playback, reads text through the activity's content resolver,
 * checks installed packages, and walks or deletes directory trees. Replies that come back later
 * are sent through FPWebView.FPNativeResult holders kept in static fields, so a friend pick or an
 * upload must be started before its completion runs, and a newer call replaces the older holder.
 * Most methods reach the current Activity through FPAPI.get().getActivity() and dereference it, so
 * an activity must be attached when they are called.
 */
package com.melrania;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.fiksu.asotracking.FiksuTrackingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper
{
    private static final String TAG = "Helper";

    /**
     * Set by friendPicker and completed by handlePickedFriend, so those two calls must come in
     * that order.
     */
    private static FPWebView.FPNativeResult gFriendPickerResult = null;
    /**
     * Holds the running upload's result; progress is sent through it as partial replies, and it is
     * set to null once completion is reported.
     */
    private static FPWebView.FPNativeResult gUploadFileResult    = null;

    /**
     * Creates a new result holder before asking FPAPI to show the contact picker, because the
     * chosen contact arrives later through handlePickedFriend.
     */
    public static void friendPicker( String account_token, Boolean bFacebook, String title )
    {
        gFriendPickerResult = new FPWebView.FPNativeResult();
        FPAPI.get().pickContact();
    }

    /**
     * Packs the picked name and email into a JSON object and sends it through the pending picker
     * result with the flag false, which the upload code also uses for its last reply. If building
     * the object throws, null is sent instead, so the caller still gets an answer.
     */
    public static void handlePickedFriend( String name, String email )
    {
        JSONObject friendObject = new JSONObject();
        try
        {
            friendObject.put( "name", name );
            friendObject.put( "email", email );
        }
        catch (JSONException e)
        {
            FPAPI.fpLog('e', TAG, "Unable to create object for picked friend <" + name + ", " + email + ">", e);
            friendObject = null;
        }

        gFriendPickerResult.callback(friendObject, false);
    }

    /**
     * Sends an ACTION_VIEW intent for the parsed URL; when no installed app handles it, the
     * ActivityNotFoundException is only logged and the caller gets no error.
     */
    public static void openURL(String url)
    {
        FPAPI.fpLog('d', TAG, "launch URL: "+url);
        Intent i = new Intent( Intent.ACTION_VIEW );
        i.setData( Uri.parse( url ) );
        Activity activity = FPAPI.get().getActivity();
        try
        {
            activity.startActivity(i);
        }
        catch( ActivityNotFoundException e )
        {
            FPAPI.fpLog('e', TAG, "No app opens URL: " + url);
        }
    }

    /**
     * Builds an ACTION_SEND intent of type text/html with subject, body and a recipient array.
     * Each recipient is read with optString, so a non-string entry is sent in its string form.
     */
    public static void mailTo( JSONArray emails, String subject, String body )
    {
        Intent i = new Intent( Intent.ACTION_SEND );
        i.putExtra( Intent.EXTRA_SUBJECT, subject );
        final int count = emails.length();
        String[] array = new String[count];
        for( int i2 = 0; i2 < count; ++i2 )
            array[i2] = emails.optString( i2 );
        i.putExtra( Intent.EXTRA_EMAIL, array );
        i.putExtra( Intent.EXTRA_TEXT, body );
        i.setType( "text/html" );
        Activity activity = FPAPI.get().getActivity();
        activity.startActivity( i );
    }

    /**
     * Opens a URI made from Constants.MAGIC_URL plus the path through the activity's content
     * resolver, adding a leading slash when it is missing, so "catalog/x.js" and "/catalog/x.js"
     * resolve alike. Lines are joined without their line breaks. Any failure is logged and returns
     * the empty string, so callers cannot tell a missing resource from an empty one.
     */
    public static String getText(String urlArg)
    {
        String result = "";
        try
        {
            String url = urlArg.startsWith("/") ? urlArg : "/"+urlArg;
            Uri uri = Uri.parse(Constants.MAGIC_URL+url);
            InputStream is = FPAPI.get().getActivity().getContentResolver().openInputStream(uri);
            BufferedReader r = new BufferedReader(new InputStreamReader(is));
            StringBuffer total = new StringBuffer();
            String line;
            try
            {
                while ((line = r.readLine()) != null)
                {
                    total.append(line);
                }
            }
            finally
            {
                // Closing in finally releases the reader and its stream even when a read throws
                // partway through.
                r.close();
            }
            result = total.toString();
        }
        catch( Exception e)
        {
            FPAPI.fpLog('e', TAG, e.toString());
        }
        return result;
    }

    public static void facebookConnect()
    {
    }

    public static void facebookAppRequest( String facebook_id )
    {
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that isn't installed; catching it
     * turns that case into a false return instead of an exception.
     */
    public static boolean packageIsInstalled(String appPackage)
    {
        boolean appPackageExists = false;
        PackageManager pm = FPAPI.get().getActivity().getPackageManager();
        try
        {
            pm.getPackageInfo(appPackage, PackageManager.GET_ACTIVITIES);
            appPackageExists = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return appPackageExists;
    }

    /**
     * Loads the catalog script, drops everything before the first '[' and parses the rest as a
     * JSON array. If there is no '[' at all, indexOf returns -1 and substring throws, so that case
     * ends in the log line and a null return, just like a parse failure.
     */
    private static JSONArray getGamesData()
    {
        JSONArray gamesData = null;

        try
        {
            String jsData = Helper.getText("/catalog/game-data.js");
            int dataStart = jsData.indexOf("[");
            jsData = jsData.substring(dataStart);
            gamesData = new JSONArray(jsData);
        }
        catch (Exception e)
        {
            FPAPI.fpLog('e', TAG, "Unable to create games data JSON array");
        }

        return gamesData;
    }

    /**
     * Maps each requested game ID to whether its Android package is installed, using the catalog
     * to turn an appId into an androidPackage. If the catalog can't be loaded, the returned object
     * is empty rather than all false. For example, IDs ["a","b"] where "a" is catalogued with an
     * installed package put "a": true in the result. An ID missing from the catalog is checked
     * with an empty package name.
     */
    public static JSONObject areGamesInstalled( JSONArray gameIDs )
    {
        final int count = gameIDs.length();
        JSONObject result = new JSONObject();

        JSONArray gamesData = Helper.getGamesData();
        if (gamesData != null)
        {
            for (int iIndex = 0; iIndex < count; iIndex++)
            {
                boolean bGameInstalled = false;
                String gameID = gameIDs.optString(iIndex);
                String gamePackage = "";

                // Linear scan that stops at the first matching appId, so when appIds repeat, the
                // earliest entry wins.
                for ( int iGameIndex = 0; iGameIndex < gamesData.length(); iGameIndex++ )
                {
                    JSONObject gameObject = gamesData.optJSONObject(iGameIndex);
                    if (gameObject != null)
                    {
                        String obtainedGameID = gameObject.optString("appId");
                        if (gameID.compareTo(obtainedGameID) == 0)
                        {
                            gamePackage = gameObject.optString("androidPackage");
                            break;
                        }
                    }
                }
                bGameInstalled = Helper.packageIsInstalled(gamePackage);
                try
                {
                    result.put(gameID, bGameInstalled);
                }
                catch( Exception e )
                {
                    FPAPI.fpLog('e', TAG, "Unable to inject result for game ID <" + gameID + "> and installed state <" + bGameInstalled + ">");
                }
            }
        }

        return result;
    }

    public static void presentAppStoreForID( String gamePackage )
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + gamePackage));
        FPAPI.bypassPauseResume = true;
        try
        {
            FPAPI.get().getActivity().startActivity(intent);
        }
        catch( ActivityNotFoundException e )
        {
            FPAPI.bypassPauseResume = false;
        }
    }

    /**
     * Asks the hub web view for the game's info as JSON, reads its androidPackage, and starts that
     * package's launch intent with launchData serialized under the "launchOptions" extra. It stops
     * with a log if the reply isn't valid JSON or if the package has no launch intent, for example
     * because it isn't installed.
     */
    public static void launchGame(String gameID, JSONObject launchData)
    {
        String gameInfo = FPAPI.webViewEval(FPAPI.HUB, "GetGameInfoJSONByAppId(\"" + gameID + "\")");
        JSONObject gameInfoObject = null;
        try
        {
            gameInfoObject = new JSONObject( gameInfo );
        }
        catch (JSONException e)
        {
            FPAPI.fpLog('e', TAG, "Unable to create game info JSON object for: " + gameInfo);
            return;
        }
        String gamePackage = gameInfoObject.optString( "androidPackage" );

        Bundle extra = new Bundle();
        extra.putString("launchOptions", launchData.toString());

        PackageManager manager = FPAPI.get().getActivity().getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(gamePackage);
        if (i == null)
        {
            FPAPI.fpLog('e', TAG, "Game is not installed: " + gamePackage);
            return;
        }
        i.putExtras(extra);
        FPAPI.get().getActivity().startActivity(i);
    }


    /**
     * Uploads the captured video for the session as an mp4, tagged with this device's ID. Each
     * progress report is sent as a partial reply such as {"progress":"42"}. Completion sends a
     * last reply with progress "100" and the url, or with progress "-1" on failure, and then
     * clears the holder.
     */
    public static void uploadFile(Integer sessionId)
    {
        String path = FPVideoCapture.getVideoPath(sessionId);
        Activity activity = FPAPI.get().getActivity();
        String device_id = DeviceId.get(activity.getApplicationContext());
        String extension = "mp4";
        gUploadFileResult = new FPWebView.FPNativeResult();

        UploadData.uploadFile( path, device_id, extension, new UploadData.UploadDataDelegate()
        {
            public void onUploadProgress(int progress, int session_id)
            {
                String progressStr = ""+progress;
                FPAPI.fpLog('i', TAG, "onUploadProgress: "+progressStr+"%");
                // This null check drops progress that arrives after completion has cleared the
                // holder.
                if (gUploadFileResult != null)
                {
                    JSONObject progressObject = new JSONObject();
                    try
                    {
                        progressObject.put("progress", progressStr);
                    }
                    catch (JSONException e)
                    {
                        FPAPI.fpLog('e', TAG, "Unable to create object for upload result", e);
                        progressObject = null;
                    }
                    gUploadFileResult.callback(progressObject, true);
                }
            }
            public void onUploadComplete(boolean success, int session_id, String url)
            {
                JSONObject resultObject = new JSONObject();
                if (success)
                {
                    FPAPI.fpLog('i', TAG, "onUploadComplete success, url: " + url);
                    try
                    {
                        resultObject.put("progress", "100");
                        resultObject.put("url", url);
                    }
                    catch (JSONException e)
                    {
                        FPAPI.fpLog('e', TAG, "Unable to create object for upload result", e);
                        resultObject = null;
                    }
                }
                else
                {
                    FPAPI.fpLog('i', TAG, "onUploadComplete failed ...");
                    try
                    {
                        resultObject.put("progress", "-1");
                    }
                    catch (JSONException e)
                    {
                        FPAPI.fpLog('e', TAG, "Unable to create object for upload result", e);
                        resultObject = null;
                    }
                }

                // If building the object failed, null is sent as the last reply.
                gUploadFileResult.callback(resultObject, false);
                gUploadFileResult = null;
            }
        } );
    }

    /**
     * Starts the FPVideo activity with the location and the controls flag. When playback finishes,
     * the completion callback sends a null last reply. The bypassPauseResume flag is handled the
     * same way as in presentAppStoreForID.
     */
    public static void playVideo( String location, Boolean bURL, Boolean bAspectFill, Boolean bControls)
    {
        Context context = FPAPI.get().getActivity().getApplicationContext();
        Intent i = new Intent( context, FPVideo.class );
        i.putExtra( "video_location", location );
        i.putExtra( "bShowVideoControls", bControls );
        final FPWebView.FPNativeResult callback = new FPWebView.FPNativeResult();
        // The callback is a static field, so it is installed before the activity starts, and a
        // later playVideo call replaces it.
        FPVideo.videoCompletionCallback = new FPVideo.VideoCompletionCallback()
        {
            public void onVideoComplete()
            {
                callback.callback(null, false);
            }
        };

        FPAPI.bypassPauseResume = true;
        try
        {
            Activity activity = FPAPI.get().getActivity();
            activity.startActivity(i);
        }
        catch( ActivityNotFoundException e )
        {
            FPAPI.bypassPauseResume = false;
        }
    }

    static void metric(String metric_id, JSONObject data)
    {
        // forward to FPAPI
        FPAPI.get().metric(metric_id, data);
    }


    static void metricScreen(String screen_id)
    {
        // forward to FPAPI
        FPAPI.get().metricScreen(screen_id);
    }

    /**
     * Reports a registration event to FiksuTrackingManager with the activity's base context and an
     * empty string. Any exception is logged and not passed on.
     */
    static void fixsuRegistration()
    {
        try
        {
            FiksuTrackingManager.uploadRegistrationEvent(FPAPI.get().getActivity().getBaseContext(), "");
        }
        catch( Exception e )
        {
            FPAPI.fpLog('e', TAG, "FiksuTrackingManager.uploadRegistrationEvent failed.");
        }
    }

    static void saveServerData(String section, JSONObject body)
    {
        // forward to FPAPI
        FPAPI.get().saveServerData(section, body);
    }

    /**
     * Deletes the directory's contents depth first, then the path itself. Only the last delete
     * decides the return value, so a failure on a child shows up only as the parent directory
     * failing to delete. A path that doesn't exist returns false.
     */
    public static boolean deleteDirectory(File path)
    {
        if (path.exists())
        {
            File[] files = path.listFiles();
            for(int i=0; i<files.length; i++)
            {
                if(files[i].isDirectory())
                {
                    deleteDirectory(files[i]);
                }
                else
                {
                    files[i].delete();
                }
            }
        }
        return path.delete();
    }

    /**
     * Builds the list in pre-order: each entry is added before recursing into it, so a directory
     * always comes before its contents.
     */
    private static void deepListFilesCore(ArrayList<File> allFiles, File sDir)
    {
        File[] files = sDir.listFiles();
        for (int i = 0; i < files.length; i++)
        {
            File f = files[i];
            allFiles.add(f);
            if (f.isDirectory())
            {
                deepListFilesCore(allFiles, f);
            }
        }
    }

    /**
     * Returns an empty array for a directory that doesn't exist, and the root itself is never
     * included. For example, a root holding a/ with a/b.txt yields [a, a/b.txt].
     */
    public static File[] deepListFiles(File sDir)
    {
        ArrayList<File> allFiles = new ArrayList<File>();
        if (sDir.exists())
        {
            deepListFilesCore(allFiles, sDir);
        }

        return allFiles.toArray(new File[0]);
    }

    /**
     * Returns the default locale's language code, such as "en", which Locale.getLanguage gives in
     * lowercase.
     */
    public static String getDeviceLanguage()
    {
        return Locale.getDefault().getLanguage();
    }
}
