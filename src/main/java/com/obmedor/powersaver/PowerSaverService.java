/*
 * Background service that keeps an ongoing status notification with battery level, an estimated
 * savings figure, charge state and temperature, and restores device settings when destroyed.
 * onCreate publishes the static instance, loads preferences and the notification settings, then
 * hands further startup to ServiceStartupThread. The static helpers refreshSettings, formatSavings
 * and loadNotifySettings all work through that instance. Battery and screen broadcasts are
 * delivered to a ServiceEventReceiver built on this service, and binding returns a ServiceCallback
 * stub.
 */
package com.obmedor.powersaver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.obmedor.CpuMaster.CpuFrequency;
import com.obmedor.CpuMaster.JNILIB;
import com.obmedor.pro.batterysaverpro.R;

public class PowerSaverService extends Service {
	/**
	 * Set by pause(); StartupReceiver sets it before starting the service at boot.
	 */
	static boolean paused = false;
	/**
	 * Assigned in onCreate. Until then formatSavings counts no savings.
	 */
	static PowerSaverService instance = null;
	Handler handler = new Handler();
	IdleCheckRunnable task = null;
	SharedPreferences prefs = null;
	
	private ServiceEventReceiver screenReceiver = null;
	/**
	 * -1 means unknown; refreshSettings resets both to -1, and showNotification then reads the
	 * level from JNILIB.
	 */
	int batteryLevel = -1;
	int chargeState = -1;
	/**
	 * 0 gives a power-level icon with the level in the title, 1 a battery-level icon, and 2 no
	 * notification.
	 */
	int notifyType = 0;
	private int tempType = 0;
	/**
	 * Tenths of a degree Celsius, since buildStatusText divides it by 10.
	 */
	int temperature = 0;
	boolean active = false;
	long lastBatteryCheck = 0;
	long lastNotifyTime = 0;
	
	private String tempLabel = "";
	private String ticker = "";
	private final PSIServiceStub binder = new ServiceCallback(this);
	
	public final void updatePowerMode() {
		PowerSaveManager.applyPowerLevel(getApplicationContext(), Preferences.getPowerLevel());
	}
	
	public static void pause() {
		paused = true;
	}
	
	/* Notification */
	public static String formatSavings(int batteryLevel) {
		if(instance == null) {
			return " (+0) ";
		}
		double wifiSaving = instance.prefs.getBoolean("key_airplane", false) ? 11d : 3d;
		double frequencySaving = instance.prefs.getBoolean("key_frequency", true) ? 3d : 0d;
		double brightnessSaving = instance.prefs.getBoolean("key_brightness", true) ? 3d : 0d;
		
		// Frequency saving counts double only when CPU scaling is supported, and counts as zero
		// otherwise.
		if(frequencySaving == 0d || !CpuFrequency.isScalingSupported()) {
			frequencySaving = 0d;
		}else{
			frequencySaving *= 2d;
		}

		// Worked: airplane off, frequency and brightness on, scaling supported, power level 2 and
		// battery 50 give ((6+3)*2+3)/100+0.1 = 0.31, times 50 = 15.5, shown as " (+15) ".
		return " (+" + (int)((((frequencySaving + brightnessSaving) * Preferences.getPowerLevel() + wifiSaving) / 100 + 0.1d) * batteryLevel) + ") ";
	}
	
	private String buildStatusText(boolean isLevelNotify) {
		String text = "";
		String header = "";
		// text is only assigned at the end, so any failure returns an empty string.
		try {
			String body = "";
			String temperature = "";
			long temp = this.temperature;
			double temperatureC = temp / 10D;
			// Adding 320 (32 degrees in tenths) and 0.5 before truncation rounds the result: 305
			// gives 30.5C and 86.9F.
			double temperatureF = ((int)((1.8D * temp) + 320D + 0.5D)) / 10D;
			// 1: Celsius, 2: Fahrenheit, 3: both, 4: none, otherwise by locale
			switch(tempType) {
				case 3:
					temperature = temperatureC + tempLabel + "C/" + temperatureF + tempLabel + "F";
					break;
				case 1:
					temperature = temperatureC + tempLabel + "C";
					break;
				case 2:
					temperature = temperatureF + tempLabel + "F";
					break;
				case 4: break;
				default:
					temperature = getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("US") ?
							temperatureF + tempLabel + "F" : temperatureC + tempLabel + "C";
			}
			
			// Other charge states, including -1, leave the body empty.
			if(chargeState == 0) {
				body = getString(R.string.discharging);
			}else if(chargeState == 1) {
				body = getString(R.string.charging);
			}else if(chargeState == 2) {
				body = getString(R.string.charged);
			}
			header = isLevelNotify ? batteryLevel + "" : "";
			text = header + formatSavings(batteryLevel) + "%  " + body + " " + temperature;
		}catch (Exception e) {
		}
		return text;
	}

	final void showNotification() {
		try {
			int iconId = R.drawable.icon_notify3;
			boolean isLevelNotify = false;
			
			// notify type 2 means no notification
			if(notifyType != 2) {
				String shortMsg = ticker;
				String tickerMsg = "";
				// The info view's status text, when longer than two characters, replaces both the
				// content line and the ticker, which is otherwise empty.
				if(PowerSaverActivity.infoView != null) {
					String infoTicker = PowerSaverActivity.infoView.updateStatusText();
					if(infoTicker.length() > 2) {
						shortMsg = infoTicker;
						tickerMsg = infoTicker;
					}
				}
				
				Intent main = new Intent(this, PowerSaverActivity.class);
				main.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pending = PendingIntent.getActivity(this, 0, main, 0);
				
				if(batteryLevel < 0) {
					batteryLevel = JNILIB.getBatteryLevel();
				}
				
				if(notifyType == 1) {
					if(batteryLevel < 0) {
						return;
					}else if(batteryLevel <= 100) {
						// Relies on icon_level0 to icon_level100 having consecutive resource ids;
						// a level still below 0 posts nothing.
						iconId = R.drawable.icon_level0 + batteryLevel;
					}else {
						iconId = R.drawable.icon_notify3;
					}
				}else if(notifyType == 0) {
					isLevelNotify = true;
					switch(Preferences.getPowerLevel()) {
						case 1: iconId = R.drawable.icon_notify1; break;
						case 2: iconId = R.drawable.icon_notify2; break;
						case 3: iconId = R.drawable.icon_notify3; break;
						case 4: iconId = R.drawable.icon_notify4; break;
					}
				}
				
				Notification notification = new Notification(iconId, tickerMsg, 0L);
				notification.flags = Notification.FLAG_ONGOING_EVENT;
				notification.setLatestEventInfo(this, buildStatusText(isLevelNotify), shortMsg, pending);
				NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Id 1897 is shared with cancelNotification.
				manager.notify(1897, notification);
				task.startIdleCheck();
			}
		}catch (Exception e) {
		}
	}
	
	private void cancelNotification() {
		try {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.cancel(1897);
		}catch (Exception e) {
		}
	}
	
	final void registerScreenReceiver() {
		try {
			// Unregistering first keeps a single receiver, and battery updates are subscribed only
			// when a notification is shown.
			if(screenReceiver != null) {
				unregisterReceiver(screenReceiver);
			}
			
			IntentFilter screenFilter = new IntentFilter();
			if(notifyType != 2) {
				screenFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			}
			screenFilter.addAction(Intent.ACTION_SCREEN_ON);
			screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
			screenReceiver = new ServiceEventReceiver(this);
			registerReceiver(screenReceiver, screenFilter);
		}catch (Exception e) {
		}
	}

	/* Throws on a non-numeric value; callers catch it. */
	static void loadNotifySettings() {
		// Requires a non-null instance.
		instance.notifyType = Integer.valueOf(instance.prefs.getString("key_notify_type", "0"));
		instance.tempType = Integer.valueOf(instance.prefs.getString("key_temp_type", "0"));
	}

	public static void refreshSettings() {
		try {
			if(instance != null) {
				loadNotifySettings();
				// Resetting to unknown makes showNotification fetch a fresh level; with type 2 the
				// existing receiver registration is left unchanged.
				instance.batteryLevel = -1;
				instance.chargeState = -1;
				
				if(instance.notifyType == 2) {
					instance.task.clearPending();
					instance.cancelNotification();
				}else {
					instance.task.startIdleCheck();
					instance.registerScreenReceiver();
				}
				
				instance.showNotification();
			}
		}catch (Exception e) {
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		try {
			// Assigned first so the static helpers work for the rest of onCreate.
			instance = this;
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			// Marks the saver enabled and restores the stored power level, default 1.
			Preferences.setEnabled(true);
			Preferences.setPowerLevel(prefs.getInt("power_level", 1));
		
			loadNotifySettings();
			
			task = new IdleCheckRunnable(this);
			
			tempLabel = getString(R.string.info_temp);
			ticker = getString(R.string.notify_ticker);
			
			new ServiceStartupThread(this).start();
		}catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Removes pending idle-check posts from the handler before the settings are restored.
			handler.removeCallbacks(task);
			task.clearPending();
		}catch (Exception e) {
		}
		
		// One try block: a failure in any step skips the steps after it, including removing the
		// notification.
		try {
			if(screenReceiver != null) {
				unregisterReceiver(screenReceiver);
			}
			
			AlarmScheduler.cancelAlarm(getApplicationContext());
			PowerSaveManager.restoreSettings(getApplicationContext());
			PowerSaveManager.restoreDefaults(getApplicationContext(), prefs);
			
			cancelNotification();
		}catch (Exception e) {
		}

		super.onDestroy();
	}
}
