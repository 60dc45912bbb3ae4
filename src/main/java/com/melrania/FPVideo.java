/*
 * Plays a video full screen. onCreate fills the screen with a VideoView, adds playback controls
 * when asked, and starts the URI passed in the launching intent. Normal completion and playback
 * errors both go through complete(), which fires the static callback once and closes the activity.
 * The caller therefore hears back even when the video cannot play.
 */
package com.melrania;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at extra "video_location", with controls when extra "bShowVideoControls" is set,
 * then calls videoCompletionCallback and finishes.
 */
public class FPVideo extends Activity
{
    private static final String TAG = "FPVideo";

    public interface VideoCompletionCallback
    {
        public void onVideoComplete();
    }

    /**
     * Set by the caller before starting the activity. It is cleared after it fires, so each
     * setting answers one playback only.
     */
    public static VideoCompletionCallback videoCompletionCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        VideoView videoView = new VideoView(this);
        setContentView(videoView);

        if (getIntent().getBooleanExtra("bShowVideoControls", false))
        {
            videoView.setMediaController(new MediaController(this));
        }

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mp)
            {
                complete();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                FPAPI.fpLog('e', TAG, "Unable to play the video: " + what + ", " + extra);
                complete();
                // Returning true marks the error as handled, so the player does not also call the
                // completion listener, which would run complete() a second time.
                return true;
            }
        });

        String location = getIntent().getStringExtra("video_location");
        FPAPI.fpLog('i', TAG, "playing " + location);
        // The location string may be a file path or a URL.
        videoView.setVideoURI(Uri.parse(location));
        videoView.start();
    }

    private void complete()
    {
        if (videoCompletionCallback != null)
        {
            videoCompletionCallback.onVideoComplete();
            videoCompletionCallback = null;
        }
        finish();
    }
}
