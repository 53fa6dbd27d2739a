/*
 * Handles the update dialog's negative button by finishing the UpdateActivity, so declining an
 * update just closes the prompt.
 */
package com.obmedor.Utility.update;

import android.content.DialogInterface;

final class DismissClickListener implements android.content.DialogInterface.OnClickListener {
	final UpdateActivity activity;
	
	DismissClickListener(UpdateActivity activity){
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialogInterface,int id){
		activity.finish();
	}
}
