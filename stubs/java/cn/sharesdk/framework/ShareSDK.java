/*
 * Stand-in for ShareSDK's ShareSDK (social sharing service). Sharing goes through Android's own
 * share chooser (see OnekeyShare), which needs no app keys or set-up.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/** Nothing to set up: the share chooser needs no registration. */
	public static void initSDK(Context context) {
	}
}
