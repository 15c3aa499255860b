package com.lorvetix.utils;

import android.content.Context;

/**
 * Strings kept in a SharedPreferences file (the app uses "scdx").
 */
public class PreferenceUtil {

	public static String getValue(Context context, String fileName, String key, String defValue) {
		return context.getSharedPreferences(fileName, Context.MODE_PRIVATE).getString(key, defValue);
	}

	public static void saveValue(Context context, String fileName, String key, String value) {
		// apply writes to disk in the background, yet getValue sees the new value at once.
		context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}
