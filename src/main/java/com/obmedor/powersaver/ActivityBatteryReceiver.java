/*
 * Copies battery readings from BATTERY_CHANGED broadcasts into fields of the PowerSaverActivity it
 * was built with. It then sends message 0 to that activity's handler, which redraws the status
 * text on the handler's thread. The status code becomes chargeState: 1 for charging, 2 for full, 0
 * for not charging or discharging, and -1 for any other status.
 */
package com.obmedor.powersaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

final class ActivityBatteryReceiver extends BroadcastReceiver
{
    final PowerSaverActivity activity;

    ActivityBatteryReceiver(final PowerSaverActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onReceive(final Context context, Intent intent)
    {
        try
        {
            if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED"))
            {
                activity.level = intent.getIntExtra("level", 0);
                activity.temperature = intent.getIntExtra("temperature", 0);

                int scale = intent.getIntExtra("scale", 100);
                int status = intent.getIntExtra("status", 0);

                // -1 remains when the status matches none of the four codes tested below, for
                // example an unknown status.
                activity.chargeState = -1;

                if (status == BatteryManager.BATTERY_STATUS_CHARGING)
                {
                    activity.chargeState = 1;
                }
                else if (status == BatteryManager.BATTERY_STATUS_FULL)
                {
                    activity.chargeState = 2;
                }
                else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
                {
                    activity.chargeState = 0;
                }
                else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING)
                {
                    activity.chargeState = 0;
                }

                // Converts the raw level into a percentage of scale. For example, level 45 with
                // scale 50 gives 100*45/50 = 90. Multiplying before dividing keeps integer
                // precision.
                activity.level = 100 * activity.level / scale;

                activity.handler.sendEmptyMessage(0);
            }
        }
        catch (Exception e) {}
    }
}
