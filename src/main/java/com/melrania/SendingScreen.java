/*
 * Manages two overlays on the current activity's root view: a translucent "sending" panel with a
 * spinner and a label, and a full-screen white native splash. showSendingScreen keeps a stack of
 * labels and shows the newest one, and setStartingWebViews adds a second reason to show the panel.
 * refreshVisibility combines both flags with FPAPI's canBeVisible and keeps the splash above
 * everything while it exists. create must run before the other methods, since most of them use
 * gSendingScreen without a null check.
 */
package com.melrania;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.LinkedList;

public class SendingScreen {
    static boolean gbSendingScreenVisible = false;
    static boolean gbStartingWebViews = false;
    /**
     * Set when hiding the splash had to wait for the separate activity to come forward; cleared by
     * reset and by the next hide that goes ahead.
     */
    static boolean gbHideNativeSplashRequested = false;

    @SuppressWarnings("unused")
	private static final String TAG = "SendingScreen";
    /**
     * Tracks whether gSendingScreen is a child of a root view, so it is added and removed once per
     * show/hide cycle rather than on every push or pop.
     */
    private static boolean gSendingScreenAdded = false;
    /**
     * Labels pushed by showSendingScreen; the last element is the one displayed, so nested
     * operations show the innermost label and restore the outer one when they finish.
     */
    private static LinkedList<String> gSendingScreenLabelStack = new LinkedList<String>();
    private static ViewGroup gSendingScreen;
    /**
     * Non-null while the native splash is on screen or waiting for its delayed removal.
     */
    private static ViewGroup gNativeSplash;

    /**
     * Builds the panel but does not attach it; showSendingScreen adds it to the window on the
     * first push.
     */
    static void create() {
        gbSendingScreenVisible = false;

        Activity activity = FPAPI.get().getActivity();

        gSendingScreen = new RelativeLayout(activity);
        gSendingScreen.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        ProgressBar progressBar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleSmall);
        progressBar.setPadding(10, 10, 10, 10);
        // The id lets the label sit below the spinner through the BELOW rule further down.
        progressBar.setId(999);

        RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        TextView textView = new TextView(activity);
        textView.setText("Sending...");

        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textLayoutParams.addRule(RelativeLayout.BELOW, 999);

        // Order matters: the spinner is child 0 and the label child 1, which showSendingScreen and
        // reset read with getChildAt(1).
        gSendingScreen.addView(progressBar, progressLayoutParams);
        gSendingScreen.addView(textView, textLayoutParams);

        // onClick event does nothing; just blocks clicks
        gSendingScreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

    }

    public static void bringToFront() {
        if (gSendingScreen != null) {
            gSendingScreen.bringToFront();
        }
    }

    /**
     * Example: with one label pushed, canBeVisible true and no splash, bShow is true and the panel
     * is raised; once a splash exists the panel is forced invisible even with labels pushed.
     */
    public static void refreshVisibility() {
        boolean bCanBeVisible = FPAPI.get().canBeVisible();

        if (gNativeSplash != null) {
        	bCanBeVisible = false;
            gNativeSplash.bringToFront();
        }

        boolean bShow = (gbSendingScreenVisible || gbStartingWebViews)
                && bCanBeVisible;

        int visibility = bShow ? View.VISIBLE : View.INVISIBLE;
        gSendingScreen.setVisibility(visibility);

        if (bShow) {
            gSendingScreen.bringToFront();
        }

    }

    /**
     * Each call with bShow false must pair with an earlier call with bShow true, since removeLast
     * on an empty stack throws NoSuchElementException. Example: push "Saving", push "Uploading",
     * then one pop leaves "Saving" shown; a second pop empties the stack and detaches the panel.
     */
    public static void showSendingScreen(Boolean bShow, String action) {
        if (bShow) {
            gSendingScreenLabelStack.add(action);
        } else {
            gSendingScreenLabelStack.removeLast();
        }

        String label = null;

        if (gSendingScreenLabelStack.size() > 0) {
            label = gSendingScreenLabelStack.getLast();
        }

        ViewGroup parent = (ViewGroup) FPAPI.get().getActivity().getWindow()
                .getDecorView().getRootView();

        if (label == null) {
            if (gSendingScreenAdded) {
                gSendingScreenAdded = false;
                parent.removeView(gSendingScreen);
            }
        } else {
            TextView tv = (TextView) gSendingScreen.getChildAt(1);
            tv.setText(label);

            if (!gSendingScreenAdded) {
                // Translucent black backdrop, set when the panel is attached at the start of a
                // cycle.
                gSendingScreen.setBackgroundColor(0x80000000);

                gSendingScreenAdded = true;
                parent.addView(gSendingScreen);
            }
        }

        gbSendingScreenVisible = label != null;
        refreshVisibility();
    }

    /**
     * Does nothing when the panel is not attached or already sits in the current activity's root
     * view; otherwise moves it there.
     */
    public static void reattach() {
        ViewGroup oldParent = (ViewGroup) gSendingScreen.getParent();

        if (oldParent == null)
            return;

        ViewGroup newParent = (ViewGroup) FPAPI.get().getActivity().getWindow()
                .getDecorView().getRootView();

        if (oldParent == newParent)
            return;

        oldParent.removeView(gSendingScreen);
        newParent.addView(gSendingScreen);
    }

    /**
     * Empties the label stack without detaching the panel, so it stays attached but turns
     * invisible unless web views are starting.
     */
    public static void reset() {
        gSendingScreenLabelStack.clear();
        gbSendingScreenVisible = false;
        gbHideNativeSplashRequested = false;
        refreshVisibility();
        
        TextView tv = (TextView) gSendingScreen.getChildAt(1);
        tv.setText("");
    }

    static void setStartingWebViews(boolean bStarting) {
        APIDelegateBridge delegate = FPAPI.get().getAPIDelegate();

        if (delegate != null) {
            delegate.onLoading(bStarting);
        }

        gbStartingWebViews = bStarting;
        refreshVisibility();
    }

    static boolean isSplashShowing() {
        return gNativeSplash != null;
    }
    
    static boolean isHideNativeSplashRequested() {
    	return gbHideNativeSplashRequested;
    }
    
    /**
     * Creates a new splash view on each call and adds it to the root view; the image is loaded
     * from the assets root through the content resolver. If loading fails the exception is only
     * printed and a plain white splash is still attached.
     */
    static void showNativeSplash() {
        Activity activity = FPAPI.get().getActivity();
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView()
                .getRootView();

        gNativeSplash = new LinearLayout(activity);
        ((LinearLayout) gNativeSplash).setOrientation(LinearLayout.HORIZONTAL);
        gNativeSplash.setBackgroundColor(Color.WHITE);
        gNativeSplash.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        try {
            ImageView imageView = new ImageView(activity);
            String imageName = "splash_fingerprint_sdk";
            Uri uri = Uri.parse(Config.GetAssetsRoot()+"/res/drawable/"+imageName+".png");
            InputStream assetFileStream = FPAPI.get().getActivity()
            		.getContentResolver().openInputStream(uri);
            Drawable drawable = Drawable.createFromStream(assetFileStream, null);
            assetFileStream.close();
            imageView.setImageDrawable(drawable);

            LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            imageLayoutParams.gravity = Gravity.CENTER;
            gNativeSplash.addView(imageView, imageLayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }

        parent.addView(gNativeSplash);
    }

    static void hideNativeSplash() {
        Activity activity = FPAPI.get().getActivity();
        ViewGroup parent = (ViewGroup) activity.getWindow().getDecorView()
                .getRootView();
        parent.removeView(gNativeSplash);
        gNativeSplash = null;
    }

	/**
	 * No-op without a splash. If the login web view is visible but the separate activity is not
	 * resumed, that activity is brought forward and the request is recorded, leaving the splash in
	 * place. Otherwise removal runs on the UI handler half a second later.
	 */
	static void hideNativeSplashSeparateActivity() {
		if (gNativeSplash != null) {
			if (FPAPI.webViewIsVisible(FPAPI.LOGIN) && !FPAPI.get().isFPActivityResumed()) {
				FPAPI.get().showFPActivity(true);
				gbHideNativeSplashRequested = true;
			} else {
				gbHideNativeSplashRequested = false;
				// Captured now, so the delayed task removes the splash and root view that existed
				// when it was posted.
				final ViewGroup nativeSplashFinal = gNativeSplash;
		        final ViewGroup parentFinal = (ViewGroup) FPAPI.get().getActivity().getWindow()
		                .getDecorView().getRootView();
		        FPAPI.get().getUIHandler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						parentFinal.removeView(nativeSplashFinal);
						gNativeSplash = null;
						// Runs after gNativeSplash is cleared, so pending hub-button work sees the
						// splash as gone.
						FPNativeHubButton.checkPendingRequest();
					}
				}, 500);
			}
		}
	}
}
