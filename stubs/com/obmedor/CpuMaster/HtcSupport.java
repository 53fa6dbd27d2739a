/*
 * Plain stand-in for the CPU control library's hook into HTC's device service, which is not
 * available here: it does nothing.
 */
package com.obmedor.CpuMaster;

import android.content.Context;

public final class HtcSupport {
	public static void prepare(Context context) {
	}
}
