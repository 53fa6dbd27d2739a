/*
 * Drives each user job end to end under Robolectric, starting from what Android would deliver: the
 * launcher intent, a click, a broadcast, an alarm's PendingIntent or a binder call. Every test
 * begins on the fresh offline device that Host.device builds. Most tests start saving through
 * startSaving, which clicks Start, lets Host create the service the app asked for and waits for
 * its CPU change. Results are read back from the device as the app left it: the brightness
 * setting, the sysfs files, the notification, scheduled alarms and started activities.
 */
package com.obmedor.powersaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmedor.Utility.update.UpdateActivity;
import com.obmedor.pro.batterysaverpro.R;
import com.obmedor.powersaver.widget.TimesPicker;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** One test a job of ../shared/jobs.md, each from the start that Android gives it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	@Before
	public void setUp() throws Exception {
		// Runs before every test so that static state in the service, the activity and
		// Preferences, and the sysfs tree, do not carry over between tests.
		Host.device();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Sends a battery broadcast on a scale of 100, so level is the percentage. Temperature is in
	 * tenths of a degree, so 315 means 31.5°C.
	 */
	private static void battery(int level, int status, int temperature) {
		Host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100)
				.putExtra("status", status).putExtra("temperature", temperature));
		// Receivers run on the main looper, so it is idled before the screen is read.
		ShadowLooper.idleMainLooper();
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) Host.app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Launches the main screen and presses Start, with the host creating and binding the service. */
	static PowerSaverActivity startSaving(ServiceController<PowerSaverService> service) throws Exception {
		PowerSaverActivity activity = Host.launch();
		activity.findViewById(R.id.btn_start).performClick();
		Host.create(service);
		// Start changes the CPU off the main thread. 900000 is one step below the 1200000 maximum
		// that Host.device writes, so seeing it means the level has been applied.
		Host.await(() -> Host.read("scaling_max_freq").equals("900000"));
		return activity;
	}

	@Test
	public void j1MainScreenShowsSavedStateLevelAndBattery() {
		// Level 4 is the top one, so the max-power image shows even with saving off.
		Host.prefs.edit().putInt("power_level", 4).commit();
		PowerSaverActivity activity = Host.launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_start).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_stop).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.img_max_power_on).getVisibility());
		// The first launch for a versionCode also opens About.
		assertNotNull(Host.started(AboutActivity.class));
		battery(57, 3, 315);
		// With no service running the savings are +0, and status 3 reads as Discharging.
		assertEquals("57 (+0) %\nDischarging", text(activity, R.id.text_level));
		// 315 tenths give 31.5°C, and 31.5 × 9 / 5 + 32 = 88.7°F.
		assertEquals("31.5°C\n88.7°F", text(activity, R.id.text_temp));
		PowerSaverActivity again = Host.launch();
		assertNull("About shows once a versionCode", Host.started(AboutActivity.class));
		// The static info line is moved out of the old screen into the new screen's webInfo
		// container.
		assertSame("the info line moves to the new screen", again.findViewById(R.id.webInfo), PowerSaverActivity.infoView.getParent());
	}

	@Test
	public void j2StartLowersBrightnessAndCpuAndPostsNotification() throws Exception {
		PowerSaverActivity activity = startSaving(Host.bindable());
		// Starting enables StartupReceiver. j8 relies on this when it restarts saving after a
		// boot.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				Host.app.getPackageManager().getComponentEnabledSetting(new ComponentName(Host.app, StartupReceiver.class)));
		assertTrue(Host.prefs.getBoolean("is_power_on", false));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_stop).getVisibility());
		assertNotNull("bound", activity.monitor);
		// Level 1 lowers brightness from 255 to 181.
		assertEquals(181, Host.brightness());
		Intent brightens = Host.started(BrightensActivity.class);
		// The window brightness is the setting scaled to 0..1: 181 / 255 ≈ 0.71.
		assertEquals(181 / 255f, brightens.getFloatExtra("screenBrightness", 0), 1e-6);
		BrightensActivity window = Robolectric.buildActivity(BrightensActivity.class, brightens).setup().get();
		assertEquals(181 / 255f, window.getWindow().getAttributes().screenBrightness, 1e-6);
		// ActivityFinisher closes the window on its own thread, so the test waits instead of
		// checking once.
		Host.await(window::isFinishing);
		assertNotNull(alarms().peekNextScheduledAlarm());
		assertEquals(R.drawable.icon_notify1, Host.notification().icon);
	}

	@Test
	public void j3StopPutsEverythingBack() throws Exception {
		ServiceController<PowerSaverService> service = Host.bindable();
		PowerSaverActivity activity = startSaving(service);
		activity.findViewById(R.id.btn_stop).performClick();
		// Stop both unbinds and asks for the service to stop. The controller's destroy then does
		// Android's part of ending it.
		assertTrue(shadowOf(Host.app).getUnboundServiceConnections().size() > 0);
		assertEquals(PowerSaverService.class.getName(), shadowOf(Host.app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		// Destroying the service cancels the alarm, removes the notification and puts back the 255
		// brightness saved at start.
		assertNull(alarms().peekNextScheduledAlarm());
		assertNull(Host.notification());
		assertEquals(255, Host.brightness());
		// The CPU maximum goes back to 1200000 off the main thread, so the test waits for it.
		Host.await(() -> Host.read("scaling_max_freq").equals("1200000"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				Host.app.getPackageManager().getComponentEnabledSetting(new ComponentName(Host.app, StartupReceiver.class)));
		assertEquals("Power saving is off.", text(activity, R.id.text_info));
	}

	@Test
	public void j4PowerLevelIsClampedSavedAndAppliedByTheService() throws Exception {
		PowerSaverActivity activity = startSaving(Host.bindable());
		// Saving starts at level 1, so Down stays at 1 instead of reaching 0.
		activity.findViewById(R.id.btn_down).performClick();
		assertEquals(1, Host.prefs.getInt("power_level", 0));
		activity.findViewById(R.id.btn_up).performClick();
		assertEquals(2, Host.prefs.getInt("power_level", 0));
		assertEquals("Power saving is on at level 2.", text(activity, R.id.text_info));
		float density = activity.getResources().getDisplayMetrics().density;
		// The level bar is 102 dp wide at level 2, converted to pixels by the screen density.
		assertEquals((int) (102 * density), activity.findViewById(R.id.img_level_power_on).getLayoutParams().width);
		// Level 2 gives 158, which is 23 below level 1's 181.
		assertEquals(158, Host.brightness());
		// The service changes its notification icon asynchronously.
		Host.await(() -> Host.notification().icon == R.drawable.icon_notify2);
		// Three presses from level 2 would reach 5, but the level stops at 4.
		for (int i = 0; i < 3; i++) {
			activity.findViewById(R.id.btn_up).performClick();
		}
		assertEquals(4, Host.prefs.getInt("power_level", 0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.img_max_power_on).getVisibility());
		// Level 4 caps the CPU at 600000, two steps below the maximum.
		Host.await(() -> Host.read("scaling_max_freq").equals("600000"));
	}

	@Test
	public void j5BatteryBroadcastsUpdateScreenAndNotification() throws Exception {
		// Notify type 1 shows the battery level as the icon.
		Host.prefs.edit().putString("key_notify_type", "1").commit();
		PowerSaverActivity activity = startSaving(Host.bindable());
		battery(57, 2, 315);
		// At level 1 with the battery at 57, the screen shows +12, and status 2 reads as Charging.
		assertEquals("57 (+12) %\nCharging", text(activity, R.id.text_level));
		assertEquals("icon_level57", Host.app.getResources().getResourceEntryName(Host.notification().icon));
		// The title leaves out the level number, which the icon carries, and gives the temperature
		// in °F only.
		assertEquals(" (+12) %  Charging 88.7°F", shadowOf(Host.notification()).getContentTitle());
	}

	@Test
	public void j6SettingsListStepsAndSetASleepWindow() throws Exception {
		// Settings opens from the menu. The started Preferences intent is then built into a real
		// activity.
		shadowOf(Host.launch()).clickMenuItem(R.id.menu_setting);
		Intent intent = Host.started(Preferences.class);
		PreferenceActivity settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		TimesPreference weekday = (TimesPreference) settings.findPreference("time_sleep");
		// With nothing saved, the default windows are 00:00 to 07:00 on weekdays and 01:00 to
		// 08:00 at weekends.
		assertEquals("00:00 ~ 07:00", weekday.getSummary());
		assertEquals("01:00 ~ 08:00", settings.findPreference("weekend_sleep").getSummary());
		ListPreference steps = (ListPreference) settings.findPreference("key_def_frequency");
		// The list comes from scaling_available_frequencies and is labelled in MHz, so 1200000 kHz
		// shows as 1200 MHz.
		assertEquals(Arrays.asList("300000", "600000", "900000", "1200000"), Arrays.asList(steps.getEntryValues()));
		assertEquals("1200 MHz", steps.getEntries()[3]);

		// Saving is marked enabled without starting the service, so the changed window gets
		// rescheduled.
		Preferences.setEnabled(true);
		weekday.performClick(settings.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) weekday.getDialog();
		// 22300630 in HHMMHHMM form is 22:30 to 06:30, a window across midnight.
		find(dialog.getWindow().getDecorView()).setValue(22300630);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("22:30 ~ 06:30", weekday.getSummary());
		assertEquals(22300630, Preferences.getSleepTime());
		assertNotNull("rescheduled while on", alarms().peekNextScheduledAlarm());
	}

	/**
	 * Searches the dialog's views depth first for the first TimesPicker. Non-group views are
	 * leaves, and the result is null when there is none.
	 */
	private static TimesPicker find(View view) {
		if (view instanceof TimesPicker) {
			return (TimesPicker) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TimesPicker picker = find(((ViewGroup) view).getChildAt(i));
			if (picker != null) {
				return picker;
			}
		}
		return null;
	}

	@Test
	public void j7SleepAlarmTurnsRadiosOffAtStartAndBackAtEnd() throws Exception {
		// Host.clock changes the default time zone for the whole JVM, so it is put back in finally
		// even when an assertion fails.
		TimeZone zone = TimeZone.getDefault();
		try {
			// 1000200 is 01:00 to 02:00 on weekdays and weekends alike, so the day of the week
			// does not matter. key_airplane adds airplane mode to what the window turns off.
			Host.prefs.edit().putInt("time_sleep", 1000200).putInt("weekend_sleep", 1000200).putBoolean("key_airplane", true).commit();
			// At 00:59:30 the window's start at 01:00 is 30000 ms away, checked to within 5000.
			Host.clock(0, 59);
			startSaving(Host.bindable());
			WifiManager wifi = (WifiManager) Host.app.getSystemService(Context.WIFI_SERVICE);
			ShadowAlarmManager.ScheduledAlarm start = alarms().peekNextScheduledAlarm();
			assertEquals(30000, start.getTriggerAtMs() - System.currentTimeMillis(), 5000);

			// Moves the clock into the window before firing, so rescheduling sees 01:00:30.
			Host.clock(1, 0);
			start.operation.send();
			// The radios change off the main thread.
			Host.await(() -> !wifi.isWifiEnabled());
			assertEquals(1, Settings.System.getInt(Host.app.getContentResolver(), "airplane_mode_on", 0));
			assertFalse(BluetoothStateChecker.isBluetoothOn());
			assertTrue(shadowOf(Host.app).getBroadcastIntents().stream().anyMatch(i -> "custom:3".equals(i.getDataString())));
			ShadowAlarmManager.ScheduledAlarm end = alarms().peekNextScheduledAlarm();
			// From 01:00:30 to 02:00 is 3570000 ms.
			assertEquals("the window's end is armed", 3570000, end.getTriggerAtMs() - System.currentTimeMillis(), 5000);

			Host.clock(2, 0);
			end.operation.send();
			Host.await(wifi::isWifiEnabled);
			assertEquals(0, Settings.System.getInt(Host.app.getContentResolver(), "airplane_mode_on", 0));
			assertTrue(BluetoothStateChecker.isBluetoothOn());
			// From 02:00:30, the next 01:00 is 23 hours less 30 seconds away: 82800000 − 30000 =
			// 82770000 ms.
			assertEquals("the next start is armed", 82770000, alarms().peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis(), 5000);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void j8BootStartsServicePausedWithSavedDefaults() throws Exception {
		// is_power_on marks saving as on before the reboot. defBrValue holds a saved brightness of
		// 200 and defMaxFreq a CPU maximum of 1200000.
		Host.prefs.edit().putBoolean("is_power_on", true).putInt("defMaxFreq", 1200000).putInt("defBrValue", 200).commit();
		Settings.System.putInt(Host.app.getContentResolver(), "screen_brightness", 100);
		// After boot the app must ask for the service, which Host.create checks and then creates.
		Host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		Host.create(Robolectric.buildService(PowerSaverService.class));
		assertTrue(PowerSaverService.paused);
		// Level 1's 181 is below the saved 200. The live 100 is not used as the baseline.
		assertEquals("brightness lowered below the saved 200, not the live 100", 181, Host.brightness());
		Host.await(() -> Host.read("scaling_max_freq").equals("900000"));
	}

	@Test
	public void j9NewerVersionOnServerShowsUpdateDialog() throws Exception {
		File server = Files.createTempDirectory("update").toFile();
		Files.write(new File(server, "update_batterysaverpro.xml").toPath(),
				"<update><updateinfo><version>2.0</version><url>http://localhost/</url></updateinfo></update>".getBytes());
		// The update URL is a prefix, and the file update_batterysaverpro.xml in a temporary
		// directory answers for the server.
		System.setProperty("update.url", server.toURI() + "update_");
		// The check runs online over Wi-Fi; without a network it is skipped.
		shadowOf((ConnectivityManager) Host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		try {
			Host.launch();
			assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());
			Intent[] shown = new Intent[1];
			// The array lets the lambda keep the intent it found. The check runs on its own
			// thread, hence the wait.
			Host.await(() -> (shown[0] = Host.started(UpdateActivity.class)) != null);
			Activity update = Robolectric.buildActivity(UpdateActivity.class, shown[0]).setup().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// 2.0 is newer than the installed 1.0, so the dialog names the new version.
			assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Power Saver v2.0"));
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			// Positive opens the app's store page and closes the activity.
			assertEquals("market://details?id=com.obmedor.pro.batterysaverpro", shadowOf(Host.app).getNextStartedActivity().getDataString());
			assertTrue(update.isFinishing());
		} finally {
			// The property is cleared so later tests use the normal update URL.
			System.clearProperty("update.url");
		}
	}

	@Test
	public void j10AboutShowsVersionAndCloses() {
		PowerSaverActivity activity = Host.launch();
		// Drains the About shown by the first launch, so the next About comes from the menu.
		Host.started(AboutActivity.class);
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		Activity about = Robolectric.buildActivity(AboutActivity.class, Host.started(AboutActivity.class)).setup().get();
		// The title carries the installed version, 1.0.
		assertEquals("Power Saver Pro v1.0", about.getTitle());
		about.findViewById(R.id.button_ok).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void j11RootHelpOpensPageForCountry() {
		Host.launch().findViewById(R.id.btn_root).performClick();
		Activity root = Robolectric.buildActivity(RootActivity.class, Host.started(RootActivity.class)).setup().get();
		// OK opens a help page and closes the screen.
		root.findViewById(R.id.button_ok).performClick();
		assertEquals("http://www.unlockroot.com/wap/phone.htm", shadowOf(Host.app).getNextStartedActivity().getDataString());
		assertTrue(root.isFinishing());
	}

	@Test
	public void j12ProfileOpensStorePageWhenNotInstalled() {
		PowerSaverActivity activity = Host.launch();
		// Clears the activities started at launch, About among them, so the next one is the
		// profile's.
		shadowOf(Host.app).clearNextStartedActivities();
		activity.findViewById(R.id.btn_profile).performClick();
		// The profile app is not installed, so the button opens its store page.
		assertEquals("market://details?id=com.obmedor.pro.phoneprofile", shadowOf(Host.app).getNextStartedActivity().getDataString());
	}

	@Test
	public void j13BatteryUseOpensSystemScreen() {
		PowerSaverActivity activity = Host.launch();
		shadowOf(Host.app).clearNextStartedActivities();
		shadowOf(activity).clickMenuItem(R.id.menu_battery_use);
		// The menu opens the system's battery-usage screen.
		assertEquals("com.android.settings.fuelgauge.PowerUsageSummary", shadowOf(Host.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void j14ServiceInterfaceInProcessAndAcrossProcesses() throws Exception {
		ServiceController<PowerSaverService> service = Host.bindable();
		startSaving(service);
		// In the same process, asInterface hands back this binder itself, with no proxy.
		IBinder binder = service.get().onBind(null);
		assertSame(binder, PSIServiceStub.asInterface(binder));
		// A second Binder that forwards each transaction hides the local interface. asInterface
		// must then build a PSIServiceProxy, and every call is marshalled as if it crossed
		// processes.
		IBinder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
				return binder.transact(code, data, reply, flags);
			}
		};
		PSIService proxy = PSIServiceStub.asInterface(remote);
		assertTrue(proxy instanceof PSIServiceProxy);
		// Notify type 2 removes the notification on refresh.
		Host.prefs.edit().putString("key_notify_type", "2").commit();
		proxy.refresh();
		assertNull(Host.notification());
		// Type 0 and level 3 through start give the level-3 icon and 181 − 2 × 23 = 135
		// brightness.
		Host.prefs.edit().putString("key_notify_type", "0").putInt("power_level", 3).commit();
		Preferences.setPowerLevel(3);
		proxy.start();
		assertEquals(R.drawable.icon_notify3, Host.notification().icon);
		assertEquals(135, Host.brightness());
	}
}
