/*
 * Reports whether the default Bluetooth adapter is on or turning on. Off, turning off, and any
 * exception raised while reading the adapter all give false.
 */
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
            // The outer test drops the two off states, and the inner test accepts only ON and
            // TURNING_ON, so any other state value also returns false.
            if (state != BluetoothAdapter.STATE_OFF && state != BluetoothAdapter.STATE_TURNING_OFF)
            {
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON)
                {
                    isOn = true;
                }
            }
        }
        catch (Exception e) {}

        return isOn;
    }
}
