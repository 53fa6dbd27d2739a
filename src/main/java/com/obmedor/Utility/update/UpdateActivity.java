/*
 * Hosts the update prompt: when launched with an action ending in show_update_dialog it shows a
 * dialog whose text includes UpdateChecker.versionText and whose buttons and cancel use the three
 * listeners of this package; any other launch starts a check and closes at once.
 */
package com.obmedor.Utility.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.obmedor.pro.batterysaverpro.R;

public class UpdateActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);     
    	try {
        	if (getIntent().getAction().endsWith("show_update_dialog")) {
        		String messageText = getString(R.string.app_name) 
            			+ UpdateChecker.versionText + "\n\n" 
            			+ getString(R.string.prompt_download);
	
	    		new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.prompt_new)
	    			.setMessage(messageText)
	    			.setNegativeButton(R.string.cancel, new DismissClickListener(this))
	    			.setPositiveButton(R.string.ok, new DownloadClickListener(this))
	    			.setOnCancelListener(new CancelListener(this))
	    			.show();
	
    		} else {
    			UpdateChecker.checkForUpdate(getApplicationContext());
    			finish();
    		}
		 } catch(Exception e) {
			 // A launch without an action makes getAction() return null, so endsWith throws and
			 // this path also starts a check.
			 UpdateChecker.checkForUpdate(getApplicationContext());
			 finish();
		 }
	 }
}
