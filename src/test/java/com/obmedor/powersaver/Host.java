package com.obmedor.powersaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Android's part for the tests: the device, the service's creation and binding, waiting on threads. */
final class Host {
	static final String CPU = "devices/system/cpu/cpu0/cpufreq/";
	static Application app;
	static SharedPreferences prefs;
	static File sysfs;

	/** A new device, offline: brightness 255, GPS, Wi-Fi and Bluetooth on, a CPU at 1.2 GHz with four steps, battery at 80. */
	static void device() throws Exception {
		PowerSaverService.instance = null;
		PowerSaverService.paused = false;
		PowerSaverActivity.infoView = null;
		Preferences.setEnabled(false);
		Preferences.setPowerLevel(0);
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		Settings.System.putInt(app.getContentResolver(), "screen_brightness", 255);
		Settings.System.putString(app.getContentResolver(), "location_providers_allowed", "gps,network");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		sysfs = Files.createTempDirectory("sysfs").toFile();
		System.setProperty("sysfs.root", sysfs.getPath());
		write(CPU + "scaling_available_frequencies", "300000 600000 900000 1200000");
		write(CPU + "scaling_max_freq", "1200000");
		write(CPU + "scaling_min_freq", "300000");
		write("class/power_supply/battery/capacity", "80");
	}

	static void write(String path, String value) throws Exception {
		File file = new File(sysfs, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), value.getBytes());
	}

	static String read(String name) {
		try {
			return new String(Files.readAllBytes(new File(sysfs, CPU + name).toPath())).trim();
		} catch (Exception e) {
			return "";
		}
	}

	/** Sets the local time of day by the time zone, so that the clock reads hour:minute:30 now. */
	static void clock(int hour, int minute) {
		long day = 24 * 3600000L;
		long offset = ((hour * 60 + minute) * 60000L + 30000 - System.currentTimeMillis() % day + day) % day;
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "clock"));
	}

	static void await(BooleanSupplier done) {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out");
	}

	static PowerSaverActivity launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(PowerSaverActivity.class, launch).setup().get();
	}

	/** The service that a bind will reach: its binder is handed to bindService, as Android does. */
	static ServiceController<PowerSaverService> bindable() {
		ServiceController<PowerSaverService> service = Robolectric.buildService(PowerSaverService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PowerSaverService.class), service.get().onBind(null));
		return service;
	}

	/** Creates the service that the app asked to start, and waits for its startup thread. */
	static PowerSaverService create(ServiceController<PowerSaverService> service) {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PowerSaverService.class.getName(), started.getComponent().getClassName());
		service.withIntent(started).create();
		await(() -> notification() != null);
		return service.get();
	}

	static Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(1897);
	}

	static int brightness() throws Exception {
		return Settings.System.getInt(app.getContentResolver(), "screen_brightness");
	}

	/** The next activity started of the given class, past any others. */
	static Intent started(Class<?> activity) {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
				return intent;
			}
		}
		return null;
	}
}
