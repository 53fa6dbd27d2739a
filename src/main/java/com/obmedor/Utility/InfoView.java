package com.obmedor.Utility;

import android.content.Context;
import android.widget.TextView;

/**
 * The info line under the main screen. The service's notification takes its text when it is longer
 * than 2 characters.
 */
public class InfoView extends TextView {
	public InfoView(Context context, String text) {
		super(context);
		setText(text);
	}
	
	public final String updateStatusText() {
		return getText().toString();
	}
}
