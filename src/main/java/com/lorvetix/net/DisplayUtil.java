package com.lorvetix.net;

import android.content.Context;

public class DisplayUtil {

	/** dp to pixels on this screen, rounded. */
	public static int dip2px(Context context, float dp) {
		// The +0.5 rounds to nearest: 11dp at density 1.5 is 16.5, giving 17.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
