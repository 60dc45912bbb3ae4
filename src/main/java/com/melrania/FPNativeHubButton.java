/*
 * Builds a hub button as an ImageView from PNG assets chosen by orientation and partner, drawing a
 * notification image over it while the per-person "hub opened" flag is false, then crops a strip
 * and scales it to the screen's height in landscape or width in portrait. showHubButton attaches
 * the view to the window's root, either directly or through a full-screen RelativeLayout aligned
 * to the bottom, and slides it in; hiding slides it out and then detaches it. create must succeed
 * before showHubButton can attach anything; all state is static and shared by these methods until
 * reset clears it. A tap in the middle band of the button opens the hub and marks it opened in
 * both native and app storage.
 */
package com.melrania;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;

import org.json.JSONObject;

public class FPNativeHubButton
{
    private static final String TAG = "FPNativeHubButton";

    /**
     * Null until create succeeds and again after reset; showHubButton only logs and returns while
     * it is null.
     */
    private static ImageView mImageView = null;
    /**
     * True from the moment showHubButton attaches the view until the hide animation has detached
     * it; a show request is ignored while it is true.
     */
    private static boolean mImageViewHasBeenAdded = false;

    // This relative layout is only present for portrait orientation.
    // It fills the screen but has the ImageView hub button positioned
    // at the bottom. We keep a reference to it so the button can be
    // removed from it again.
    // In landscape orientation it is not present.
    private static RelativeLayout mRelativeLayoutPortrait = null;

    /**
     * Time of the last accepted tap; starting at 0 lets the first tap pass the two-second check.
     */
    private static long mLastClickTime = 0;

    /**
     * Records whether the current bitmap carries the overlay, so showHubButton can tell when
     * create must rebuild the view.
     */
    private static boolean mNotificationIsShowingOnNativeHubButton = false;

    /**
     * The result takes bmp1's size and config, and bmp2 is drawn at the top-left corner on top of
     * it, so any part of bmp2 beyond bmp1's bounds is clipped.
     */
    private static Bitmap overlay(Bitmap bmp1, Bitmap bmp2)
    {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }

    // Builds the hub button image view from the current PNG files,
    // with the notification overlay if the hub has not been opened yet.
    public static void create()
    {
        // The new ImageView is not attached anywhere yet, so the flag is cleared.
        mImageViewHasBeenAdded = false;
        Bitmap bitmap;
        try {
            bitmap = getHubButtonBitmap();
            // If the asset cannot be loaded, mImageView keeps whatever it held before.
            if( bitmap == null )
                return;

            if( !hasHubBeenOpened() )
            {
                Bitmap bitmapNotification = getNotificationBitmap();

                if( bitmapNotification != null )
                {
                    // The flag is set only when an overlay was actually drawn.
                    bitmap = overlay( bitmap, bitmapNotification );

                    mNotificationIsShowingOnNativeHubButton = true;
                }
            }
            else
            {
                mNotificationIsShowingOnNativeHubButton = false;
            }
        }
        catch( Exception e )
        {
            String error = "Exception thrown in FPNativeHubButton::create: " + e.getMessage();
            FPAPI.fpLog( 'e', TAG, error );
            return;
        }

        // The overlay is composed in full-image coordinates before cropping, so only the part
        // inside the kept strip is visible.
        bitmap = cropAndScaleBitmap( bitmap );

        mImageView = new ImageView( FPAPI.get().getActivity() );

        mImageView.setImageBitmap( bitmap );

        mImageView.setOnTouchListener( new View.OnTouchListener()
        {
            @Override
            public boolean onTouch( View v, MotionEvent m )
            {
                boolean bTouchHandled = true;
                // Masking strips the pointer index, so pointer-down and pointer-up events from a
                // second finger fall into the default branch.
                int action = m.getActionMasked();
                switch( action )
                {
                    // Down and move return true so this view keeps receiving the gesture; the up
                    // event reaches the default branch. A cancelled gesture is no tap.
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_CANCEL:
                    {
                        // consume down and move events so they do not reach
                        // the screen underneath the hub button

                    } break;

                    // Every action other than down, move and cancel reaches the tap check below.
                    default:
                    {
                        Rect rect = new Rect();
                        v.getHitRect( rect );

                        // making the touch area smaller so that touching the edge
                        // of the screen near the button does not activate it.
                        int top_cut = 0, bottom_cut = 0;
                        int left_cut = 0, right_cut = 0;
                        if( FPAPI.get().getIsLandscape() )
                        {
                            // Integer division runs first: if rect.bottom is 1003, 1003/5 is 200,
                            // giving cuts of 400 and 600, so only taps with Y strictly between 400
                            // and 600 count.
                            top_cut = rect.bottom/5 * 2;
                            bottom_cut = rect.bottom/5 * 3;
                        }
                        else
                        {
                            left_cut = rect.right/5 * 2;
                            right_cut = rect.right/5 * 3;
                        }

                        float fromY = m.getY();
                        float fromX = m.getX();

                        // The tap counts only inside the middle band of the axis that runs along
                        // the screen edge, Y in landscape and X in portrait; returning false
                        // leaves the event unhandled.
                        if( !(FPAPI.get().getIsLandscape() && fromY > top_cut && fromY < bottom_cut) &&
                                !(!FPAPI.get().getIsLandscape() && fromX > left_cut && fromX < right_cut) )
                        {
                            bTouchHandled = false;
                            break;
                        }

                        // double-tap protection: ignore taps within two seconds of the last one
                        long currentTimeMillis = System.currentTimeMillis();
                        // A rejected tap does not update mLastClickTime, so the window is measured
                        // from the last accepted tap.
                        if( currentTimeMillis - mLastClickTime < 2000)
                        {
                            bTouchHandled = false;
                            break;
                        }

                        mLastClickTime = currentTimeMillis;

                        // The flags are written before the hub opens, so the next showHubButton
                        // sees the hub as opened and rebuilds the view without the overlay.
                        setStorageValueOnClick();

                        JSONObject jsonObject = new JSONObject();
                        FPAPI.get().openHub("", jsonObject);

                    }break;
                }

                return bTouchHandled;
            }
        } );
    }

    /**
     * A show call returns early if the view is already attached, but a hide call has no such
     * check. When setStorageValueAsWell is true, the requested state is stored first, so
     * checkPendingRequest can replay it later.
     */
    public static void showHubButton( boolean bShow, boolean setStorageValueAsWell )
    {
        // Milliseconds, used for both the slide-in and the slide-out.
        int duration = 300;

        if( bShow && mImageViewHasBeenAdded )
            return;

        // the setStorageValueAsWell boolean is false when triggered
        // by a call from checkPendingRequest.

        if( setStorageValueAsWell )
            Storage.setState( "native", FPAPI.STORAGE_HUB_BUTTON_SEPARATE_ACTIVITY, bShow ? "true" : "false" );

        // The storage write above comes before this check, so a show request made too early is
        // still recorded for checkPendingRequest.
        if( mImageView == null || SendingScreen.isSplashShowing() )
        {
            FPAPI.fpLog('d', TAG, "showHubButton() call made too early. Will show it later.");
            return;
        }

        if( bShow )
        {
            boolean bShouldShowNotification = !hasHubBeenOpened();

            // The view is rebuilt exactly when the wanted overlay state and the drawn one differ.
            if( (!bShouldShowNotification && mNotificationIsShowingOnNativeHubButton) ||
                (bShouldShowNotification && !mNotificationIsShowingOnNativeHubButton) )
            {
                // the notification state changed, so the image view is
                // recreated to pick up the proper PNG files.
                create();
            }

            // The view stays invisible while attached and animating; the slide-in listener makes
            // it visible when the animation ends.
            mImageView.setVisibility( View.INVISIBLE );

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );

            // In landscape the view sits at the root's top-left at its own size; in portrait it is
            // wrapped in a full-screen layout so ALIGN_PARENT_BOTTOM pins it to the bottom edge.
            if( FPAPI.get().getIsLandscape() )
            {
                mImageView.setLayoutParams( layoutParams );

                ViewGroup rootViewToAddTo = (ViewGroup) FPAPI.get().getActivity().getWindow().getDecorView().getRootView();
                rootViewToAddTo.addView( mImageView );
            }
            else
            {
                // A new wrapper is made on every portrait show and kept in the field so the hide
                // path can detach it.
                mRelativeLayoutPortrait = new RelativeLayout( FPAPI.get().getActivity() );
                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
                mRelativeLayoutPortrait.setLayoutParams( layoutParams2 );

                layoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE );

                mImageView.setLayoutParams( layoutParams );

                mRelativeLayoutPortrait.addView( mImageView );

                ViewGroup rootViewToAddTo = (ViewGroup) FPAPI.get().getActivity().getWindow().getDecorView().getRootView();
                rootViewToAddTo.addView( mRelativeLayoutPortrait );
            }

            // Set at attach time rather than when the animation ends, so a second show call during
            // the slide-in returns early.
            mImageViewHasBeenAdded = true;

            TranslateAnimation translateAnimation;
            if( FPAPI.get().getIsLandscape() )
            {
                // Offsets are fractions of the view's own size: landscape starts one full width to
                // the left, and portrait starts one full height below, both ending at the laid-out
                // position.
                translateAnimation = new TranslateAnimation( Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f );
            }
            else
            {
                translateAnimation = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f );
            }

            translateAnimation.setDuration( duration );

            // The listener captures this view, so the animation finishes on the view it started
            // with even if create later replaces mImageView.
            final ImageView ivFinal = mImageView;
            translateAnimation.setAnimationListener( new Animation.AnimationListener() {
                public void onAnimationStart( Animation animation )
                {
                }

                public void onAnimationRepeat( Animation animation )
                {
                }

                public void onAnimationEnd( Animation animation )
                {
                    ivFinal.setVisibility( View.VISIBLE );
                }
            } );

            ivFinal.startAnimation( translateAnimation );
        }
        else
        {
            TranslateAnimation translateAnimation;

            if( FPAPI.get().getIsLandscape() )
            {
                // The reverse movements: landscape ends one width to the left, and portrait ends
                // one height down.
                translateAnimation = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f );
            }
            else
            {
                translateAnimation = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f );
            }

            translateAnimation.setDuration( duration );

            final ImageView ivFinal = mImageView;
            translateAnimation.setAnimationListener( new Animation.AnimationListener() {
                public void onAnimationStart( Animation animation )
                {
                }

                public void onAnimationRepeat( Animation animation )
                {
                }

                public void onAnimationEnd( Animation animation )
                {
                    ivFinal.setVisibility( View.INVISIBLE );

                    // Orientation is read again here, so the view is detached from the parent it
                    // was added to only if the orientation has not changed since the show.
                    if( FPAPI.get().getIsLandscape() )
                    {
                        ViewGroup rootViewToAddTo = (ViewGroup) FPAPI.get().getActivity().getWindow().getDecorView().getRootView();
                        rootViewToAddTo.removeView( ivFinal );
                    }
                    else
                    {
                        mRelativeLayoutPortrait.removeView( ivFinal );
                        ViewGroup rootViewToAddTo = (ViewGroup) FPAPI.get().getActivity().getWindow().getDecorView().getRootView();
                        rootViewToAddTo.removeView( mRelativeLayoutPortrait );
                    }

                    // Cleared only after detaching, so show calls made during the slide-out return
                    // early.
                    mImageViewHasBeenAdded = false;
                }
            } );

            ivFinal.startAnimation( translateAnimation );
        }
    }

    // Shows the hub button if a show request was stored earlier.
    static void checkPendingRequest()
    {
        // Only the stored value "true" leads to a show; null or any other value does nothing.
        // bStartup is false, so the replay does not write storage again.
        String str = Storage.getState( "native", FPAPI.STORAGE_HUB_BUTTON_SEPARATE_ACTIVITY );
        if( str != null )
        {
            boolean bStartup = false;
            boolean bShow = false;

            if( str.compareTo( "true" ) == 0 )
            {
                bShow = true;
            }

            if( bShow )
                showHubButton( bShow, bStartup );
        }
    }

    public static boolean isImageViewAdded()
    {
        return mImageViewHasBeenAdded;
    }

    /**
     * Clears the static fields only; views already attached to the window are not removed here.
     */
    public static void reset()
    {
        mImageView = null;
        mImageViewHasBeenAdded = false;
        mRelativeLayoutPortrait = null;
        mLastClickTime = 0;
        mNotificationIsShowingOnNativeHubButton = false;
    }

    // reads the native value, falling back to the app value and
    // copying it into native storage when no native value exists yet
    private static boolean hasHubBeenOpened()
    {
        boolean bFirstOpenHub;
        String person_id = Storage.getState( "account", "person_id" );
        // The flag is per person: with a null person_id the concatenation gives the key
        // "bFirstOpenHubnull".
        String key = "bFirstOpenHub" + person_id;
        String strFirstOpenHub = Storage.getState( "native", key );
        if( strFirstOpenHub != null )
        {
            // Boolean.parseBoolean yields true only for "true", ignoring case; any other value,
            // including null, gives false.
            bFirstOpenHub = Boolean.parseBoolean( strFirstOpenHub );
        }
        else
        {
            String strFirstOpenHubJS = Storage.getState( "app", key );
            bFirstOpenHub = Boolean.parseBoolean( strFirstOpenHubJS );
            // Once written, the native value wins on later calls, so the app value is read at most
            // once per key here.
            Storage.setState( "native", key, bFirstOpenHub ? "true" : "false" );
        }

        return bFirstOpenHub;
    }

    private static void setStorageValueOnClick()
    {
        // once we click the hub button we update the storage state - if it isn't
        // already set, which is indicated by bAlreadyOpened being false
        String person_id = Storage.getState( "account", "person_id" );
        String key = "bFirstOpenHub" + person_id;
        String strFirstOpenHub = Storage.getState( "native", key );
        // Each store is checked and set separately, so after a click both hold "true".
        boolean bAlreadyOpened = Boolean.parseBoolean( strFirstOpenHub );
        if( !bAlreadyOpened )
        {
            Storage.setState( "native", key, "true" );
        }

        String strFirstOpenHubJS = Storage.getState( "app", key );
        bAlreadyOpened = Boolean.parseBoolean( strFirstOpenHubJS );
        if( !bAlreadyOpened )
        {
            Storage.setState( "app", key, "true" );
        }
    }

    static private Bitmap cropAndScaleBitmap( Bitmap bitmap )
    {
        int origImageWidth = bitmap.getWidth();
        int origImageHeight = bitmap.getHeight();

        Bitmap chunk = null;

        // Bitmap.createBitmap throws if the image is narrower (landscape) or shorter (portrait)
        // than this strip.
        int stripWidthToKeep = 143;

        if( FPAPI.get().getIsLandscape() )
        {
            // keep the rightmost stripWidthToKeep columns
            chunk = Bitmap.createBitmap( bitmap, origImageWidth - stripWidthToKeep, 0, stripWidthToKeep, origImageHeight );
        }
        else
        {
            // keep the topmost stripWidthToKeep lines
            chunk = Bitmap.createBitmap( bitmap, 0, 0, origImageWidth, stripWidthToKeep );
        }

        int newX = chunk.getWidth();
        int newY = chunk.getHeight();

        Point screenSize = new Point();
        FPAPI.get().getActivity().getWindowManager().getDefaultDisplay().getSize( screenSize );

        int sX=0, sY=0;

        // scale to the full screen height (landscape) or width (portrait),
        // keeping the aspect ratio
        if( FPAPI.get().getIsLandscape() )
        {
            sY = screenSize.y;

            // Multiplying before dividing keeps precision: a 143x600 strip on a 1080-high screen
            // gives sX = 143*1080/600 = 154440/600, which truncates to 257.
            sX = newX * sY / newY;

        }
        else
        {
            sX = screenSize.x;

            // For example, a 750x143 strip on a 1080-wide screen gives sY = 154440/750, which
            // truncates to 205.
            sY = newY * sX / newX;
        }
        return Bitmap.createScaledBitmap( chunk, sX, sY, true/*filter*/ );
    }

    private static Bitmap getNotificationBitmap()
    {
        String notificationImageName;
        if( FPAPI.get().getIsLandscape() )
        {
            notificationImageName = "notification-rotate.png";
        }
        else
        {
            notificationImageName = "notification.png";
        }

        // The landscape asset name carries a "-rotate" suffix, matching the rotated button image.
        return getBitmapFromHubAssets( notificationImageName );
    }

    private static Bitmap getHubButtonBitmap()
    {
        String hubButtonImageName;
        if( FPAPI.get().getIsLandscape() )
        {
            hubButtonImageName = "nav-bg-rotate@2x.png";
        }
        else
        {
            hubButtonImageName = "nav-bg@2x.png";
        }

        return getBitmapFromHubAssets( hubButtonImageName );
    }

    /**
     * The path is the assets root, then /hub/, then "images" (with "_" and the partner appended
     * for any partner other than the literal below), then fileName. A null partner throws inside
     * the try, so null is returned and logged, and a stream that cannot be decoded also yields
     * null.
     */
    private static Bitmap getBitmapFromHubAssets( String fileName )
    {
        Bitmap bitmap;

        InputStream inputStream;

        try
        {
            String partnerImagesPath = "images";

            String partner = Storage.getState( "app", "partner" );
            if( partner.compareTo( "fingerprint" ) != 0 )
            {
                partnerImagesPath += "_" + partner;
            }

            String urlString = Config.GetAssetsRoot() + "/hub/" + partnerImagesPath + "/" + fileName;

            Uri uri = Uri.parse( urlString );

            // Opening through the ContentResolver means the assets root must use a URI scheme that
            // the resolver can open.
            inputStream = FPAPI.get().getActivity().getContentResolver().openInputStream( uri );

            bitmap = BitmapFactory.decodeStream( inputStream );

            inputStream.close();
        }

        catch( Exception e )
        {
            bitmap = null;

            String error = "Exception thrown in FPNativeHubButton::getBitmapFromHubAssets(), " + e.getMessage();
            FPAPI.fpLog( 'e', TAG, error );
        }

        return bitmap;
    }

}
