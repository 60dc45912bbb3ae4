/*
 * Runs a staged content update. Stage 0 asks the server for updates, stage 1 downloads each
 * update's zip, stage 2 unzips each one, and at stage 3 the files wait until applyUpdate copies
 * them into place. Each async step's callback calls next(), which moves the stage and index in
 * NativeUpdaterState forward and posts process() to the handler. Failures call endUpdateSession,
 * which cancels whatever request, download or unzip is in flight and drops the shared state. A
 * newly built NativeUpdaterState can report a non-zero stage, and run uses that to resume or to
 * apply.
 */
package com.melrania;

import android.os.Handler;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

class NativeUpdater
{
    private static final String TAG = "NativeUpdater";

    /**
     * Null while no session runs; run checks it so that it never starts a second session.
     */
    static NativeUpdaterState gUpdaterState = null;
    /**
     * Created with no arguments inside run, so it binds to the calling thread's looper, and every
     * process() step runs on that thread.
     */
    static Handler gUpdaterHandler = null;
    /**
     * Latest download or unzip percentage. process resets it to 0 at each step, and getState
     * merges it into the reported state.
     */
    static int gPercent = 0;
    /**
     * The in-flight handles below are null or -1 when idle, so endUpdateSession cancels only work
     * that is actually running.
     */
    static FPRequest gActiveRequest = null;
    static int gActiveDownload = -1;
    static int gActiveUnzip = -1;
    static long gLastLogPercent = 0;

    static void Log( String message )
    {
        FPAPI.fpLog('i', TAG, message );
    }

    /**
     * Logs at most about once a second. With progress events every 300 ms, roughly every fourth
     * one is logged.
     */
    static void LogPercent()
    {
        long now = System.currentTimeMillis();
        if( now - gLastLogPercent > 1000 )
        {
            Log( "Log Percent: " + gPercent );
            gLastLogPercent = now;
        }
    }

    public static void endUpdateSession()
    {
        if( gActiveRequest != null )
        {
            gActiveRequest.cancel( true );
            gActiveRequest = null;
        }
        if( gActiveDownload != -1 )
        {
            DownloadFile.cancel( gActiveDownload );
            gActiveDownload = -1;
        }
        if( gActiveUnzip != -1 )
        {
            Unzipper.cancel( gActiveUnzip );
            gActiveUnzip = -1;
        }
        gUpdaterHandler = null;
        gUpdaterState = null;
    }

    /**
     * If a session already exists, this only logs. Otherwise it builds the state. At stage 3, when
     * not suspending, it applies the staged update, drops the state and forces a web view restart.
     * Any other stage starts processing. When suspending at stage 3, process() reaches its default
     * branch and ends the session without applying or clearing anything. bForceRestartWebViews
     * restarts the web views in every case.
     */
    public static void run( boolean bForceRestartWebViews, boolean bOnSuspend )
    {
        boolean bRestartWebViews = bForceRestartWebViews;
        if( gUpdaterState != null )
        {
            int stage = gUpdaterState.getStage();
            int index = gUpdaterState.getIndex();
            Log( "Updater run (in progress): " + stage + " " + index );
        }
        else
        {
            gUpdaterState = new NativeUpdaterState();
            int stage = gUpdaterState.getStage();
            int index = gUpdaterState.getIndex();
            Log( "Updater run (starting/resuming): " + stage + " " + index );
            if( stage == 3 && bOnSuspend == false )
            {
                bRestartWebViews = true;
                applyUpdate();
                gUpdaterState = null;
            }
            else
            {
                gUpdaterHandler = new Handler();
                process();
            }
        }
        if( bRestartWebViews )
            FPAPI.get().restartWebViews( true, true );
    }

    /**
     * Valid only while a session runs, because gUpdaterState is dereferenced.
     */
    public static JSONObject getState()
    {
        return gUpdaterState.dataWithPercent( gPercent );
    }

    /**
     * Stage 0 has a single step; later stages have one step per update. With two updates, the
     * cursor goes (1,0) → (1,1) → (2,0) → (2,1) → (3,0). Posting process() instead of calling it
     * directly lets the current callback return first.
     */
    public static void next()
    {
        int stage = gUpdaterState.getStage();
        int count = stage == 0 ? 1 : gUpdaterState.getCount();
        int index = gUpdaterState.getIndex();
        ++index;
        if( index == count )
        {
            ++stage;
            index = 0;
        }
        gUpdaterState.setStageAndIndex( stage, index );
        gUpdaterHandler.post( new Runnable() { public void run() { process(); } } );
    }

    /**
     * Any stage beyond 2 ends the session and leaves the unzipped files staged for applyUpdate.
     */
    public static void process()
    {
        gPercent = 0;
        int stage = gUpdaterState.getStage();

        switch( stage )
        {
            case 0: getUpdates(); break;
            case 1: download(); break;
            case 2: unzip(); break;
            default: endUpdateSession(); break;
        }
    }

    /**
     * Source is the unzipped dirPath/name and destination is layer/name. "replace" and "overlay"
     * then delete the whole unzipped dirPath, "delete" removes the destination, and unknown
     * actions do nothing. Clearing the state afterwards keeps the same updates from being applied
     * twice.
     */
    public static void applyUpdate()
    {
        final int count = gUpdaterState.getCount();
        for( int index = 0; index < count; ++index )
        {
            JSONObject update = gUpdaterState.getUpdate( index );

            String action = update.optString( "action" );
            String layer = update.optString( "layer" );
            String name = update.optString( "name" );
            String dirPath = update.optString( "dirPath" );

            // Refusing ".." segments keeps both paths inside their base directories.
            if( !isContainedPath( layer ) || !isContainedPath( name ) )
            {
                Log( "Skipping update with invalid path: " + layer + "/" + name );
                continue;
            }

            String srcDirPath = dirPath + "/" + name;
            String dstDirPath = layer + "/" + name;

            if( action.equals( "replace" ) )
            {
                Updater.replaceDirectory( dstDirPath, srcDirPath );
                Updater.deletePath( dirPath );
            }
            else if( action.equals( "overlay" ) )
            {
                Updater.overlayDirectory( dstDirPath, srcDirPath );
                Updater.deletePath( dirPath );
            }
            else if( action.equals( "delete" ) )
            {
                Updater.deletePath( dstDirPath );
            }
        }

        gUpdaterState.clear();
    }

    /**
     * Splits on both '/' and '\'. For example, "a/../b" fails, while "a/..b" passes because its
     * segment is "..b", not "..".
     */
    private static boolean isContainedPath( String relPath )
    {
        for( String part : relPath.split( "[/\\\\]" ) )
        {
            if( part.equals( ".." ) )
                return false;
        }
        return true;
    }

    /**
     * Copies a stored app value into the request only when it exists, so missing keys are left out
     * rather than sent as null.
     */
    private static void SafeSet( JSONObject d, String key )
    {
        String value = Storage.getState( "app", key );
        if( value != null )
        {
            try { d.put( key, value ); } catch( Exception e ) {}
        }
    }

    /**
     * Sends GetUpdates with the current versions and the device fields. Only a successful reply
     * with bNeedUpdate true stores the update list and moves to stage 1; every other outcome ends
     * the session.
     */
    public static void getUpdates()
    {
        JSONObject versions = Updater.getVersions();
        JSONObject d = new JSONObject();
        try
        {
            d.put("versions", versions);
            d.put("command", "get");
            SafeSet( d, "partner" );
            SafeSet( d, "language" );
            SafeSet( d, "model" );
            SafeSet( d, "systemName" );
            SafeSet( d, "systemVersion" );
            SafeSet( d, "device_id" );
            SafeSet( d, "vendor_id" );
            SafeSet( d, "game_id" );
            SafeSet( d, "sdk_version" );
            SafeSet( d, "bPartnerMode" );
        }
        catch( Exception e )
        {
        }
        gActiveRequest = FPRequest.requestAsynchronous( "GetUpdates", d, new FPRequest.FPRequestDelegateInterface()
        {
            public void onFPRequestComplete( boolean bSuccess, String response )
            {
                gActiveRequest = null;

                boolean bGotUpdates = false;
                if( bSuccess )
                {
                    JSONObject r = null;
                    try { r = new JSONObject( response ); } catch( Exception e ) {}
                    boolean bNeedUpdate = r != null && r.optBoolean( "bNeedUpdate", false );
                    if( bNeedUpdate )
                    {
                        JSONArray updates;
                        // Parsing the array again from its text gives new objects for the zipPath
                        // and dirPath additions; a missing "updates" key becomes an empty list.
                        try { updates = new JSONArray( r.getJSONArray( "updates" ).toString() ); } catch( Exception e ) { updates = new JSONArray(); }
                        final int count = updates.length();
                        for( int index = 0; index < count; ++index )
                        {
                            // A random UUID per update gives each zip file and unzip directory its
                            // own name.
                            String guid = UUID.randomUUID().toString();
                            String zipPath = guid + ".zip";
                            String dirPath = guid;
                            try
                            {
                                updates.getJSONObject( index ).put( "zipPath", zipPath );
                                updates.getJSONObject( index ).put( "dirPath", dirPath );
                            }
                            catch( Exception e ) {}
                        }
                        gUpdaterState.setUpdates( updates );
                        bGotUpdates = true;
                    }
                }
                if( bGotUpdates )
                    next();
                else
                    endUpdateSession();
            }
        } );
    }

    /**
     * Updates without a url are skipped. Any old file at zipPath is deleted before downloading,
     * and the download id is kept so the download can be cancelled. A failed download ends the
     * session without clearing the update list, unlike a failed unzip.
     */
    public static void download()
    {
        JSONObject update = gUpdaterState.getUpdate( gUpdaterState.getIndex() );

        String url = update.optString( "url", null );

        if( url == null )
        {
            next();
        }
        else
        {
            String zipPath = update.optString( "zipPath" );
            Updater.deletePath( zipPath );
            gActiveDownload =
                DownloadFile.download( url, Updater.getPath( zipPath ), new DownloadFile.DownloadDelegateInterface()
                {
                    public void onDownloadProgress( int progress, int download_id )
                    {
                        gPercent = progress;
                        LogPercent();
                    }
                    public void onDownloadComplete( boolean bSuccess, int download_id )
                    {
                        gActiveDownload = -1;
                        if( bSuccess )
                            next();
                        else
                            endUpdateSession();
                    }
                } );
        }
    }

    /**
     * Empties the target directory before extracting. On success it deletes the zip, because
     * applyUpdate reads only the unzipped directory. On failure it clears the whole update list
     * and ends the session.
     */
    public static void unzip()
    {
        JSONObject update = gUpdaterState.getUpdate( gUpdaterState.getIndex() );

        String url = update.optString( "url", null );

        if( url == null )
        {
            next();
        }
        else
        {
            String zipPath = update.optString( "zipPath" );
            String dirPath = update.optString( "dirPath" );

            Updater.deletePath( dirPath );

            gActiveUnzip = Unzipper.unzip( Updater.getPath( zipPath ), Updater.getPath( dirPath ),
                new Unzipper.UnzipperDelegate()
                {
                    public void onUnzipProgress( int progress, int unzip_id )
                    {
                        gPercent = progress;
                        LogPercent();
                    }
                    public void onUnzipComplete( boolean bSuccess, int unzip_id )
                    {
                        gActiveUnzip = -1;
                        if( bSuccess )
                        {
                            JSONObject update = gUpdaterState.getUpdate( gUpdaterState.getIndex() );
                            String zipPath = update.optString( "zipPath" );
                            Updater.deletePath( zipPath );
                            next();
                        }
                        else
                        {
                            gUpdaterState.clear();
                            endUpdateSession();
                        }
                    }
                } );
        }
    }
}
