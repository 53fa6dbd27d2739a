/*
 * Acts on a check's result on the handler's thread: what 0 means a newer version was found, what 1
 * means none was newer or the fetch failed. Nothing happens while appContext is null.
 */
package com.obmedor.Utility.update;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.obmedor.pro.batterysaverpro.R;

final class UpdateMessageHandler extends Handler {
	@Override
	public final void handleMessage(Message message) {
		try {
			if (UpdateChecker.appContext != null) {
	    		switch (message.what) {
	        		case 0:
	        			UpdateChecker.versionText = " v" + UpdateChecker.updateInfo.version;
	        			UpdateChecker.updateUrl = UpdateChecker.updateInfo.url;
	        			// FLAG_ACTIVITY_NEW_TASK is needed because appContext need not be an
	        			// Activity.
	        			UpdateChecker.appContext.startActivity(new Intent(UpdateChecker.appContext, UpdateActivity.class)
	        				.setAction("show_update_dialog").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
	            		break;
	            
	        		case 1:
	        			Toast.makeText(UpdateChecker.appContext, UpdateChecker.appContext.getString(R.string.update_uptodate), Toast.LENGTH_SHORT).show();
	        			break;
	       		}
			}
		} catch (Exception e) {
		}
    }
}
