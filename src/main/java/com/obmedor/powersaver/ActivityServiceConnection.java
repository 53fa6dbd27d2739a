/*
 * Keeps the activity's monitor field in step with the bound service. On connect, the binder is
 * wrapped through PSIServiceStub.asInterface; on disconnect, the field goes back to null, so code
 * using monitor must allow for null.
 */
package com.obmedor.powersaver;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ActivityServiceConnection implements ServiceConnection
{
    final PowerSaverActivity activity;

    ActivityServiceConnection(final PowerSaverActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder binder)
    {
        activity.monitor = PSIServiceStub.asInterface(binder);
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name)
    {
        activity.monitor = null;
    }
}
