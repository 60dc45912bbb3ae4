/*
 * Waits on the latch in slices of WARNING_SECONDS and logs a warning with the running total after
 * each slice that ends with the count still above zero, so a wait that never finishes keeps
 * showing up in the log.
 */
package com.melrania;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A named latch whose wait logs a warning for every few seconds it goes on, so a stuck wait shows
 * in the log.
 */
public class FPCountDownLatch extends CountDownLatch
{
    private static final String TAG = "FPCountDownLatch";
    private static final int WARNING_SECONDS = 5;

    private final String mName;

    public FPCountDownLatch(String name, int count)
    {
        super(count);
        mName = name;
    }

    public void awaitWithWarnings()
    {
        try
        {
            int waited = 0;
            // A slice that times out makes await return false, so after three slices the log has
            // shown 5, 10 and 15 s. An interrupt ends the wait and sets the thread's interrupt
            // flag again instead of throwing.
            while (!await(WARNING_SECONDS, TimeUnit.SECONDS))
            {
                waited += WARNING_SECONDS;
                FPAPI.fpLog('w', TAG, "still waiting on <" + mName + "> after " + waited + " s");
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
