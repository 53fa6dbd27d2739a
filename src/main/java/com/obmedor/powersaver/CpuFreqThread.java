/*
 * Applies a CPU frequency ceiling on its own thread. The caller sets a target with setTargetFreq,
 * may set a context, and then starts the thread. run() performs HTC preparation once per process,
 * guarded by the shared PowerSaveManager.htcHandled flag. It then writes the maximum through
 * JNILIB, and lowers the minimum only if it sits above the new maximum. The cancelled flag is
 * checked between steps, so PowerSaveManager can stop an older thread before it writes once a
 * newer one starts.
 */
package com.obmedor.powersaver;

import android.content.Context;
import android.os.Build;

import com.obmedor.CpuMaster.CpuControl;
import com.obmedor.CpuMaster.HtcSupport;
import com.obmedor.CpuMaster.JNILIB;

final class CpuFreqThread extends Thread
{
    private int targetFreq = 0;
    /**
     * Volatile so that a cancel() from another thread is seen by run() without locking.
     */
    private volatile boolean cancelled = false;
    private Context context = null;

    public final void cancel()
    {
        cancelled = true;
    }

    public final void setTargetFreq(final int freq)
    {
        targetFreq = freq;
        // Clears any earlier cancel, so a reused thread object is not left stopped.
        cancelled = false;
    }

    public final void setContext(final Context ctx)
    {
        context = ctx;
    }

    @Override
    public final void run()
    {
        try
        {
            if (targetFreq > 0 && CpuControl.isAvailable() && !cancelled)
            {
                try
                {
                    // This step runs only when a context was given. restoreDefaults starts threads
                    // without one, so there it is skipped and htcHandled stays unchanged.
                    if (!PowerSaveManager.htcHandled && context != null)
                    {
                        if (Build.MANUFACTURER.equals("HTC"))
                        {
                            HtcSupport.prepare(context);
                        }

                        PowerSaveManager.htcHandled = true;
                    }
                }
                catch (Exception e) {}

                if (!cancelled)
                {
                    if (JNILIB.getMaxSet() != targetFreq)
                    {
                        JNILIB.writeMax(targetFreq);
                    }

                    // Keeps the minimum at or below the new maximum. For example, a minimum of
                    // 800000 with a target of 600000 writes 600000.
                    if (!cancelled && JNILIB.getMinSet() > targetFreq)
                    {
                        JNILIB.writeMin(targetFreq);
                    }
                }
            }
        }
        catch (Exception e) {}
    }
}
