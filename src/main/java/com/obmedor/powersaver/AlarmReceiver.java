package com.obmedor.powersaver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

/**
 * Receives the sleep alarm that AlarmScheduler sets. An enabled alarm ends a sleep window, any other
 * starts one; then the next alarm is armed.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			byte[] raw = intent.getByteArrayExtra("intent.extra.alarm_raw");
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(raw, 0, raw.length);
			parcel.setDataPosition(0);
			Alarm alarm = new Alarm(parcel);
			parcel.recycle();
			
			if(alarm.isEnabled()) {
				PowerSaveManager.restoreSettings(context);
			}else {
				PowerSaveManager.disableAll(context);
			}
			
			Preferences.loadSleepTimes(context);
			AlarmScheduler.scheduleAlarms(context);
		}catch (Exception e) {
		}
	}
}
