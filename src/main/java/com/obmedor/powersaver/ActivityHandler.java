/*
 * For message code 0, which the battery receiver sends, refreshes the activity's status text on
 * the thread this handler was created on; other codes are ignored.
 */
package com.obmedor.powersaver;

import android.os.Handler;
import android.os.Message;

final class ActivityHandler extends Handler
{
    final PowerSaverActivity activity;

    ActivityHandler(final PowerSaverActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg)
    {
        if (msg.what == 0)
        {
            activity.updateStatusText();
        }
    }
}
