/*
 * Parcelable alarm holding an hour, minute, enabled flag and DayMask, and computing when it next
 * fires.
 */
package com.obmedor.powersaver;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class Alarm implements Parcelable {
    private int hour = 0;
    private int minute = 0;
    private int enabled = 0;
    DayMask days = null;
    
    /**
     * time is packed as hours times 100 plus minutes and wrapped into range: 730 gives 07:30,
     * while 2575 gives 01:15 since 75 % 60 is 15 and 25 % 24 is 1.
     */
    public Alarm(int time, int daybits, int active) {
    	minute = time % 100 % 60;
    	hour = time / 100 % 24;
    	enabled = active;
    	days = new DayMask(daybits);
    }
    
    /**
     * Reads fields in the same order writeToParcel writes them; the two must change together.
     */
    public Alarm(Parcel p) {
        hour = p.readInt();
        minute = p.readInt();
        enabled = p.readInt();
        days = new DayMask(p.readInt());
    }
    
    public final boolean isEnabled() {
        return enabled != 0;
    }
    
    public final Calendar getNextAlarmTime() {
        Calendar alarmCal = Calendar.getInstance();
        alarmCal.setTimeInMillis(System.currentTimeMillis());
        int currentHour = alarmCal.get(Calendar.HOUR_OF_DAY);
        int currentMinute = alarmCal.get(Calendar.MINUTE);

        // A time equal to the current minute counts as passed: at 08:00 an alarm for 07:30 or
        // 08:00 targets the next day.
        if (hour < currentHour || (hour == currentHour && minute <= currentMinute)) {
            alarmCal.add(Calendar.DAY_OF_YEAR, 1);
        }

        alarmCal.set(Calendar.HOUR_OF_DAY, hour);
        alarmCal.set(Calendar.MINUTE, minute);
        alarmCal.set(Calendar.SECOND, 0);
        alarmCal.set(Calendar.MILLISECOND, 0);

        // The date then advances by any positive day count from DayMask; adding to DAY_OF_WEEK
        // moves the date forward by that many days.
        int numDays = days.daysUntilNext(alarmCal);
        if (numDays > 0) {
            alarmCal.add(Calendar.DAY_OF_WEEK, numDays);
        }

        return alarmCal;
    }
    
    /**
     * Unlike getNextAlarmTime, this keeps today's date even when the time has already passed.
     */
    public final Calendar getTimeToday() {
        Calendar alarmCalendar = Calendar.getInstance();
        alarmCalendar.setTimeInMillis(System.currentTimeMillis());
        alarmCalendar.set(Calendar.HOUR_OF_DAY, hour);
        alarmCalendar.set(Calendar.MINUTE, minute);
        alarmCalendar.set(Calendar.SECOND, 0);
        alarmCalendar.set(Calendar.MILLISECOND, 0);

        return alarmCalendar;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public String toString() {
    	return String.format("%02d:%02d", hour, minute);
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(enabled);
        dest.writeInt(days.getDays());
    }
}
