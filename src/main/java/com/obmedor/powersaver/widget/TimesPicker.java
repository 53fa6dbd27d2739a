package com.obmedor.powersaver.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TimePicker;

/**
 * A start and an end time, side by side, for TimesPreference's dialog. The value is HHMMHHMM: start
 * hour and minute, then end hour and minute.
 */
public class TimesPicker extends LinearLayout {
	private final TimePicker start;
	private final TimePicker end;
	
	public TimesPicker(Context context) {
		super(context);
		start = new TimePicker(context);
		start.setIs24HourView(true);
		addView(start);
		end = new TimePicker(context);
		end.setIs24HourView(true);
		addView(end);
	}
	
	public final void setValue(int value) {
		start.setCurrentHour(value / 1000000);
		start.setCurrentMinute(value / 10000 % 100);
		end.setCurrentHour(value / 100 % 100);
		end.setCurrentMinute(value % 100);
	}
	
	public final int getValue() {
		return start.getCurrentHour() * 1000000 + start.getCurrentMinute() * 10000 + end.getCurrentHour() * 100 + end.getCurrentMinute();
	}
}
