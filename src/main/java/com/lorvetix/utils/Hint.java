package com.lorvetix.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.lorvetix.R;

/**
 * Tells the user a chat message came in.
 */
public class Hint {

	/** One notification for all chats: a newer message replaces it. */
	private static final int CHAT_NOTIFICATION = 1;

	/** A short vibration. */
	public static void alert(Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// 300 milliseconds. This needs the VIBRATE permission.
		vibrator.vibrate(300);
	}

	/** A notification that opens the chat list when tapped. */
	public static void notifyChat(Context context) {
		// Named by a class string, so a renamed activity is not caught at compile time.
		Intent intent = new Intent().setClassName(context, "com.lorvetix.activity.ChatSessionActivity");
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every chat
		// notification.
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText("您有新的聊天消息")
				.setContentIntent(pending)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// setAutoCancel removes it once tapped.
		manager.notify(CHAT_NOTIFICATION, notification);
	}
}
