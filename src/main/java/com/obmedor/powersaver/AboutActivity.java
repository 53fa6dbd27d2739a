/*
 * Shows the about layout titled with the long app name and the installed version name, and closes
 * when the OK button is pressed.
 */
package com.obmedor.powersaver;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.obmedor.pro.batterysaverpro.R;

public class AboutActivity extends Activity implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);
		try {
			PackageInfo pkg = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			this.setTitle(getString(R.string.app_name_long) + " v" + pkg.versionName);
			
			Display disp = getWindowManager().getDefaultDisplay();
			// Uses the shorter screen side so portrait and landscape get the same width: 720 by
			// 1280 gives 684 px at 95%.
			double width = Math.min(disp.getWidth(), disp.getHeight());
			WindowManager.LayoutParams lpf = getWindow().getAttributes();
			
			lpf.width = (int)(width * 0.95);
			this.getWindow().setAttributes(lpf);
		} catch (Exception e) {
		}

		// Wired outside the try so the button still closes the screen when the version lookup or
		// resizing fails.
		findViewById(R.id.button_ok).setOnClickListener(this);
	}
}
