/*
 * Stand-in for the JPush Android client's JPushInterface (push service). There is no push server
 * here: init gives the install a registration id, a random id made once and kept in
 * SharedPreferences, which the app reports to its own server; nothing is pushed by it. A custom
 * message reaches the app as JPush delivers it: a broadcast of ACTION_MESSAGE_RECEIVED with the
 * message text in EXTRA_MESSAGE (the stub server's "pushes" outbox holds what would be pushed).
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {

	/** The broadcast of a pushed custom message. */
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	/** The custom message's text. */
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	private static final String FILE = "jpush";
	private static final String KEY_ID = "registration_id";

	/** Registers the install: makes its registration id the first time. */
	public static void init(Context context) {
		SharedPreferences store = store(context);
		if (!store.contains(KEY_ID)) {
			// The id is made locally here, so it exists at once. JPush assigns it from its server
			// after init.
			store.edit().putString(KEY_ID, UUID.randomUUID().toString().replace("-", "")).apply();
		}
	}

	/** The install's registration id, "" before init. */
	public static String getRegistrationID(Context context) {
		return store(context).getString(KEY_ID, "");
	}

	/** Session start of a screen; the push server's statistics are not there to count it. */
	public static void onResume(Context context) {
	}

	/** Session end of a screen; see onResume. */
	public static void onPause(Context context) {
	}

	private static SharedPreferences store(Context context) {
		return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}
}
