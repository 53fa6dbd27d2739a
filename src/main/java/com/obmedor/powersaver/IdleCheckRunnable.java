/*
 * Drives a repeating 45-second check through the service's handler while idleCheckPending is set.
 * Each run re-registers the service's screen receiver and posts service.task again. startIdleCheck
 * sets the flag and schedules the first run. clearPending stops the chain at the next run.
 * markPending sets the flag without posting anything.
 */
package com.obmedor.powersaver;

final class IdleCheckRunnable implements Runnable
{
    final PowerSaverService service;
    private boolean idleCheckPending;

    IdleCheckRunnable(final PowerSaverService service)
    {
        this.service = service;
        idleCheckPending = false;
    }

    private void rescheduleCheck()
    {
        // Removing any queued post first leaves at most one pending, so repeated calls do not
        // stack timers.
        try
        {
            service.handler.removeCallbacks(service.task);
        }
        catch (Exception e) {}

        try
        {
            service.handler.postDelayed(service.task, 45000L);
        }
        catch (Exception e) {}
    }

    public final void startIdleCheck()
    {
        try
        {
            idleCheckPending = true;
            rescheduleCheck();
        }
        catch (Exception e) {}
    }

    public final void markPending()
    {
        idleCheckPending = true;
    }

    public final void clearPending()
    {
        idleCheckPending = false;
    }

    @Override
    public final void run()
    {
        try
        {
            // With the flag cleared, the run does nothing and is not re-posted, which ends the
            // cycle.
            if (idleCheckPending)
            {
                service.registerScreenReceiver();
                rescheduleCheck();
            }
        }
        catch (Exception e) {}
    }
}
