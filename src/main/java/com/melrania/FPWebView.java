/*
 * A WebView that hosts one layer of the hub and lets its page and the native side call each other.
 * init turns on JavaScript and exposes Bridge as FPNative. A page's call() runs inside
 * FPAPI.doMethod: invokeNative finds a static method by reflection, and its result goes back to
 * the page as JSON. While the call runs, gCurrentNativeCallWebView and mCurrentCallId mark it, so
 * an FPNativeResult created inside the call can send later values back. eval() works the other way
 * round: it wraps a script so the page reports its value through evalResult, and blocks on a latch
 * for at most three seconds.
 */
package com.melrania;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One layer of the hub. Its page reaches native code through the bridge, FPNative: call(class,
 * method, args) runs a static method of com.melrania with the JSON arguments and answers its result
 * as JSON; an FPNativeResult made during that call answers the page later, through
 * FPNativeResult(callId, value, bKeep) in the page. Scripts sent with eval() answer through
 * FPNative.evalResult(id, text).
 */
public class FPWebView extends WebView
{
    private static final String TAG = "FPWebView";
    private static final String BRIDGE_NAME = "FPNative";
    private static final int EVAL_TIMEOUT_SECONDS = 3;
    private static final int FRAME_ANIMATION_MS = 300;

    /**
     * The view whose page is making a native call, while the call runs; null otherwise.
     */
    public static FPWebView gCurrentNativeCallWebView = null;

    /**
     * Position of this layer in FPAPI.names and FPAPI.gSetFrame.
     */
    private int mIndex;
    private boolean mbInitialized = false;
    /**
     * mCallCount numbers native calls starting at 1. mCurrentCallId holds the number of the call
     * now running and is read by FPNativeResult's constructor, so it must be set before the
     * invoked method runs.
     */
    private int mCallCount = 0;
    private int mCurrentCallId = 0;

    /**
     * mEvalId, mEvalResult and mEvalLatch are guarded by this object's lock, because eval() and
     * Bridge.evalResult run on different threads. Each eval overwrites them, so only the latest
     * eval can receive an answer.
     */
    private int mEvalId = 0;
    private String mEvalResult = null;
    private CountDownLatch mEvalLatch = null;

    public FPWebView(Context context)
    {
        super(context);
    }

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    public void init(Activity activity, int index, String url)
    {
        mIndex = index;
        getSettings().setJavaScriptEnabled(true);
        // The bridge is added before loadUrl so the page's scripts can find FPNative from the
        // start.
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        FPAPI.fpLog('i', TAG, getName() + " loading " + url);
        loadUrl(url);
    }

    public int getIndex()
    {
        return mIndex;
    }

    private String getName()
    {
        return FPAPI.names[mIndex];
    }

    public boolean isInitialized()
    {
        return mbInitialized;
    }

    public void setInitialized()
    {
        mbInitialized = true;
    }

    public void show(boolean bShow)
    {
        setVisibility(bShow ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Moves the view under the current activity's root view.
     */
    public void reattach()
    {
        ViewGroup oldParent = (ViewGroup) getParent();
        // A view that is not attached anywhere is left alone.
        if (oldParent == null)
            return;

        // The root view of the activity FPAPI holds now. When that activity has been replaced, the
        // view moves across to it.
        ViewGroup newParent = (ViewGroup) FPAPI.get().getActivity().getWindow().getDecorView().getRootView();
        if (oldParent == newParent)
            return;

        // The view must be removed first, because addView throws when the child still has a
        // parent.
        oldParent.removeView(this);
        newParent.addView(this);
    }

    public void onShifted()
    {
        requestLayout();
        invalidate();
    }

    public void evalNoReturnValue(String js)
    {
        FPAPI.fpLog('i', TAG, getName() + ": " + js);
        // The null callback discards the script's value; nothing waits for it.
        evaluateJavascript(js, null);
    }

    /**
     * Runs the script and waits for the page's answer. Where none comes in time (a page that isn't
     * ready, or runs no script), it logs that and returns "".
     */
    public String eval(String js)
    {
        // A fresh latch for each call, so a countDown meant for an earlier eval cannot release
        // this one.
        CountDownLatch latch = new CountDownLatch(1);
        int id;
        synchronized (this)
        {
            id = ++mEvalId;
            mEvalResult = null;
            mEvalLatch = latch;
        }
        FPAPI.fpLog('i', TAG, getName() + ": " + js);
        // The value is turned into text with String() and sent back through the bridge with this
        // call's id. For example, js "1+1" with id 4 runs FPNative.evalResult(4, String(1+1)),
        // which delivers "2".
        evaluateJavascript(BRIDGE_NAME + ".evalResult(" + id + ", String(" + js + "))", null);
        try
        {
            // On a timeout or an interrupt, mEvalResult stays null, so "" is returned.
            if (!latch.await(EVAL_TIMEOUT_SECONDS, TimeUnit.SECONDS))
            {
                FPAPI.fpLog('w', TAG, getName() + ": no answer within " + EVAL_TIMEOUT_SECONDS + " s to " + js);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        synchronized (this)
        {
            // Clearing the latch makes evalResult ignore a reply that arrives after the wait has
            // ended.
            mEvalLatch = null;
            return mEvalResult == null ? "" : mEvalResult;
        }
    }

    public void requestAnimateFrame(final FrameAnimation frame)
    {
        // The parent must be a FrameLayout, otherwise this cast throws.
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        final int displayWidth = FPAPI.get().getActivity().getResources().getDisplayMetrics().widthPixels;
        // Only the left, top and right margins move; the Rect's bottom slot is unused and stays 0.
        // The right margin is the display width left over: a 300-wide frame at x 100 on a
        // 1080-pixel display gets 1080 - 400 = 680.
        final Rect from = new Rect(lp.leftMargin, lp.topMargin, lp.rightMargin, 0);
        final Rect to = new Rect(frame.x, frame.y, displayWidth - (frame.w + frame.x), 0);
        lp.gravity = Gravity.TOP;

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(FRAME_ANIMATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float f = (Float) animation.getAnimatedValue();
                // Each margin moves linearly. At f 0.5, a left margin going from 0 to 100 is 50.
                lp.setMargins(from.left + Math.round((to.left - from.left) * f),
                        from.top + Math.round((to.top - from.top) * f),
                        from.right + Math.round((to.right - from.right) * f), 0);
                setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // The final frame is recorded as left, top, right and bottom only when the
                // animation ends. The exact target margins are then set, so rounding leaves no
                // drift.
                FPAPI.gSetFrame[mIndex] = new Rect(frame.x, frame.y, frame.x + frame.w, frame.y + frame.h);
                lp.setMargins(to.left, to.top, to.right, 0);
                setLayoutParams(lp);
                onShifted();
                FPAPI.get().refreshVisibility();
            }
        });
        animator.start();
    }

    /**
     * Strings are quoted and escaped as JSON literals, and null or JSONObject.NULL becomes null.
     * Everything else prints its toString(), which is JSON text for JSON objects, arrays, numbers
     * and booleans.
     */
    static String toJSON(Object value)
    {
        if (value == null || value == JSONObject.NULL)
            return "null";
        if (value instanceof String)
            return JSONObject.quote((String) value);
        return value.toString();
    }

    private static void runOnUiThread(Runnable runnable)
    {
        // Runs the task at once when already on the main thread, and posts it there otherwise.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Runs a static method of this package, found by name and by the runtime classes of the
     * arguments; a Boolean or Integer also fits a boolean or int parameter, and null any object.
     */
    static Object invokeNative(String className, String methodName, JSONArray args) throws Exception
    {
        // Only classes in this package can be reached.
        Class<?> c = Class.forName(FPWebView.class.getPackage().getName() + "." + className);
        Object[] values = new Object[args.length()];
        // getDeclaredMethods lists the class's own methods, private ones included but not
        // inherited ones. The first static method with the same name and argument count whose
        // parameters accept the arguments wins.
        for (Method m : c.getDeclaredMethods())
        {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(methodName) || !Modifier.isStatic(m.getModifiers()) || types.length != values.length)
                continue;

            boolean bFits = true;
            for (int i = 0; i < types.length && bFits; i++)
            {
                // values is shared by all candidates, so it is filled again from args before each
                // check.
                values[i] = args.opt(i) == JSONObject.NULL ? null : args.opt(i);
                // JSON numbers arrive as Integer, Long or Double, so an int parameter accepts only
                // an Integer. For example, 3 fits, while 3.5 or a number beyond int range does
                // not.
                Class<?> type = types[i] == boolean.class ? Boolean.class : types[i] == int.class ? Integer.class : types[i];
                // A JSON null fits any object parameter but never a primitive one.
                bFits = values[i] == null ? !types[i].isPrimitive() : type.isInstance(values[i]);
            }
            if (bFits)
            {
                // This allows private methods to be called as well.
                m.setAccessible(true);
                return m.invoke(null, values);
            }
        }
        // Thrown when no candidate fits; the bridge logs it and answers "null".
        throw new NoSuchMethodException(className + "." + methodName + args);
    }

    /**
     * The object a page calls as FPNative.
     */
    public class Bridge
    {
        @JavascriptInterface
        public String call(final String className, final String methodName, final String args)
        {
            // The String returned by the body below becomes what the page gets from FPNative.call.
            return FPAPI.doMethod(new FPAPI.FingerprintMethod<String>()
            {
                public String run()
                {
                    // The outer marker is restored in finally, so a native call made inside
                    // another one puts the outer view back when it returns.
                    FPWebView previous = gCurrentNativeCallWebView;
                    gCurrentNativeCallWebView = FPWebView.this;
                    // Numbered per view and starting at 1, so an id of 0 in FPNativeResult means
                    // there was no call.
                    mCurrentCallId = ++mCallCount;
                    try
                    {
                        // args must be JSON array text. For example, call("Storage", "getState",
                        // "[\"app\",\"server\"]") runs Storage.getState("app", "server") and
                        // returns the string quoted as JSON, or null when it is unset.
                        return toJSON(invokeNative(className, methodName, new JSONArray(args)));
                    }
                    catch (Exception e)
                    {
                        // Reflection wraps an exception thrown by the invoked method, so its cause
                        // is what gets logged. A failed call answers the page with JSON null, the
                        // same answer as a method that returns null.
                        Throwable cause = e.getCause() != null ? e.getCause() : e;
                        FPAPI.fpLog('e', TAG, getName() + ": native call " + className + "." + methodName + " failed: " + cause, cause);
                        return "null";
                    }
                    finally
                    {
                        gCurrentNativeCallWebView = previous;
                    }
                }
            });
        }

        @JavascriptInterface
        public void evalResult(int id, String value)
        {
            synchronized (FPWebView.this)
            {
                // An answer for an id other than the latest eval, or one that arrives after its
                // wait ended, is dropped.
                if (id == mEvalId && mEvalLatch != null)
                {
                    mEvalResult = value;
                    mEvalLatch.countDown();
                }
            }
        }
    }

    /**
     * Made during a native call; answers that call's page later.
     */
    public static class FPNativeResult
    {
        private final FPWebView mWebView;
        private final int mCallId;

        public FPNativeResult()
        {
            // Captures the marker when the object is built, so it must be created on the thread,
            // and during the call, that runs the native method.
            mWebView = gCurrentNativeCallWebView;
            mCallId = mWebView != null ? mWebView.mCurrentCallId : 0;
        }

        /**
         * bKeep is true while more values follow, such as progress.
         */
        public void callback(Object value, boolean bKeep)
        {
            if (mWebView == null)
            {
                FPAPI.fpLog('w', TAG, "native result made outside a native call is dropped: " + value);
                return;
            }
            // For example, call 7 with the value "done" and bKeep false runs FPNativeResult(7,
            // "done", false) in the page.
            final String js = "FPNativeResult(" + mCallId + ", " + toJSON(value) + ", " + bKeep + ")";
            // WebView methods must run on the UI thread, so a callback from a worker thread is
            // posted there.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    mWebView.evalNoReturnValue(js);
                }
            });
        }
    }

    public static class FrameAnimation
    {
        /**
         * Target frame in pixels: position x and y, size w and h.
         */
        final int x, y, w, h;

        public FrameAnimation(int x, int y, int w, int h)
        {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }
}
