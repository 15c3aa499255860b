package com.lorvetix.utils;

import android.util.Log;

/**
 * The app's log, at info level under one tag.
 */
public class LogUtil {

	private static final String TAG = "lorvetix";

	public static void info(String msg) {
		// No level or build check is made here, so every message is logged.
		Log.i(TAG, msg);
	}
}
