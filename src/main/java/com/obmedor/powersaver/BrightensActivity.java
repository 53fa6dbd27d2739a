package com.obmedor.powersaver;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Started by PowerSaveManager.setBrightness: its window applies the new brightness at once, then
 * ActivityFinisher closes it.
 */
public class BrightensActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = getIntent().getFloatExtra("screenBrightness", WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
		getWindow().setAttributes(lp);
		
		new ActivityFinisher(this).start();
	}
}
