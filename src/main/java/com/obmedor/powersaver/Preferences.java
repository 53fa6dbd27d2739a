/*
 * Settings screen plus a static holder for process-wide values: the enabled flag, the power level
 * and the two packed sleep windows read by AlarmScheduler. The static values live only in memory
 * and are filled by loadSleepTimes and the setters. onCreate wires both window preferences back to
 * this activity so a change reschedules alarms, and fills the default-frequency list from
 * CpuFrequency.
 */
package com.obmedor.powersaver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.obmedor.CpuMaster.CpuFrequency;
import com.obmedor.pro.batterysaverpro.R;

import java.util.List;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private static boolean enabled = false;
	private static int powerLevel = 0;
	private static int sleepTime = 0;
	private static int weekendSleepTime = 0;
	private static int defaultLevel = 10;
	
	public static void loadSleepTimes(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults 700 and 1000800 decode as 00:00 ~ 07:00 and 01:00 ~ 08:00 in the HHMMHHMM
		// packing.
		sleepTime = prefs.getInt("time_sleep", 700);
		weekendSleepTime = prefs.getInt("weekend_sleep", 1000800);
	}
	
	public static void setEnabled(boolean en) {
		enabled = en;
	}
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	public static void setPowerLevel(int level) {
		powerLevel = level;
	}

	public static int getPowerLevel() {
		return powerLevel;
	}
	
	public static int getSleepTime() {
		return sleepTime;
	}
	
	public static int getWeekendSleepTime() {
		return weekendSleepTime;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		
		TimesPreference timeSleep = (TimesPreference) findPreference("time_sleep");
		timeSleep.setSummary(timeSleep.formatTimes());
		timeSleep.setOnPreferenceChangeListener(this);
		
		TimesPreference weekend = (TimesPreference) findPreference("weekend_sleep");
		weekend.setSummary(weekend.formatTimes());
		weekend.setOnPreferenceChangeListener(this);
		
		ListPreference defaultFrequency = (ListPreference) findPreference("key_def_frequency");
		List<String> frequencies = CpuFrequency.getAvailableFrequencies();
		List<String> labels = CpuFrequency.getFrequencyLabels(this, frequencies);
		// The frequency strings serve both as stored values and as the source of their labels.
		defaultFrequency.setEntryValues(frequencies.toArray(new String[frequencies.size()]));
		defaultFrequency.setEntries(labels.toArray(new String[labels.size()]));
		
		ListPreference notify = (ListPreference) findPreference("key_notify_type");
		notify.setOnPreferenceChangeListener(new NotifyTypeListener(this));
		
		ListPreference temp = (ListPreference) findPreference("key_temp_type");
		temp.setOnPreferenceChangeListener(new TempTypeListener(this));
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Ignores newValue and rereads both windows from storage; TimesPreference persists before
		// calling here. Returning true accepts the change.
		loadSleepTimes(getApplicationContext());
		// Alarms are rescheduled only while the saver is enabled.
		if(isEnabled()) {
			AlarmScheduler.scheduleAlarms(getApplicationContext());
		}
		return true;
	}
}
