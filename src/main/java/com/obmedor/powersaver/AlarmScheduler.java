/*
 * Turns the stored weekday and weekend sleep windows into four alarms and keeps one system alarm
 * set for whichever of them comes next. scheduleAlarms rebuilds the shared static list and must
 * run before isSleepTime, which returns false while the list is unset and reads it by position.
 * The chosen alarm reaches the receiver as marshalled Parcel bytes carried in the broadcast
 * intent.
 */
package com.obmedor.powersaver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public final class AlarmScheduler {
	private static List alarms = null;
	
	public static void scheduleAlarms(Context context) {
		// Order matters: indices 0 and 2 hold the end time (low four digits) and 1 and 3 the start
		// time (high digits) of the weekday and weekend windows. The default weekend value 1000800
		// gives start 100 and end 800, shown as 01:00 ~ 08:00.
		alarms = new ArrayList();
		alarms.add(new Alarm(Preferences.getSleepTime() % 10000, 31, 1));
		alarms.add(new Alarm(Preferences.getSleepTime() / 10000, 79, 0));
		
		alarms.add(new Alarm(Preferences.getWeekendSleepTime() % 10000, 96, 1));
		alarms.add(new Alarm(Preferences.getWeekendSleepTime() / 10000, 48, 0));
		
		Alarm alarm = null;
		if(alarms != null){
			long currentTime = System.currentTimeMillis();
			long earliest = Long.MAX_VALUE;
			Iterator iterator = alarms.iterator();
			
			while(iterator.hasNext()) {
				Alarm alarmNow = (Alarm)iterator.next();
				long nextAlarm = alarmNow.getNextAlarmTime().getTimeInMillis();
				// Only alarms strictly in the future count, and the earliest of them wins.
				if(nextAlarm > currentTime && nextAlarm < earliest) {
					earliest = nextAlarm;
					alarm = alarmNow;
				}
			}
		}
		
		if(alarm != null) {
			Intent intent = new Intent("com.obmedor.pro.batterysaverpro.ALARM_ALERT");
			Parcel parcel = Parcel.obtain();
			alarm.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			intent.putExtra("intent.extra.alarm_raw", parcel.marshall());
			// Request code 0 with FLAG_UPDATE_CURRENT makes each call replace the previous pending
			// alarm; cancelAlarm builds the same intent so its PendingIntent matches this one.
			PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			manager.set(AlarmManager.RTC_WAKEUP, alarm.getNextAlarmTime().getTimeInMillis(), pending);
		}else{
			cancelAlarm(context);
		}
	}
	
	public static void cancelAlarm(Context context) {
		Intent intent = new Intent("com.obmedor.pro.batterysaverpro.ALARM_ALERT");
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		manager.cancel(pending);
	}
	
	public static boolean isSleepTime() {
		try {
			if(alarms == null) {
				return false;
			}else{
				// day index with Monday as 0; bits 5 and 6 (0x60) are the weekend
				int indexToday = (5 + Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) % 7;
				long currentTime = System.currentTimeMillis();
				if(((1 << indexToday) & 0x60) == 0) {
					long beginning = ((Alarm)alarms.get(1)).getTimeToday().getTimeInMillis();
					long ending = ((Alarm)alarms.get(0)).getTimeToday().getTimeInMillis();
					// Strict comparisons exclude both endpoints. A window that begins after it ends
					// crosses midnight.
					if(beginning <= ending ? currentTime > beginning && currentTime < ending : currentTime > beginning || currentTime < ending) {
						return true;
					}
				}else{
					long beginning = ((Alarm)alarms.get(3)).getTimeToday().getTimeInMillis();
					long ending = ((Alarm)alarms.get(2)).getTimeToday().getTimeInMillis();
					if(beginning <= ending ? currentTime > beginning && currentTime < ending : currentTime > beginning || currentTime < ending) {
						return true;
					}
				}
			}
		}catch (Exception e) {
		}
		
		return false;
	}
}
