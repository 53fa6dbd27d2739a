/*
 * Checks one at a time the rules beneath the jobs. They cover day masks and alarm times, the
 * scheduler's next boundary, the radio snapshot, each level's brightness and CPU, savings, battery
 * text, notification types, binder codes, screen-on handling and the update check. Every test
 * starts from Host.device. The default time zone is captured at construction and restored after
 * each test, since Host.clock changes it for the whole JVM.
 */
package com.obmedor.powersaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.widget.TextView;

import com.obmedor.Utility.update.UpdateActivity;
import com.obmedor.Utility.update.UpdateChecker;
import com.obmedor.pro.batterysaverpro.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() throws Exception {
		Host.device();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/**
	 * Moves today's calendar to the given weekday of the same week, keeping the time of day.
	 */
	private static Calendar day(int dayOfWeek) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		return calendar;
	}

	@Test
	public void dayMaskCountsDaysToTheNextDayInIt() {
		// An empty mask has no next day and gives -1.
		assertEquals(-1, new DayMask(0).daysUntilNext(day(Calendar.MONDAY)));
		// Bit 0 is Monday, so 0x60 (bits 5 and 6) is Saturday and Sunday. From Monday, Saturday is
		// 5 days on.
		assertEquals(5, new DayMask(0x60).daysUntilNext(day(Calendar.MONDAY)));
		// A masked today counts as 0 days.
		assertEquals(0, new DayMask(0x60).daysUntilNext(day(Calendar.SATURDAY)));
		// Bit 0 alone is Monday, which is 6 days after Tuesday.
		assertEquals(6, new DayMask(1).daysUntilNext(day(Calendar.TUESDAY)));
	}

	@Test
	public void alarmComesNextAtItsTimeOnAMaskedDayAndSurvivesAParcel() {
		// The clock now reads 10:00:30.
		Host.clock(10, 0);
		Calendar now = Calendar.getInstance();
		long today1130 = new Alarm(1130, 127, 1).getNextAlarmTime().getTimeInMillis();
		// 127 sets all seven days. 11:30 today is 90 minutes less 30 seconds ahead.
		assertEquals(90 * 60000 - 30000, today1130 - now.getTimeInMillis(), 5000);
		// 9:30 has passed, so the alarm moves to tomorrow: 2 hours before today's 11:30, plus a
		// day.
		assertEquals(today1130 - 2 * 3600000 + 24 * 3600000, new Alarm(930, 127, 1).getNextAlarmTime().getTimeInMillis());
		// DAY_OF_WEEK runs from 1 (Sunday) to 7. (DAY_OF_WEEK + 5) % 7 is today's bit, and adding
		// 6 more steps back one day. For Tuesday (3), (5 + 3 + 6) % 7 = 0, which is Monday.
		int yesterday = 1 << ((5 + now.get(Calendar.DAY_OF_WEEK) + 6) % 7);
		// With only yesterday allowed, the next 11:30 is six days after today's.
		assertEquals(today1130 + 6 * 24 * 3600000L, new Alarm(1130, yesterday, 1).getNextAlarmTime().getTimeInMillis());

		Parcel parcel = Parcel.obtain();
		new Alarm(1130, yesterday, 1).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// Read back from the parcel, the alarm keeps its time, its enabled flag and its days.
		Alarm read = new Alarm(parcel);
		assertEquals("11:30", read.toString());
		assertTrue(read.isEnabled());
		assertEquals(today1130 + 6 * 24 * 3600000L, read.getNextAlarmTime().getTimeInMillis());
	}

	/**
	 * Reads the alarm from the next scheduled PendingIntent the same way AlarmReceiver does.
	 */
	private static Alarm armed() {
		Intent intent = shadowOf(shadowOf((AlarmManager) Host.app.getSystemService(Context.ALARM_SERVICE))
				.peekNextScheduledAlarm().operation).getSavedIntent();
		byte[] raw = intent.getByteArrayExtra("intent.extra.alarm_raw");
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(raw, 0, raw.length);
		parcel.setDataPosition(0);
		return new Alarm(parcel);
	}

	@Test
	public void schedulerArmsTheEarliestBoundaryAndKnowsSleepTime() {
		// A 01:00 to 02:00 window every day, loaded before scheduling.
		Host.prefs.edit().putInt("time_sleep", 1000200).putInt("weekend_sleep", 1000200).commit();
		Preferences.loadSleepTimes(Host.app);
		Host.clock(0, 59);
		AlarmScheduler.scheduleAlarms(Host.app);
		// At 00:59 the next boundary is the 01:00 start. It is armed as not enabled, and
		// AlarmReceiver turns that into disableAll.
		assertEquals("01:00", armed().toString());
		assertFalse("a start", armed().isEnabled());
		assertFalse(AlarmScheduler.isSleepTime());
		Host.clock(1, 30);
		AlarmScheduler.scheduleAlarms(Host.app);
		// Inside the window the next boundary is its end, armed as enabled so that the receiver
		// restores.
		assertEquals("02:00", armed().toString());
		assertTrue("an end", armed().isEnabled());
		assertTrue(AlarmScheduler.isSleepTime());
		Host.prefs.edit().putInt("time_sleep", 22300630).putInt("weekend_sleep", 22300630).commit();
		Preferences.loadSleepTimes(Host.app);
		AlarmScheduler.scheduleAlarms(Host.app);
		// 22:30 to 06:30 crosses midnight, and the clock still reads 01:30.
		assertTrue("a window across midnight, after midnight", AlarmScheduler.isSleepTime());
		Host.clock(23, 0);
		assertTrue("and before it", AlarmScheduler.isSleepTime());
		Host.clock(12, 0);
		assertFalse(AlarmScheduler.isSleepTime());
	}

	@Test
	public void disableAllKeepsTheFirstSnapshotAndRestoreTurnsOnOnlyWhatWasOn() {
		WifiManager wifi = (WifiManager) Host.app.getSystemService(Context.WIFI_SERVICE);
		// Bluetooth is off before the first snapshot.
		shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setState(android.bluetooth.BluetoothAdapter.STATE_OFF);
		PowerSaveManager.disableAll(Host.app);
		assertFalse(wifi.isWifiEnabled());
		assertEquals("airplane mode is off unless set", 0, android.provider.Settings.System.getInt(Host.app.getContentResolver(), "airplane_mode_on", 0));
		// A second disableAll keeps the first snapshot; replacing it would record Wi-Fi, already
		// off, as off.
		PowerSaveManager.disableAll(Host.app);
		PowerSaveManager.restoreSettings(Host.app);
		assertTrue(wifi.isWifiEnabled());
		// Bluetooth stays off, since it was off in the snapshot.
		assertFalse(BluetoothStateChecker.isBluetoothOn());
	}

	@Test
	public void powerLevelMapsBrightnessAndOnlyLowersIt() throws Exception {
		// Saves 255 as the baseline brightness.
		PowerSaveManager.saveCurrentState(Host.app, Host.prefs);
		// Levels 1 to 4 step down by 23 from 181.
		int[] expected = {181, 158, 135, 112};
		for (int level = 1; level <= 4; level++) {
			PowerSaveManager.applyPowerLevel(Host.app, level);
			assertEquals(expected[level - 1], Host.brightness());
		}
		// Level 5 changes nothing and leaves 112.
		PowerSaveManager.applyPowerLevel(Host.app, 5);
		assertEquals("no brightness outside 1..4", 112, Host.brightness());
		// Runs level 4 with key_brightness off, then turns it back on for the cases below.
		Host.prefs.edit().putBoolean("key_brightness", false).commit();
		PowerSaveManager.applyPowerLevel(Host.app, 4);
		Host.prefs.edit().putBoolean("key_brightness", true).commit();
		android.provider.Settings.System.putInt(Host.app.getContentResolver(), "screen_brightness", 255);
		PowerSaveManager.saveCurrentState(Host.app, Host.prefs);
		android.provider.Settings.System.putInt(Host.app.getContentResolver(), "screen_brightness", 100);
		PowerSaveManager.applyPowerLevel(Host.app, 1);
		// Level 1's 181 is applied because it is below the saved 255, even though it raises the
		// live 100.
		assertEquals("181 is above the current 100 but below the saved 255", 181, Host.brightness());
		android.provider.Settings.System.putInt(Host.app.getContentResolver(), "screen_brightness", 150);
		PowerSaveManager.saveCurrentState(Host.app, Host.prefs);
		// With 150 saved, 181 would raise it, so brightness stays at 150.
		PowerSaveManager.applyPowerLevel(Host.app, 1);
		assertEquals("never raised above the saved 150", 150, Host.brightness());
	}

	/**
	 * Applies a level and waits for the CPU maximum, which is written off the main thread.
	 */
	private static void frequency(int level, String expected) {
		PowerSaveManager.applyPowerLevel(Host.app, level);
		Host.await(() -> Host.read("scaling_max_freq").equals(expected));
	}

	@Test
	public void powerLevelSnapsTheCpuMaximumToASteps() throws Exception {
		PowerSaveManager.saveCurrentState(Host.app, Host.prefs);
		// Sets a minimum of 1000000, above the level-4 target, and clears htcHandled so that the
		// first change prepares the device again.
		Host.write(Host.CPU + "scaling_min_freq", "1000000");
		PowerSaveManager.htcHandled = false;
		frequency(4, "600000");
		assertTrue("the device is prepared on the first change", PowerSaveManager.htcHandled);
		// The minimum follows the maximum down to 600000.
		Host.await(() -> Host.read("scaling_min_freq").equals("600000"));
		// Level 0 brings back the saved 1200000 maximum but leaves the minimum at 600000.
		frequency(0, "1200000");
		assertEquals("and never raised", "600000", Host.read("scaling_min_freq"));
		// A numeric key_def_frequency serves level 0 as given, though 1000000 is not a listed
		// step.
		Host.prefs.edit().putString("key_def_frequency", "1000000").commit();
		frequency(0, "1000000");
		// A non-numeric value is ignored: level 1 still gives 900000, one step below 1200000.
		Host.prefs.edit().putString("key_def_frequency", "fast").commit();
		frequency(1, "900000");
		// With only 300000 and 1200000 listed, level 2 gives 780000.
		Host.write(Host.CPU + "scaling_available_frequencies", "300000 1200000");
		frequency(2, "780000");
		// With key_frequency off nothing is written. There is nothing to wait for, so the test
		// sleeps 200 ms and finds 780000 unchanged.
		Host.prefs.edit().putBoolean("key_frequency", false).commit();
		PowerSaveManager.applyPowerLevel(Host.app, 4);
		Thread.sleep(200);
		assertEquals("780000", Host.read("scaling_max_freq"));
	}

	@Test
	public void savingsCountTheSettingsThatSaveAndNoneBeforeTheServiceRuns() throws Exception {
		// Without a service instance the savings are +0.
		assertEquals(" (+0) ", PowerSaverService.formatSavings(50));
		// Installs a built but uncreated service as the instance, with the test's preferences.
		PowerSaverService service = Robolectric.buildService(PowerSaverService.class).get();
		service.prefs = Host.prefs;
		PowerSaverService.instance = service;
		Preferences.setPowerLevel(2);
		// Level 2 at a battery of 50 gives +15.
		assertEquals(" (+15) ", PowerSaverService.formatSavings(50));
		Host.prefs.edit().putBoolean("key_airplane", true).commit();
		// Airplane mode adds 4.
		assertEquals(" (+19) ", PowerSaverService.formatSavings(50));
		Host.prefs.edit().putBoolean("key_airplane", false).commit();
		new File(Host.sysfs, Host.CPU + "scaling_max_freq").delete();
		// Without scaling_max_freq the CPU share drops out, so 15 − 9 = 6 came from the CPU.
		assertEquals("no scaling, no CPU saving", " (+9) ", PowerSaverService.formatSavings(50));
	}

	@Test
	public void batteryStatusMapsToChargeStateAndScaleZeroIsIgnored() {
		PowerSaverActivity activity = Host.launch();
		// The array is indexed by status, and index 0 is unused. Status 1 adds no text, 2 is
		// Charging, 3 and 4 are Discharging, and 5 is Charged.
		String[] states = {"", "", "\nCharging", "\nDischarging", "\nDischarging", "\nCharged"};
		for (int status = 1; status <= 5; status++) {
			// 45 on a scale of 50 shows as 90%.
			Host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50).putExtra("status", status));
			ShadowLooper.idleMainLooper();
			assertEquals("90 (+0) %" + states[status], ((TextView) activity.findViewById(R.id.text_level)).getText().toString());
		}
		// A scale of 0 leaves the text as it was.
		Host.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20).putExtra("scale", 0));
		ShadowLooper.idleMainLooper();
		assertEquals("90 (+0) %\nCharged", ((TextView) activity.findViewById(R.id.text_level)).getText().toString());
	}

	@Test
	public void refreshFollowsTheNotifyTypeAndSkipsANonNumericOne() {
		Robolectric.buildService(PowerSaverService.class).create();
		Host.await(() -> Host.notification() != null);
		assertEquals(R.drawable.icon_notify1, Host.notification().icon);
		// Battery 80 comes from sysfs and savings are +17. The temperature extra is 0, which gives
		// 32.0°F.
		assertEquals("80 (+17) %   32.0°F", shadowOf(Host.notification()).getContentTitle());
		Host.prefs.edit().putString("key_notify_type", "1").putString("key_temp_type", "3").commit();
		PowerSaverService.refreshSettings();
		// Type 1 uses icon_level0 plus the level, here 80.
		assertEquals(R.drawable.icon_level0 + 80, Host.notification().icon);
		// Temperature type 3 shows both scales.
		assertEquals(" (+17) %   0.0°C/32.0°F", shadowOf(Host.notification()).getContentTitle());
		// A non-numeric type is skipped, and the last one, 1, stays.
		Host.prefs.edit().putString("key_notify_type", "none").commit();
		PowerSaverService.refreshSettings();
		assertEquals(1, PowerSaverService.instance.notifyType);
		Host.prefs.edit().putString("key_notify_type", "2").commit();
		PowerSaverService.refreshSettings();
		assertNull(Host.notification());
	}

	@Test
	public void serviceCodesReachTheirCalls() throws Exception {
		// Records the order in which the stub's methods run.
		StringBuilder calls = new StringBuilder();
		PSIServiceStub stub = new PSIServiceStub() {
			public void start() { calls.append("start "); }
			public void stop() { calls.append("stop "); }
			public void refresh() { calls.append("refresh"); }
		};
		// The forwarding Binder makes asInterface return a proxy, so each call reaches the stub as
		// a transaction code.
		IBinder remote = new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
				return stub.transact(code, data, reply, flags);
			}
		};
		PSIService proxy = PSIServiceStub.asInterface(remote);
		proxy.start();
		proxy.stop();
		proxy.refresh();
		// Codes 1, 2 and 3 reach start, stop and refresh, in that order.
		assertEquals("start stop refresh", calls.toString());
		assertNull(PSIServiceStub.asInterface(null));
	}

	@Test
	public void screenOnRestoresOutsideSleepTimeOnly() throws Exception {
		WifiManager wifi = (WifiManager) Host.app.getSystemService(Context.WIFI_SERVICE);
		Host.prefs.edit().putInt("time_sleep", 1000200).putInt("weekend_sleep", 1000200).commit();
		// 01:30 is inside the 01:00 to 02:00 window. The radios are turned off first so that
		// screen-on has something to restore.
		Host.clock(1, 30);
		PowerSaveManager.disableAll(Host.app);
		Robolectric.buildService(PowerSaverService.class).create();
		Host.await(() -> Host.notification() != null);
		Host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		// Nothing is expected to change, so there is no condition to wait on; 200 ms gives the
		// service time to act if it were going to.
		Thread.sleep(200);
		assertFalse("kept off in sleep time", wifi.isWifiEnabled() || PowerSaverService.instance.active);
		// At 03:00, outside the window, screen-on turns Wi-Fi back on.
		Host.clock(3, 0);
		Host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.await(wifi::isWifiEnabled);
	}

	/**
	 * Serves an update file with the given version, or no file when it is null, then runs the
	 * check and waits until its result replaces the checking toast.
	 */
	private static void check(String version) throws Exception {
		File server = Files.createTempDirectory("update").toFile();
		if (version != null) {
			Files.write(new File(server, "update_batterysaverpro.xml").toPath(),
					("<update><updateinfo><version>" + version + "</version></updateinfo></update>").getBytes());
		}
		System.setProperty("update.url", server.toURI() + "update_");
		UpdateChecker.checkForUpdate(Host.app);
		Host.await(() -> !"Checking for updates…".equals(ShadowToast.getTextOfLatestToast()));
		System.clearProperty("update.url");
	}

	@Test
	public void updateCheckSaysUpToDateOrOfflineAndTheDialogCloses() throws Exception {
		// Host.device leaves the device offline, so the check is skipped with a toast.
		UpdateChecker.checkForUpdate(Host.app);
		assertEquals("No network: the update check was skipped.", ShadowToast.getTextOfLatestToast());
		shadowOf((ConnectivityManager) Host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// 0.9 is older than the installed version.
		check("0.9");
		assertEquals("This version is up to date.", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// A missing file is reported as up to date.
		check(null);
		assertEquals("an unreadable file", "This version is up to date.", ShadowToast.getTextOfLatestToast());

		// 0 marks cancelling the dialog instead of pressing a button; both ways must close the
		// activity.
		for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, 0}) {
			// The show_update_dialog action opens the dialog directly, with no check.
			UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, new Intent("show_update_dialog")).setup().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (button != 0) {
				dialog.getButton(button).performClick();
			} else {
				dialog.cancel();
			}
			ShadowLooper.idleMainLooper();
			assertTrue(update.isFinishing());
		}
	}
}
