/*
 * Holds the static state shared by the update classes and starts a check: checkForUpdate spawns an
 * UpdateThread, whose result lands in updateInfo and is posted to updateHandler, which copies
 * version and URL into versionText and updateUrl for the dialog.
 */
package com.obmedor.Utility.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

import com.obmedor.pro.batterysaverpro.R;

public final class UpdateChecker {
	/**
	 * Non-null while a check runs; UpdateThread sets it back to null when done, which keeps checks
	 * from overlapping.
	 */
	static UpdateThread updateThread = null;
	static Context appContext = null;
	static UpdateInfo updateInfo = null;
	static String currentVersion = "1";
	public static String versionText = "";
	public static String updateUrl = "";
	/**
	 * A Handler made without a Looper argument binds to the thread that initializes this class, so
	 * the worker thread's messages are handled on that thread.
	 */
	static Handler updateHandler = new UpdateMessageHandler();
	
	public static void checkForUpdate(Context context) {				
		if ((updateThread == null) && (context != null)) {
    		try {
    			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    			NetworkInfo info = connMgr.getActiveNetworkInfo();
    			
    			if ((info != null) && info.isConnected()) {
    				appContext = context;
    				PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    				currentVersion = pkg.versionName;
    				updateThread = new UpdateThread();
    				updateThread.start();
    				
    				Toast.makeText(context, context.getString(R.string.check_update), Toast.LENGTH_SHORT).show();
    				
    			} else {
    				Toast.makeText(context, context.getString(R.string.update_network), Toast.LENGTH_SHORT).show();
    				
    			}
    		} catch (Exception e) {
    		}
		}
	}
}
