/*
 * Handles the update dialog's positive button: after a short toast it opens the app's store page
 * through a market: URI, falls back to the URL taken from the fetched update info, and then
 * finishes the activity whichever launch worked.
 */
package com.obmedor.Utility.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.obmedor.pro.batterysaverpro.R;

final class DownloadClickListener implements android.content.DialogInterface.OnClickListener {
	final UpdateActivity activity;
	
	DownloadClickListener(UpdateActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialogInterface, int id){
		Toast.makeText(activity, activity.getString(R.string.donwload_update), Toast.LENGTH_SHORT).show();
		try {
			String uri = "market://details?id=" + this.activity.getPackageName();
			this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
			
		} catch (Exception e) {
			// Reached when launching the market: link throws, for example when no activity handles
			// it; a failure here is ignored so finish still runs.
			try {
				this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UpdateChecker.updateUrl)));
			} catch(Exception ex) {			
			}
		}
		
		this.activity.finish();
	}
}
