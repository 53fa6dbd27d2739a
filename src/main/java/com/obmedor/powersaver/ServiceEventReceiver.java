/*
 * Handles battery and screen broadcasts for PowerSaverService. Battery changes are reduced to a
 * percentage level, a charge state (1 charging, 2 full, 0 not charging or discharging, -1
 * otherwise) and the raw temperature. The notification is redrawn only when one of these three
 * differs from the service's stored copy. Screen off clears the idle check's pending flag. Screen
 * on restarts the idle check once a battery level is known, and may launch a DelayedRestoreThread.
 */
package com.obmedor.powersaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

final class ServiceEventReceiver extends BroadcastReceiver
{
    final PowerSaverService service;

    ServiceEventReceiver(final PowerSaverService service)
    {
        this.service = service;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent)
    {
        try
        {
            String action = intent.getAction();
            if (action.equals("android.intent.action.BATTERY_CHANGED"))
            {
                int level = intent.getIntExtra("level", 0);
                int temp = intent.getIntExtra("temperature", 0);
                int scale = intent.getIntExtra("scale", 100);
                int status = intent.getIntExtra("status", 0);
                int chargeState = -1;

                if (status == BatteryManager.BATTERY_STATUS_CHARGING)
                {
                    chargeState = 1;
                }
                else if (status == BatteryManager.BATTERY_STATUS_FULL)
                {
                    chargeState = 2;
                }
                else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
                {
                    chargeState = 0;
                }
                else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING)
                {
                    chargeState = 0;
                }

                // Integer rescale to a percentage. For example, level 30 with scale 60 gives
                // 100*30/60 = 50.
                level = 100 * level / scale;

                // Comparing before writing avoids rebuilding the notification for broadcasts that
                // repeat the same values.
                if (level != service.batteryLevel || chargeState != service.chargeState || temp != service.temperature)
                {
                    service.batteryLevel = level;
                    service.chargeState = chargeState;
                    service.temperature = temp;
                    service.showNotification();
                }
            }
            else if (action.equals("android.intent.action.SCREEN_OFF"))
            {
                if (service.task != null)
                {
                    // Clearing the flag lets the queued idle check end its cycle at its next run
                    // instead of re-posting.
                    service.task.clearPending();
                }
            }
            else if (action.equals("android.intent.action.SCREEN_ON"))
            {
                // A negative batteryLevel skips starting the idle check.
                if (service.batteryLevel >= 0 && service.task != null)
                {
                    service.task.startIdleCheck();
                }

                // Starts a restore only if none is running, more than 10 minutes have passed since
                // lastBatteryCheck, and AlarmScheduler does not report sleep time. For example, a
                // last check at minute 1000 allows a start from minute 1011.
                if (!service.active && service.lastBatteryCheck + 10L < System.currentTimeMillis() / 1000L / 60L && !AlarmScheduler.isSleepTime())
                {
                    new DelayedRestoreThread(service).start();
                }
            }
        }
        catch (Exception e) {}
    }
}
