package com.melrania;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FPVideoCapture
{
    private static final String TAG = "FPVideoCapture";

    /**
     * Holds one pending result at a time: each capture or pick replaces it, and it is null when no
     * activity can handle the intent.
     */
    private static FPWebView.FPNativeResult gVideoPickerResult = null;

    // maps number IDs we return to the promise to the real file paths
    // obtained from the camera intent
    private static Map<Integer, String> gVideoFileIDPathMap = null;

    // next ID handed out for a stored video path
    static int gVideoId = 1;

    private static final String[] LOCAL_FILE_PROJECTION = { MediaStore.Video.VideoColumns.DATA };

    private static Activity getActivity()
    {
        return FPAPI.get().getActivity();
    }

    private static Integer putVideoPath( String pathToFile )
    {
        // only allocate the map once per session
        if( gVideoFileIDPathMap == null )
            gVideoFileIDPathMap = new HashMap<Integer, String>();

        Integer newID = gVideoId;
        gVideoFileIDPathMap.put( newID, pathToFile );
        gVideoId++;

        return newID;
    }

    /**
     * Returns null for an unknown ID, or before any video has been stored.
     */
    protected static String getVideoPath( Integer this_id )
    {
        if( gVideoFileIDPathMap == null )
            return null;

        return gVideoFileIDPathMap.get( this_id );
    }

    /*
    * Present the device camera to the user, and start an Intent that will record a video.
    * */
    public static void capture( JSONObject jsonCaptureProperties )
    {
        // Set before the shim activity starts; this method clears it again when no app can record
        // or that launch throws.
        FPAPI.get().setBypassPauseResume( true );

        int maxVideoSec = 15;

        try {
            // getInt throws when "duration" is missing or not numeric, and the 15-second default
            // is kept.
            maxVideoSec = jsonCaptureProperties.getInt("duration");
        } catch (JSONException e) {
            maxVideoSec = 15;
            String error = e.getMessage();
            FPAPI.fpLog('e', TAG, error);
        }

        gVideoPickerResult = new FPWebView.FPNativeResult();
        Intent recordVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        // EXTRA_DURATION_LIMIT is given in seconds.
        recordVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxVideoSec);

        // have an activity be able to resolve the recordVideoIntent
        if( recordVideoIntent.resolveActivity( getActivity().getPackageManager() ) == null )
        {
            FPAPI.fpLog('e', TAG, "Unable to resolve video capture activity");

            FPAPI.get().setBypassPauseResume( false );
            gVideoPickerResult.callback( null, false );
            gVideoPickerResult = null;
        }
        else
        {
            try {

                // This must come after the check above for resolveActivity!

                FPShimActivity.videoCaptureIntent = recordVideoIntent;

                // Capture and pick use the same request type, so the shim handles both results
                // alike.
                FPShimActivity.REQUEST_TYPE = 3;

                // The shim reads the static fields set above, so they must be assigned before it
                // starts.
                Intent intent = new Intent(getActivity(), FPShimActivity.class);

                getActivity().startActivity(intent);
            }
            catch( ActivityNotFoundException ex )
            {
                String errorMsg = "Unable to open video capture activity: " + ex.getMessage();
                FPAPI.fpLog('e', TAG, errorMsg);

                FPAPI.get().setBypassPauseResume( false );
            }
        }
    }

    // Lets the user pick an existing video; the result is handled
    // through FPShimActivity like a captured video.
    public static void pickVideo()
    {
        FPAPI.get().setBypassPauseResume( true );

        gVideoPickerResult = new FPWebView.FPNativeResult();

        Intent getContentIntent = new Intent( Intent.ACTION_PICK );

        getContentIntent.setType("video/*");

        if( getContentIntent.resolveActivity( getActivity().getPackageManager() ) == null )
        {
            FPAPI.fpLog('e', TAG, "Unable to resolve video capture activity");

            FPAPI.get().setBypassPauseResume( false );
            gVideoPickerResult.callback( null, false );
            gVideoPickerResult = null;
        }
        else
        {
            try {

                // This must come after the check above for resolveActivity!

                FPShimActivity.videoCaptureIntent = getContentIntent;

                FPShimActivity.REQUEST_TYPE = 3;

                Intent intent = new Intent(getActivity(), FPShimActivity.class);

                getActivity().startActivity(intent);
            }
            catch( ActivityNotFoundException ex )
            {
                String errorMsg = "Unable to open video capture activity: " + ex.getMessage();
                FPAPI.fpLog('e', TAG, errorMsg);

                FPAPI.get().setBypassPauseResume( false );
            }
        }
    }

    // turn a content Uri into an absolute file path, or null if none is found
    public static String realFilePathFromVideoUri(Uri videoUrl)
    {
        ContentResolver contentResolver = getActivity().getContentResolver();

        Cursor cursor = contentResolver.query( videoUrl, LOCAL_FILE_PROJECTION, null, null, null );

        if( cursor == null )
            return null;

        try {

            int column_index = cursor.getColumnIndex( LOCAL_FILE_PROJECTION[0] );
            // getColumnIndex returns -1 when the provider has no such column; an empty cursor also
            // yields null.
            if( column_index == -1 || cursor.getCount() <= 0 )
                return null;

            cursor.moveToFirst();

            return cursor.getString( column_index );

        } finally {
            // Runs on every return path, including the early null returns.
            cursor.close();
        }
    }

    public static void handleCapturedVideo( String realFilePath )
    {
        // Every call allocates a new ID, even for a path stored before.
        Integer sandboxVideoFileID = putVideoPath( realFilePath );

        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put( "fileId", sandboxVideoFileID );
        }
        catch( JSONException e )
        {
            FPAPI.fpLog( 'e', TAG, "Unable to create object for video <" + realFilePath + ">", e );
            // A null object is still passed to the callback, so the caller hears about the
            // failure.
            jsonObject = null;
        }

        // Needs a pending result from capture() or pickVideo(); if none is set this throws
        // NullPointerException.
        gVideoPickerResult.callback( jsonObject, false );
    }
}
