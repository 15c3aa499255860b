package com.lorvetix.utils;

import android.widget.Toast;

/**
 * Toasts for code without an Activity at hand (the engines' listeners); called on the main thread.
 */
public class ToastUtil {

	public static void showToast(String msg) {
		// The application context from AppController stands in for an Activity.
		Toast.makeText(AppController.getInstance(), msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(int resId) {
		Toast.makeText(AppController.getInstance(), resId, Toast.LENGTH_SHORT).show();
	}
}
