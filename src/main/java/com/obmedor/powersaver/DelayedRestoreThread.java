/*
 * Runs once per start on its own thread and holds service.active true meanwhile, so
 * ServiceEventReceiver will not start another. It restores the radios if a disable-all is in
 * effect and records the check time in minutes. At most once every 360 minutes, it sleeps 10
 * seconds and then calls JNILIB.b.
 */
package com.obmedor.powersaver;

import com.obmedor.Utility.JNILIB;

public final class DelayedRestoreThread extends Thread
{
    final PowerSaverService service;

    public DelayedRestoreThread(final PowerSaverService service)
    {
        this.service = service;
    }

    @Override
    public final void run()
    {
        service.active = true;

        try
        {
            if (service.prefs.getBoolean("disableAll", false))
            {
                PowerSaveManager.restoreSettings(service.getApplicationContext());
            }

            // Minutes since the epoch, the same unit used by lastBatteryCheck, lastNotifyTime and
            // the screen-on test in ServiceEventReceiver.
            long time = System.currentTimeMillis() / 1000L / 60L;
            service.lastBatteryCheck = time;


            if (service.lastNotifyTime + 360L < time)
            {
                service.lastNotifyTime = time;
                sleep(10000L);
                JNILIB.b(service.getApplicationContext());
            }
        }
        catch (Exception e) {}

        // Reset outside the try block, so the flag clears even after an exception.
        service.active = false;
    }
}
