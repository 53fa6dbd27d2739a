/*
 * When the notification-type preference changes, stores the new value as a string under
 * key_notify_type. The commit is synchronous and finishes before PowerSaverService.refreshSettings
 * is called, so the stored value is already written when the service is told. Returning true lets
 * the preference accept the change.
 */
package com.obmedor.powersaver;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

final class NotifyTypeListener implements Preference.OnPreferenceChangeListener
{
    final Preferences preferences;

    NotifyTypeListener(final Preferences preferences)
    {
        this.preferences = preferences;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preferences.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key_notify_type", newValue.toString());
        editor.commit();
        PowerSaverService.refreshSettings();
        return true;
    }
}
