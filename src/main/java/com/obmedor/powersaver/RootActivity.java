/*
 * Shows a screen with one button; a tap opens a web page chosen by the locale's country (CN, TW or
 * HK, or any other) and closes the activity.
 */
package com.obmedor.powersaver;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.obmedor.pro.batterysaverpro.R;

public class RootActivity extends Activity implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		try {
			Configuration config = getResources().getConfiguration();
			String country = config.locale.getCountry();
			String url = "http://www.unlockroot.com/wap/phone.htm";
			if(country.equalsIgnoreCase("CN")) {
				url = "http://www.007sj.com/wap/phonechs.htm";
			}else if(country.equalsIgnoreCase("TW") || country.equalsIgnoreCase("HK")) {
				url = "http://www.007sj.com/wap/phonecht.htm";
			}
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}catch (Exception e) {
		}
		// Runs even if no app can open the page, so the screen always closes after a tap.
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root);
		
		findViewById(R.id.button_ok).setOnClickListener(this);
	}
}
