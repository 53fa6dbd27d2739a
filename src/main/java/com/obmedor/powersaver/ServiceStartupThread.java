/*
 * Does the service's startup work off the main thread, in a fixed order. It probes CPU control,
 * then either reloads saved defaults (when paused) or captures the current state as new defaults.
 * It then loads notification and sleep settings, schedules alarms, undoes a leftover disable-all
 * outside sleep time, applies the power mode and starts watching the screen. The notification is
 * shown unless notifyType is 2.
 */
package com.obmedor.powersaver;

import com.obmedor.CpuMaster.CpuControl;

public final class ServiceStartupThread extends Thread
{
    final PowerSaverService service;

    public ServiceStartupThread(final PowerSaverService service)
    {
        this.service = service;
    }

    @Override
    public final void run()
    {
        try
        {
            CpuControl.isAvailable();

            if (PowerSaverService.paused)
            {
                PowerSaveManager.loadDefaults(service.prefs);
            }
            else
            {
                PowerSaveManager.saveCurrentState(PowerSaverService.instance.getApplicationContext(), service.prefs);
            }

            PowerSaverService.loadNotifySettings();
            Preferences.loadSleepTimes(service.getApplicationContext());
            AlarmScheduler.scheduleAlarms(service.getApplicationContext());

            if (service.prefs.getBoolean("disableAll", false))
            {
                if (!AlarmScheduler.isSleepTime())
                {
                    PowerSaveManager.restoreSettings(service.getApplicationContext());
                }
            }

            service.updatePowerMode();
            // Sets the idle-check flag without posting a timer; the 45-second cycle begins on the
            // next screen-on broadcast.
            service.task.markPending();
            service.registerScreenReceiver();

            if (service.notifyType != 2)
            {
                service.showNotification();
            }
        }
        catch (Exception e) {}
    }
}
