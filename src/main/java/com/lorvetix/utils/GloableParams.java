package com.lorvetix.utils;

import android.app.Activity;

/**
 * 全局参数.
 */
public class GloableParams {

	/** The screen to go on to after logging in; cleared once the password was changed or reset. */
	public static Class<? extends Activity> toLoginActivity;
}
