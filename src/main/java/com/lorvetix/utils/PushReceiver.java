package com.lorvetix.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvetix.activity.ChatUI;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * 极光推送的自定义消息: a chat message pushed to this user, the JSON text {content, senderId, date,
 * senderIco}. It is counted unread for its sender, and "BROADCAST_UNREAD_CHANGE" tells the open
 * screens (the chat, the session list, the mine tab's badge), with the message as KEY_MESSAGE.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Other push actions reach this receiver too. Only custom messages are handled.
		if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			return;
		}
		String message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
		try {
			// Counted before the broadcast, so screens reading ChatUtils on
			// BROADCAST_UNREAD_CHANGE see the new count.
			ChatUtils.addUnread(context, new JSONObject(message).getInt("senderId"));
		} catch (JSONException e) {
			e.printStackTrace();
			// A message without a numeric senderId is neither counted nor broadcast.
			return;
		}
		Intent unread = new Intent("BROADCAST_UNREAD_CHANGE");
		unread.putExtra(ChatUI.KEY_MESSAGE, message);
		context.sendBroadcast(unread);
	}
}
