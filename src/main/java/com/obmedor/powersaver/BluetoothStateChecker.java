package com.obmedor.powersaver;

import android.bluetooth.BluetoothAdapter;

public final class BluetoothStateChecker
{
    public static boolean isBluetoothOn()
    {
        boolean isOn = false;
        try
        {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            int state = adapter.getState();
            // Only ON and TURNING_ON count as on. Any failure, such as a missing adapter, reports
            // off.
            if (state != 10 && state != 13)
            {
                if (state == 12 || state == 11)
                {
                    isOn = true;
                }
            }
        }
        catch (Exception e) {}

        return isOn;
    }
}
