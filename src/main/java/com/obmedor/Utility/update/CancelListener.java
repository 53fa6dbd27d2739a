/*
 * Closes the update activity when its dialog is cancelled, for example with the back key, instead
 * of by a button.
 */
package com.obmedor.Utility.update;

import android.content.DialogInterface;

final class CancelListener implements android.content.DialogInterface.OnCancelListener {
	final UpdateActivity activity;
	CancelListener(UpdateActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.finish();
	}
}
