/*
 * Part of the small replacement for the SimpleCropView library, which no registry here serves:
 * writes errors to android.util.Log.
 */
package com.isseiaoki.simplecropview.util;

import android.util.Log;

public final class Logger {

	private static final String TAG = "SimpleCropView";

	private Logger() {
	}

	public static void e(String message, Throwable e) {
		Log.e(TAG, message, e);
	}
}
