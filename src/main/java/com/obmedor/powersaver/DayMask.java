/*
 * Holds a bit mask of weekdays, bit 0 for Monday, and counts the days until the next marked one.
 */
package com.obmedor.powersaver;

import java.util.Calendar;

public final class DayMask {
	private int days = 0;
	
	public final int getDays() {
		return days;
	}
	
	public DayMask(int dayOfWeek) {
		days = dayOfWeek;
	}

	public final int daysUntilNext(Calendar calendar) {
		// An empty mask gives -1; a marked today gives 0.
		if(days == 0) {
			return -1;
		}else{
			// day index with Monday as 0
			int today= (5 + calendar.get(Calendar.DAY_OF_WEEK)) % 7;
			for(int i = 0; i< 7; i++){
				int dayNow = (today + i) % 7;
				if((this.days & 1 << dayNow) > 0){
					return i;
				}
			}
			return 7;
		}
	}
}
