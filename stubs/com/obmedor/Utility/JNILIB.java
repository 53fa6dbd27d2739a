/*
 * Stand-in for the maker's native library, which is not available here. The app calls a() and b()
 * for their effect alone, and nothing in its code says what that is, so each does nothing.
 */
package com.obmedor.Utility;

import android.content.Context;

public final class JNILIB {
	public static void a(Context context) {
	}

	public static void b(Context context) {
	}
}
