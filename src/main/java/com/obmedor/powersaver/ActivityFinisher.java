/*
 * Background thread that waits about 100 ms, ignoring any interruption, then calls finish() on the
 * given activity.
 */
package com.obmedor.powersaver;

/* package */ final class ActivityFinisher extends Thread {
	final BrightensActivity activity;
	
	ActivityFinisher(BrightensActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			sleep(100L);
		}catch (Exception e) {
		}
		
		activity.finish();
		super.run();
	}
}
