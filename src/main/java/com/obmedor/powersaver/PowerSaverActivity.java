/*
 * Main screen of the power saver: start and stop buttons start or stop PowerSaverService and store
 * an enabled flag in Preferences and SharedPreferences, up and down buttons move a power level
 * between 1 and 4, and status text shows battery level, temperature and charge state. onCreate
 * copies the saved flag and level into Preferences before drawing, then restores the running
 * state, registers ActivityBatteryReceiver for battery broadcasts and may start an update check.
 * Other buttons and the menu open related screens.
 */
package com.obmedor.powersaver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obmedor.Utility.InfoView;
import com.obmedor.Utility.JNILIB;
import com.obmedor.Utility.update.UpdateChecker;
import com.obmedor.pro.batterysaverpro.R;

public class PowerSaverActivity extends Activity implements View.OnClickListener {
	private Button startButton = null;
	private Button stopButton = null;
	private Button upButton = null;
	private Button downButton = null;
	private View powerOnView = null;
	private View powerOffView = null;
	private TextView infoText = null;
	private TextView tempText = null;
	private TextView levelText = null;
	private ImageView levelOnImage = null;
	private ImageView levelOffImage = null;
	private ImageView maxOnImage = null;
	private ImageView maxOffImage = null;
	private SharedPreferences prefs = null;
	/**
	 * Bounds for the power level: up clamps at maxPowerLevel, down never goes below minPowerLevel,
	 * and reaching maxPowerLevel switches the view to the max images.
	 */
	private final int minPowerLevel = 1;
	private final int maxPowerLevel = 4;
	/**
	 * Never assigned in this class; each use in onClick is guarded by a null check.
	 */
	PSIService monitor = null;
	private String tempUnit = "";
	/**
	 * Static, so one instance outlives the activity and is moved into each new layout in onCreate.
	 */
	public static InfoView infoView = null;
	private ActivityBatteryReceiver batteryReceiver = null;
	/**
	 * Within this class these are read only by updateStatusText: chargeState 0, 1 and 2 select
	 * discharging, charging and charged text, and any other value, including the initial -1, adds
	 * none; temperature is shown as tenths of a degree Celsius.
	 */
	int chargeState = -1;
	int level = 0;
	int temperature = 0;
	
	private ServiceConnection serviceConnection = new ActivityServiceConnection(this);
	Handler handler = new ActivityHandler(this);

	/**
	 * isAutorun is true when onCreate restores a saved running state; only user clicks store the
	 * enabled flag and update StartupReceiver.
	 */
	private void startPowerSaver(boolean isAutorun) {
		try {
			this.stopButton.setVisibility(View.VISIBLE);
			this.startButton.setVisibility(View.INVISIBLE);
			this.powerOffView.setVisibility(View.INVISIBLE);
			
			if (!isAutorun) {
				Preferences.setEnabled(true);
				this.updateStartupReceiver();
			}
			
			// Started before binding because a bind with flags 0, lacking BIND_AUTO_CREATE, only
			// connects to a service already running; setPackage keeps the action-based intent
			// explicit, as newer Android requires for binding.
			startService(new Intent().setComponent(new ComponentName(this.getPackageName(), PowerSaverService.class.getName())));

			bindService(new Intent(this.getPackageName() + ".PSIService").setPackage(this.getPackageName()), serviceConnection, 0);
			
			this.infoText.setText(getString(R.string.info_stop, Preferences.getPowerLevel()));
			this.powerOnView.setVisibility(View.VISIBLE);
			this.updateStatusText();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns true once per install or upgrade: it compares the stored lastVersionCode, 0 when
	 * absent, with the package versionCode and saves the newer code, so stored 0 and version 12
	 * gives true and stores 12, and the next call gives false.
	 */
	private static boolean isNewVersion(Context context) {
		boolean bReturn = false;
		
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int lastVersion = prefs.getInt("lastVersionCode", 0);
			PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			
			if (lastVersion < pkg.versionCode) {
				SharedPreferences.Editor editor = prefs.edit();

				editor.putInt("lastVersionCode", pkg.versionCode);
				editor.commit();
				
				bReturn = true;
			}
		} catch (Exception e) {
		}
		
		return bReturn;
	}
	
	/**
	 * Persists the level under power_level, the key onCreate reads it back from.
	 */
	private void savePowerLevel() {
		SharedPreferences.Editor editor = this.prefs.edit();
		
		editor.putInt("power_level", Preferences.getPowerLevel());
		editor.commit();
	}

	private void stopPowerSaver(boolean isAutorun) {
		try {
			this.startButton.setVisibility(View.VISIBLE);
			this.stopButton.setVisibility(View.INVISIBLE);
			this.powerOnView.setVisibility(View.INVISIBLE);
			
			if (!isAutorun) {
				Preferences.setEnabled(false);
				this.updateStartupReceiver();
			}

			// Kept in its own try because unbinding a connection that is not bound throws
			// IllegalArgumentException, so stopService below still runs.
			try {
				this.unbindService(serviceConnection);
			} catch (Exception e) {
			}
			
			stopService(new Intent().setComponent(new ComponentName(this.getPackageName(), PowerSaverService.class.getName())));
			this.infoText.setText(R.string.info_start);
			this.powerOffView.setVisibility(View.VISIBLE);
			this.updateStatusText();
		} catch (Exception e) {
		}
	}
	
	private void updateStartupReceiver() {
		try {
			SharedPreferences.Editor editor = this.prefs.edit();
			ComponentName receiver = new ComponentName(this.getApplicationContext(), StartupReceiver.class);
			PackageManager pm = getPackageManager();
			
			// StartupReceiver is enabled only while the saver is on; DONT_KILL_APP keeps this
			// process running across the change.
			pm.setComponentEnabledSetting(receiver, !Preferences.isEnabled() ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			
			// is_power_on is the key onCreate reads to restore the running state.
			editor.putBoolean("is_power_on", Preferences.isEnabled());
			editor.commit();
		} catch (Exception e) {
		}
	}
	
	private void updatePowerLevelView() {
		try {
			int powerLevel = Preferences.getPowerLevel();

			// Levels at or above maxPowerLevel show only the max images; levels of 0 or below hide
			// both image pairs.
			if (powerLevel <= 0 || powerLevel >= maxPowerLevel) {
				this.levelOnImage.setVisibility(View.INVISIBLE);
				this.levelOffImage.setVisibility(View.INVISIBLE);
				
				if (powerLevel >= maxPowerLevel) {
					this.maxOnImage.setVisibility(View.VISIBLE);
					this.maxOffImage.setVisibility(View.VISIBLE);
				} else {
					this.maxOnImage.setVisibility(View.INVISIBLE);
					this.maxOffImage.setVisibility(View.INVISIBLE);
				}

			} else {
				float fDensity = this.getResources().getDisplayMetrics().density;
				// Width in dp grows with the level, using integer division before density: level 2
				// gives 35 + 270 / 4 = 102 dp, 204 px at density 2; level 1 gives 68 and level 3
				// gives 136.
				int nWidth = (int)((35 + 135 * powerLevel / maxPowerLevel) * fDensity);

				this.maxOnImage.setVisibility(View.INVISIBLE);
				this.maxOffImage.setVisibility(View.INVISIBLE);
				this.levelOnImage.setVisibility(View.VISIBLE);
				this.levelOffImage.setVisibility(View.VISIBLE);
				
				ViewGroup.LayoutParams paramOn = this.levelOnImage.getLayoutParams();
				paramOn.width = nWidth;
				this.levelOnImage.setLayoutParams(paramOn);
				ViewGroup.LayoutParams paramOff = this.levelOffImage.getLayoutParams();
				paramOff.width = nWidth;
				this.levelOffImage.setLayoutParams(paramOff);
			} 
			
			// The info text shows the level only while enabled; otherwise stopPowerSaver has set
			// it to the start prompt.
			if (Preferences.isEnabled()) {
				this.infoText.setText(getString(R.string.info_stop, Preferences.getPowerLevel()));
				this.updateStatusText();
			}
		} catch (Exception e) {
		}
	}
	
	public final void updateStatusText() {
		try {
			// Fahrenheit is computed in tenths and rounded: 315 gives 31.5 C, and 320 + 567 + 0.5
			// truncates to 887, giving 88.7 F.
			double dTemp = this.temperature / 10.0;
			double dFh = (int)(320.0 + 1.8 * this.temperature + 0.5) / 10.0;
			String szExt = "";
			
			if (this.chargeState == 0) {
				szExt = "\n" + getString(R.string.discharging);
			} else if (this.chargeState == 1) {
				szExt = "\n" + getString(R.string.charging);
			} else if (this.chargeState == 2) {
				szExt = "\n" + getString(R.string.charged);
			}

			this.tempText.setText(dTemp + this.tempUnit + "C\n" + dFh + this.tempUnit + "F");
			// formatSavings also takes the level; its text sits between the number and the percent
			// sign.
			this.levelText.setText(String.valueOf(this.level) + PowerSaverService.formatSavings(this.level) + "%" + szExt);
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_start:
				this.startPowerSaver(false);
				break;
			case R.id.btn_stop:
				this.stopPowerSaver(false);
				break;
			case R.id.btn_up:
				// Clamped to maxPowerLevel, so up from 4 stays at 4.
				int powerLevel = Preferences.getPowerLevel() + 1;
				
				Preferences.setPowerLevel(powerLevel <= this.maxPowerLevel ? powerLevel : this.maxPowerLevel);
				this.savePowerLevel();
				this.updatePowerLevelView();
				
				try {
					// When the saver is on and a monitor is set, start is called on it again after
					// the new level is saved.
					if (Preferences.isEnabled() && this.monitor != null) {
						this.monitor.start();
					}
				} catch (Exception e) {
				}
				break;
			case R.id.btn_down:
				int n = Preferences.getPowerLevel() - 1;
				
				// Any result of 0 or below becomes minPowerLevel, so down from 1 stays at 1.
				Preferences.setPowerLevel(n <= 0 ? this.minPowerLevel : n);
				this.savePowerLevel();
				this.updatePowerLevelView();
				
				try {
					if (Preferences.isEnabled() && this.monitor != null) {
						this.monitor.start();
					}
				} catch (Exception e) {
				}
				break;
			case R.id.btn_profile:
				try {
					PackageManager packageManager = this.getPackageManager();
					Intent intent = new Intent(Intent.ACTION_MAIN);
	
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					
					// Tries the pro package first, then the free one, probing each with
					// getPackageInfo; NameNotFoundException moves on to the next choice.
					try {
						packageManager.getPackageInfo("com.obmedor.pro.phoneprofile", PackageManager.GET_ACTIVITIES);
						intent.setComponent(new ComponentName("com.obmedor.pro.phoneprofile", "com.obmedor.pro.phoneprofile.LoadActivity"));
						startActivity(intent);
						
					} catch (PackageManager.NameNotFoundException e) {
						try {
							packageManager.getPackageInfo("com.obmedor.phoneprofilefree", PackageManager.GET_ACTIVITIES);
							intent.setComponent(new ComponentName("com.obmedor.phoneprofilefree", "com.obmedor.phoneprofilefree.LoadActivity"));
							startActivity(intent);
							
	        			} catch (PackageManager.NameNotFoundException ex) {
	        				try {
	        					// When neither is installed, the store page is chosen by language:
	        					// zh opens the free package's page, any other language the pro
	        					// package's; if launching the store page throws, a web download
	        					// link opens instead.
	        					String country = getResources().getConfiguration().locale.getLanguage();
	        					
								if ((country != null) && country.equalsIgnoreCase("zh")) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obmedor.phoneprofilefree")));
								} else {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obmedor.pro.phoneprofile")));
								}
							} catch (Exception ee) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://downloads.example/soft/profile-free.apk")));
							}
	        			}
					}
				} catch (Exception e) {
				}
				
				break;
			case R.id.btn_root:
				try {
					startActivity(new Intent(this, RootActivity.class));
				} catch (Exception e) {
				}
				
				break;
			default:
		}	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		try {
			this.startButton = (Button)findViewById(R.id.btn_start);
			this.stopButton = (Button)findViewById(R.id.btn_stop);
			this.upButton = (Button)findViewById(R.id.btn_up);
			this.downButton = (Button)findViewById(R.id.btn_down);
			this.infoText = (TextView)findViewById(R.id.text_info);
			this.tempText = (TextView)findViewById(R.id.text_temp);
			this.levelText = (TextView)findViewById(R.id.text_level);
			this.powerOnView = findViewById(R.id.img_power_on);
			this.powerOffView = findViewById(R.id.img_power_off);
			this.levelOnImage = (ImageView)findViewById(R.id.img_level_power_on);
			this.levelOffImage = (ImageView)findViewById(R.id.img_level_power_off);
			this.maxOnImage = (ImageView)findViewById(R.id.img_max_power_on);
			this.maxOffImage = (ImageView)findViewById(R.id.img_max_power_off);
			
			this.upButton.setOnClickListener(this);
			this.downButton.setOnClickListener(this);
			this.stopButton.setOnClickListener(this);
			this.startButton.setOnClickListener(this);
			findViewById(R.id.btn_profile).setOnClickListener(this);
			findViewById(R.id.btn_root).setOnClickListener(this);
			
			// Preferences statics are filled from SharedPreferences before any view update, since
			// updatePowerLevelView and the start or stop call read them; the level defaults to
			// minPowerLevel and the flag to off.
			this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Preferences.setEnabled(this.prefs.getBoolean("is_power_on", false));
			Preferences.setPowerLevel(this.prefs.getInt("power_level", this.minPowerLevel));
			this.tempUnit = getString(R.string.info_temp);
			this.updatePowerLevelView();
			
			// Passing true restores buttons, service and text without rewriting the saved flag or
			// the receiver state.
			if (Preferences.isEnabled()) {
				this.startPowerSaver(true);
			} else {
				this.stopPowerSaver(true);
			}
			
			// auto_update defaults to true, so a check runs unless the setting is turned off.
			if (this.prefs.getBoolean("auto_update", true)) {
				UpdateChecker.checkForUpdate(this);
			}

			try {
		        IntentFilter filter = new IntentFilter();
		        
		        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		        
		        this.batteryReceiver = new ActivityBatteryReceiver(this);
		        
				// ACTION_BATTERY_CHANGED is sticky, so registering also delivers the current
				// battery state right away.
				this.registerReceiver(this.batteryReceiver, filter);
			} catch (Exception e) {
			}
			
			try {
				// A view can have only one parent, so the shared infoView is detached from an
				// earlier layout before being added here; otherwise addView would throw.
				if (infoView == null) {
					infoView = new InfoView(this.getApplicationContext(), "0");
				} else if (infoView.getParent() != null) {
					((ViewGroup)infoView.getParent()).removeView(infoView);
				}
				
				((LinearLayout)findViewById(R.id.webInfo)).addView(infoView);
			} catch (Exception e) {
			}
			
			JNILIB.a(this.getApplicationContext());
			
			// Opens the about screen once after each install or upgrade.
			if (isNewVersion(this.getApplicationContext())) {
				startActivity(new Intent(this, AboutActivity.class));
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        
        return true;
	}
	
	@Override
	protected void onDestroy() {
		// Failures from either call are ignored; an exception from unregisterReceiver also skips
		// unbindService.
		try {
			this.unregisterReceiver(this.batteryReceiver);
			this.unbindService(serviceConnection);
		} catch (Exception e) {
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.menu_setting:
		    	startActivity(new Intent(this, Preferences.class));
		    	return true;
	        case R.id.menu_battery_use:
	        	try {
		        	Intent intent = new Intent(Intent.ACTION_MAIN);

		        	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        	// Opens the system settings' power usage summary by explicit component; if
		        	// that launch throws, the exception is ignored and the method returns false.
		        	intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.fuelgauge.PowerUsageSummary"));
		        	this.startActivity(intent);
	        	} catch (Exception e) {
	        	}
		        break;
	        case R.id.menu_about:
		    	startActivity(new Intent(this, AboutActivity.class));
		    	return true;
	        default:
		}
        
        return false;
	}
}
