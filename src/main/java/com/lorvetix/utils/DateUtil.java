package com.lorvetix.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/** e.g. 2015-03-07 14:05:09 */
	public static String getStringYYYY_MM_dd_HH_mm_ss(long millis) {
		return getStringYYYY_MM_dd_HH_mm_ss(new Date(millis));
	}

	public static String getStringYYYY_MM_dd_HH_mm_ss(Date date) {
		// A new formatter is made each call, because SimpleDateFormat is not thread-safe. It uses
		// the device's time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
