/*
 * Checks at runtime that the host app is set up as the SDK expects, and tells the developer
 * through FPAPI alerts when it is not. Each public method reaches the current activity through
 * FPAPI.get(), so FPAPI must already hold an activity before any of them is called.
 * validateFingerprintAssetsAndManifestEntries collects every failed check into one string and
 * shows a single alert at the end, while the other public methods show their alert at once. Every
 * alert ends with END_WARNING_TEXT.
 */
package com.melrania;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Validates the game to ensure it is ready for prime time.
 */
public class ValidateGame {   
    static private final String TAG = "ValidateGame";
    
    static private final String END_WARNING_TEXT =
        "Please correct, rebuild and relaunch the application. See the Android integration document at" +
        " developer.sdkvendor.example for details.";
    
	public static void validateFingerprintResFiles() {
        // The drawable is looked up by name in the app's own package. getIdentifier returns 0 when
        // no such resource exists, and that is the only failure signal here.
        final String pkgName = FPAPI.get().getActivity().getApplication().getPackageName();        
        final int id = FPAPI.get().getActivity().
    		getResources().getIdentifier("splash_fingerprint_sdk", "drawable", pkgName);
        if (id == 0) {
            String msg = "Error:\n\n" +
        		"A Fingerprint resource is missing. Please copy the contents of the Fingerprint SDK's android/sdk/android/res folder to your project's res folder.\n\n" +
                END_WARNING_TEXT;
            FPAPI.get().showAlert(msg);
            FPAPI.fpLog('i', TAG, "validateFingerprintResFiles error dialog shown with message: " + msg);
        }
    }
	
	public static void validateFingerprintAssetsAndManifestEntries() {
        // Each failed check appends a paragraph that starts with two newlines; if the string is
        // still empty at the end, every check passed and no alert is shown.
        String allReports = "";
        
        final Activity activity = FPAPI.get().getActivity();
        final String packageName = activity.getApplication().getPackageName();
        final PackageManager pm = activity.getPackageManager();
        
        // Validate that the zip is present
        boolean fpZipPresent = false;
        final int fpZipId = activity.getResources().getIdentifier("fp", "raw", activity.getPackageName());
        if (fpZipId != 0) {
            fpZipPresent = true;
        } else {
            allReports += "\n\n" + "The Fingerprint zip is missing and should be stored in your Android project.";
        }
        
        // Validate the provider
        try {
            // Opening hub/index.html under the assets root through the content resolver shows that
            // a provider serves that root. The failure is reported only when the zip is present,
            // so a missing zip does not also produce a provider message.
            final Uri uri = Uri.parse(Config.GetAssetsRoot() + "/hub/index.html");
            InputStream is = FPAPI.get().getActivity().getContentResolver().openInputStream(uri);
            is.close();
        } catch (Exception e) {
            if (fpZipPresent) {
                allReports += "\n\n" + "The provider is missing from the manifest.";
            }
        }
        
        // Validate the FPShimActivity
        try {
            // getActivityInfo throws when the component is not declared in the manifest, and that
            // exception is what marks it as missing.
            pm.getActivityInfo(new ComponentName(activity, FPShimActivity.class), PackageManager.GET_META_DATA);
        } catch (Exception e) {
            allReports += "\n\n" + "The FPShimActivity is missing from the manifest.";
        }
        
        // Validate the FPVideo - it must be landscape or sensorLandscape
        try {
            final ActivityInfo videoActivityInfo = pm.getActivityInfo(new ComponentName(activity, FPVideo.class), PackageManager.GET_META_DATA);
            if (videoActivityInfo != null) {
                // Only landscape or sensorLandscape passes; any other value, including
                // unspecified, is reported.
                if (videoActivityInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE &&
            		videoActivityInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                {
                    allReports += "\n\n" + "The FPVideo Activity must be set to the \"landscape\" screen orientation in the manifest, not portrait.";
                }
            }
        } catch (Exception e) {
            allReports += "\n\n" + "The FPVideo Activity is missing from the manifest.";
        }
        
        // Validate the manifest permissions
        if ((pm.checkPermission(Manifest.permission.INTERNET, packageName) != PackageManager.PERMISSION_GRANTED) || 
            (pm.checkPermission(Manifest.permission.ACCESS_WIFI_STATE, packageName) != PackageManager.PERMISSION_GRANTED) ||
            (pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, packageName) != PackageManager.PERMISSION_GRANTED) ||
            (pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, packageName) != PackageManager.PERMISSION_GRANTED) ||
            (pm.checkPermission(Manifest.permission.READ_PHONE_STATE, packageName) != PackageManager.PERMISSION_GRANTED)){
                // One message covers all five permissions. The || chain stops at the first one not
                // granted, so the message does not say which permission is missing.
                allReports += "\n\n" + "Please add all required permissions to the manifest.";
        }
        
        // Validate the target sdk version
        ApplicationInfo info;
        try {
            info = pm.getApplicationInfo( activity.getPackageName(), PackageManager.GET_META_DATA);
            // A targetSdkVersion of 19 or higher is reported. If the lookup throws, this check is
            // skipped silently.
            if (info.targetSdkVersion > 18) {
                allReports += "\n\n" + "The targetSdkVersion in the manifest is too high. " +
                    "Please set this value to be lower than 19 (KitKat). 14 is recommended.";
            }
        } catch (Exception e) {
            // Ignore
        }
        
        // Validate the package name
        String[] packageComponents = packageName.split("\\.", 3);     //split the name in parts after each '.'
        // split with a limit of 3 returns at most three parts. "com.example" gives 2 and is
        // reported, while "com.a.b.c" gives 3 (com, a, b.c) and passes.
        if (packageComponents.length < 3) {
            allReports += "\n\n" + "Package name in the manifest should have 3 components (e.g., com.yourcompany.yourappname).";
        }
        
        // Validate the fiksu entry in the manifest
        boolean isFiksuReceiverReady = checkForFiksuReceiver();
        if (isFiksuReceiverReady == false) {
            allReports += "\n\n" +
                    "The Fiksu receiver should be set up in the manifest to receive intent com.android.vending.INSTALL_REFERRER.";
        }
                
        if (!allReports.isEmpty()) {
            String msg = "This game is not production ready." + allReports + "\n\n" + END_WARNING_TEXT;
            // The full message is logged before the alert is shown.
            FPAPI.fpLog('i', TAG, "validateGame error dialog shown with message: " + msg);
            FPAPI.get().showAlert(msg);
        }
    }
	
    /**
     * Validate the game_id exists and is correct
     */
	public static void validateAppId(final String aUserGameId){
        // Fails when Config.GAME_ID is unset or differs from the given id in any character;
        // contentEquals compares exactly, case included.
        if ((Config.GAME_ID == null) || (!Config.GAME_ID.contentEquals(aUserGameId))) {
            final String msg =
            "game_id is incorrect in manifest.\n\n" + END_WARNING_TEXT;
            FPAPI.get().showAlert(msg);
        }
    }
	
    /**
     * If there was a bootstrap error
     */
	public static void bootstrapError() {
        // Performs no check of its own and always shows the alert; the caller decides when
        // bootstrap has failed.
        final String msg =
        "The game_id and/or the package id is incorrect in manifest.\n\n" + END_WARNING_TEXT;
        FPAPI.get().showAlert(msg);
    }
	
    
    /**
     * @return true if the Fiksu receiver that listens for intent com.android.vending.INSTALL_REFERRER exists, else false.
     */
    private static boolean checkForFiksuReceiver() {
    	// Returns true only when exactly one named receiver for the INSTALL_REFERRER action is
    	// found and it is the one expected class. For example, finding no receivers, or finding a
    	// second receiver next to the expected one, both give false.
    	final Application app = FPAPI.get().getActivity().getApplication();
        boolean isFiksuReceiverReady = false;
        
        List<String> fiksuReceiversList = new ArrayList<String>();
        
        Intent receiverIntent = new Intent("com.android.vending.INSTALL_REFERRER");
        // setPackage limits resolution to receivers declared by this app.
        receiverIntent.setPackage(app.getPackageName());
        List<ResolveInfo> resolvedReceiversList = app.getPackageManager().queryBroadcastReceivers(receiverIntent, 0);
        
        if (resolvedReceiversList != null && resolvedReceiversList.size() != 0) {
            
            for (ResolveInfo resolveInfo : resolvedReceiversList) {
                if (resolveInfo != null) {
                    if (resolveInfo.activityInfo != null) {
                        if (resolveInfo.activityInfo.name != null) {
                            fiksuReceiversList.add(resolveInfo.activityInfo.name);
                        }
                    }
                }
            }
            if (fiksuReceiversList.size() != 0) {
                // Since the list is known to be non-empty, a size of at most 1 here means exactly
                // one receiver.
                if (fiksuReceiversList.size() <= 1) {
                    if (fiksuReceiversList.get(0).equals("com.fiksu.asotracking.InstallTracking")) {
                        isFiksuReceiverReady = true;
                    }
                }
            }
        }
        return isFiksuReceiverReady;
    }
    
}
