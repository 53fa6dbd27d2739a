/*
 * Static controller that lowers device power use and puts it back. One set of saved defaults lives
 * in static fields mirrored in SharedPreferences under the def* keys. saveCurrentState and
 * loadDefaults fill them. disableAll snapshots the radios, then turns off GPS, Wi-Fi, the hotspot
 * and Bluetooth, plus airplane mode if chosen. restoreSettings turns back on what the snapshot
 * recorded. applyPowerLevel dims the screen and caps the CPU for levels 1 to 4 through one current
 * CpuFreqThread, and restoreDefaults returns brightness and frequency to the saved values. The
 * disableAll preference marks the radios as switched off, so a second snapshot cannot overwrite
 * the saved state.
 */
package com.obmedor.powersaver;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.obmedor.CpuMaster.CpuControl;
import com.obmedor.CpuMaster.JNILIB;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public final class PowerSaveManager
{
    /**
     * Brightness on the 0..255 scale captured before dimming. Without force, setBrightness only
     * goes below it, and restoreDefaults writes it back.
     */
    private static int savedBrightness = 0;
    /**
     * CPU maximum that restoreDefaults writes back; 0 means it has not been captured yet.
     */
    private static int defaultMaxFreq = 0;
    private static boolean savedGps = false;
    private static boolean savedWifi = false;
    private static boolean savedWifiHotspot = false;
    private static boolean savedAirplane = false;
    private static boolean savedBluetooth = false;
    /**
     * Set after the HTC step has run once, so later CpuFreqThreads skip it for the rest of the
     * process.
     */
    static boolean htcHandled = false;

    // getWifiApState is a hidden API, so it is reached through reflection
    private static int getWifiApState(final WifiManager manager){
        // 1 is returned when reflection fails; the callers group 0 and 1 as hotspot off, 2 and 3
        // as on, and treat 4 separately.
        int result = 1;
        try {
            result = (Integer) manager.getClass()
              .getMethod("getWifiApState").invoke(manager);
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    public static void restoreSettings(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the snapshot from preferences rather than trusting the static fields, which start
        // as false in a new process.
        loadSavedState(prefs);

        // GPS and Bluetooth are only switched on, and Wi-Fi is set only if it or the hotspot was
        // on; airplane mode is only switched off, and only when it was off at snapshot time.
        if (!savedAirplane)
        {
            setAirplaneMode(context, false);
        }

        if (savedGps)
        {
            setGps(context, savedGps);
        }

        if (savedWifi || savedWifiHotspot)
        {
            setWifi(context, savedWifi, savedWifiHotspot);
        }

        if (savedBluetooth)
        {
            setBluetooth(savedBluetooth);
        }

        SharedPreferences.Editor editor = prefs.edit();
        // Clearing the flag lets the next disableAll take a fresh snapshot.
        editor.putBoolean("disableAll", false);
        editor.commit();
    }

    private static CpuFreqThread cpuThread = null;

    public static void applyPowerLevel(final Context context, final int level)
    {
        // Levels 1 to 4 set CPU/brightness percentages to 80/70, 70/60, 60/50 and 50/40. Any other
        // level keeps 100% CPU and brightness -1, which skips the brightness step.
        int freqPercent = 100;
        int brightnessPercent = -1;
        switch (level)
        {
            case 1:
                freqPercent = 80;
                brightnessPercent = 70;
                break;
            case 2:
                freqPercent = 70;
                brightnessPercent = 60;
                break;
            case 3:
                freqPercent = 60;
                brightnessPercent = 50;
                break;
            case 4:
                freqPercent = 50;
                brightnessPercent = 40;
                break;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // For level 2, 60% gives round((0.6*0.9+0.08)*255) = round(158.1) = 158. It is applied
        // only while key_brightness is on.
        if (prefs.getBoolean("key_brightness", true) && brightnessPercent > 0)
        {
            try
            {
                // maps the percentage into the 8%..98% part of the 0..255 brightness range
                setBrightness(context, Math.round((brightnessPercent / 100.0F * 0.90000004F + 0.08F) * 255.0F), false);
            }
            catch (Exception e)
            {
                ;
            }
        }

        if (prefs.getBoolean("key_frequency", true))
        {
            int maxFreq = 0;

            try
            {
                // A missing or non-numeric key_def_frequency throws here and leaves maxFreq at 0,
                // so defaultMaxFreq is used below.
                maxFreq = Integer.valueOf(prefs.getString("key_def_frequency", ""));
            }
            catch (Exception e)
            {
                ;
            }

            if (maxFreq <= 0)
            {
                maxFreq = defaultMaxFreq;
            }

            int scaledFreq = maxFreq * freqPercent / 100;
            // The target is the scaled value minus a fixed 60000, with a floor of 200. For
            // example, maxFreq 1000000 at 70% gives 700000 - 60000 = 640000.
            int targetFreq = scaledFreq - 60000;

            if (targetFreq < 200)
            {
                targetFreq = 200;
            }

            List frequencies = CpuControl.getFrequencies();
            // Snapping happens only when more than two steps are listed; otherwise the computed
            // target is used as is.
            if (frequencies.size() > 2)
            {
                Iterator iterator = frequencies.iterator();

                // snap to the first available step at or above the target, capped at the maximum
                while (iterator.hasNext())
                {
                    int freq = ((Integer)iterator.next()).intValue();
                    // The cap test comes first, so a step at or above maxFreq yields maxFreq
                    // itself. With steps 384000, 600000 and 768000, maxFreq 1000000 and target
                    // 640000, 768000 is chosen. If no step reaches the target, the computed value
                    // stays.
                    if (freq >= maxFreq)
                    {
                        targetFreq = maxFreq;
                        break;
                    }

                    if (freq >= targetFreq)
                    {
                        targetFreq = freq;
                        break;
                    }
                }
            }

            if (cpuThread != null)
            {
                // Stops the previous thread at its next cancel check, so its remaining writes are
                // skipped and the newest target is applied.
                cpuThread.cancel();
            }

            cpuThread = new CpuFreqThread();
            cpuThread.setContext(context);
            cpuThread.setTargetFreq(targetFreq);
            cpuThread.start();

            // changeFreq records that the cap was changed; restoreDefaults rewrites the frequency
            // only while it is set.
            if (!prefs.getBoolean("changeFreq", false))
            {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("changeFreq", true);
                editor.commit();
            }
        }
    }

    private static void setBrightness(Context context, int brightness, boolean force)
    {
        // A value of 0 or below writes nothing. restoreDefaults passes savedBrightness, which is 0
        // until a capture.
        if (brightness > 0)
        {
            try
            {
                ContentResolver resolver = context.getContentResolver();
                if (Settings.System.getInt(resolver, "screen_brightness") != brightness)
                {
                    // Without force, this only dims below the saved brightness. restoreDefaults
                    // forces, so it can raise the screen back.
                    if (force || brightness < savedBrightness)
                    {
                        Intent intent = new Intent(context, BrightensActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        Settings.System.putInt(resolver, "screen_brightness", brightness);
                        // The same level goes to BrightensActivity as a 0..1 fraction; for
                        // example, 158 becomes about 0.62.
                        intent.putExtra("screenBrightness", brightness / 255.0F);
                        context.startActivity(intent);
                    }
                }
            }
            catch (Exception e)
            {
                ;
            }
        }
    }

    public static void restoreDefaults(final Context context, final SharedPreferences prefs)
    {
        // Forced, so the saved brightness is written even when it is above the current level.
        setBrightness(context, savedBrightness, true);

        if (prefs.getBoolean("changeFreq", false))
        {
            int freq = 0;

            try
            {
                freq = Integer.valueOf(prefs.getString("key_def_frequency", ""));
            }
            catch (Exception e)
            {
                ;
            }

            // A positive key_def_frequency replaces the captured maximum as the value to restore.
            if (freq > 0 && defaultMaxFreq != freq)
            {
                defaultMaxFreq = freq;
            }

            if (cpuThread != null)
            {
                cpuThread.cancel();
            }

            cpuThread = new CpuFreqThread();
            // No context is set, so this thread skips the HTC step.
            cpuThread.setTargetFreq(defaultMaxFreq);
            cpuThread.start();
        }

        // Storing zeros makes the next saveCurrentState or loadDefaults read the maximum and
        // brightness from the device again.
        defaultMaxFreq = 0;
        savedBrightness = 0;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("defMaxFreq", defaultMaxFreq);
        editor.putInt("defBrValue", savedBrightness);
        editor.putBoolean("changeFreq", false);
        editor.commit();
    }

    private static void setAirplaneMode(Context context, boolean enabled)
    {
        try
        {
            ContentResolver resolver = context.getContentResolver();
            boolean onState = Settings.System.getInt(resolver, "airplane_mode_on", 0) != 0;
            // The setting is written and the AIRPLANE_MODE broadcast with its state extra is sent
            // only when the value actually changes.
            if (onState != enabled)
            {
                Settings.System.putInt(resolver, "airplane_mode_on", enabled ? 1 : 0);
                Intent intent = new Intent("android.intent.action.AIRPLANE_MODE");
                intent.putExtra("state", enabled);
                context.sendBroadcast(intent);
            }
        }
        catch (Exception e) {}
    }

    private static void setWifi(Context context, boolean enabled, boolean hotspot)
    {
        try
        {
            WifiManager wifi = (WifiManager) context.getSystemService("wifi");
            // Wi-Fi is set first. The hotspot is then switched only if its state disagrees with
            // the request, while state 4 is always set to the requested value.
            wifi.setWifiEnabled(enabled);
            int wifiApState = getWifiApState(wifi);
            if (hotspot && (wifiApState == 1 || wifiApState == 0))
            {
                setWifiAp(wifi, true);
            }
            else if (!hotspot && (wifiApState == 3 || wifiApState == 2))
            {
                setWifiAp(wifi, false);
            }
            else if (wifiApState == 4)
            {
                setWifiAp(wifi, hotspot);
            }
        }
        catch (Exception e)
        {
            ;
        }
    }

    public static void loadDefaults(final SharedPreferences prefs)
    {
        try
        {
            loadSavedState(prefs);
            defaultMaxFreq = prefs.getInt("defMaxFreq", 0);
            // With no stored maximum, the current CPU maximum is read through JNILIB and
            // committed, so later loads reuse it.
            if (defaultMaxFreq <= 0)
            {
                defaultMaxFreq = JNILIB.getMaxSet();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("defMaxFreq", defaultMaxFreq);
                editor.commit();
            }

            savedBrightness = prefs.getInt("defBrValue", 0);
        }
        catch (Exception e)
        {
            ;
        }
    }

    private static void setBluetooth(boolean enabled)
    {
        int sdkVersion = 0;

        try
        {
            sdkVersion = Build.VERSION.SDK_INT;
        }
        catch (Exception e)
        {
            return;
        }

        try
        {
            // Only runs above SDK level 4; on older levels the call does nothing.
            if (sdkVersion > 4)
            {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                int state = adapter.getState();
                // A turning state counts with the state it is heading to, so a request that
                // matches the current or pending state is skipped.
                if (enabled && (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF))
                {
                    adapter.enable();
                }
                else if (!enabled && (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON))
                {
                    adapter.disable();
                }
            }
        }
        catch (Exception e)
        {
            ;
        }
    }

    // setWifiApEnabled is a hidden API, so it is reached through reflection
    private static boolean setWifiAp(WifiManager wifi, boolean enabled)
    {
        boolean result = true;
        try
        {
            Method method = wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            // A null configuration is passed. The result is false when the method is missing or
            // the call throws.
            method.invoke(wifi, null, enabled);
        }
        catch (Exception e)
        {
            result = false;
        }

        return result;
    }

    public static void disableAll(final Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The snapshot comes first, so the states about to be switched off are recorded;
        // snapshotState does nothing while disableAll is already set, keeping the earlier
        // snapshot.
        snapshotState(context, prefs);
        setGps(context, false);
        setWifi(context, false, false);
        setBluetooth(false);

        // Airplane mode is turned on only if key_airplane is set, while GPS, Wi-Fi and Bluetooth
        // are always turned off.
        if (prefs.getBoolean("key_airplane", false))
        {
            setAirplaneMode(context, true);
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("disableAll", true);
        editor.commit();
    }

    public static void saveCurrentState(final Context context, final SharedPreferences prefs)
    {
        try
        {
            // A maximum read fresh from the device is committed below together with the
            // brightness.
            defaultMaxFreq = prefs.getInt("defMaxFreq", 0);
            if (defaultMaxFreq <= 0)
            {
                defaultMaxFreq = JNILIB.getMaxSet();
            }

            // This read throws if screen_brightness is not set, and the catch then skips the
            // snapshot and the commit.
            savedBrightness = Settings.System.getInt(context.getContentResolver(), "screen_brightness");
            snapshotState(context, prefs);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("defMaxFreq", defaultMaxFreq);
            editor.putInt("defBrValue", savedBrightness);
            editor.commit();
        }
        catch (Exception e)
        {
            ;
        }
    }

    private static void setGps(Context context, boolean enabled)
    {
        try
        {
            ContentResolver resolver = context.getContentResolver();
            String gpsProviders = Settings.System.getString(resolver, "location_providers_allowed");
            // Returns when the state already matches: disabling with "gps" absent, or enabling
            // with "gps" present. Only a mismatch sends the toggle below.
            if (!enabled || gpsProviders.contains("gps"))
            {
                if (enabled || !gpsProviders.contains("gps"))
                {
                    return;
                }
            }

            // the settings widget broadcast toggles the GPS state
            Intent intent = new Intent();
            intent.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            intent.addCategory("android.intent.category.ALTERNATIVE");
            intent.setData(Uri.parse("custom:3"));
            context.sendBroadcast(intent);
        }
        catch (Exception e)
        {
            ;
        }
    }

    private static void loadSavedState(SharedPreferences prefs)
    {
        try
        {
            savedGps = prefs.getBoolean("defGps", false);
            savedWifi = prefs.getBoolean("defWifi", false);
            savedWifiHotspot = prefs.getBoolean("defWifiHS", false);
            savedAirplane = prefs.getBoolean("defAirplane", false);
            savedBluetooth = prefs.getBoolean("defBluetooth", false);
        }
        catch (Exception e)
        {
            ;
        }
    }

    private static void snapshotState(Context context, SharedPreferences prefs)
    {
        // Skipped while disableAll is set, so the snapshot taken before the radios went off is not
        // replaced by the all-off state.
        if (!prefs.getBoolean("disableAll", false))
        {
            ContentResolver resolver = context.getContentResolver();
            savedGps = Settings.System.getString(resolver, "location_providers_allowed").contains("gps");
            WifiManager wifi = (WifiManager) context.getSystemService("wifi");
            savedWifi = wifi.isWifiEnabled();
            int wifiApState = getWifiApState(wifi);
            // Hotspot codes other than 0 to 3 leave savedWifiHotspot at its previous value.
            if (wifiApState == 1 || wifiApState == 0)
            {
                savedWifiHotspot = false;
            }
            else if (wifiApState == 3 || wifiApState == 2)
            {
                savedWifiHotspot = true;
            }

            savedAirplane = Settings.System.getInt(resolver, "airplane_mode_on", 0) != 0;

            // Bluetooth is read only above SDK 4, the same as setBluetooth; otherwise the earlier
            // value is kept and stored again.
            if (Build.VERSION.SDK_INT > 4)
            {
                savedBluetooth = BluetoothStateChecker.isBluetoothOn();
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("defGps", savedGps);
            editor.putBoolean("defWifi", savedWifi);
            editor.putBoolean("defWifiHS", savedWifiHotspot);
            editor.putBoolean("defAirplane", savedAirplane);
            editor.putBoolean("defBluetooth", savedBluetooth);
            editor.commit();
        }
    }
}
