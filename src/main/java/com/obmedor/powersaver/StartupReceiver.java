/*
 * On boot completion, reloads the enabled flag from is_power_on and, if it is set, starts
 * PowerSaverService by explicit component; other actions are ignored.
 */
package com.obmedor.powersaver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StartupReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				Preferences.setEnabled(prefs.getBoolean("is_power_on", false));
				if(Preferences.isEnabled()) {
					Intent service = new Intent();
					service.setComponent(new ComponentName(context.getPackageName(), PowerSaverService.class.getName()));
					// Sets the static pause flag before the start request, so it is already set
					// when the service is created.
					PowerSaverService.pause();
					context.startService(service);
				}
			}
		}catch (Exception e) {
		}
	}
}
