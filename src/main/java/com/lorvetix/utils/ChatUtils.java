package com.lorvetix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvetix.bean.ChatSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 未读聊天消息. The unread counts are kept on the phone, per sender: in the SharedPreferences file
 * "chat_unread", the key is the sender's user id and the value (an int) the number of messages
 * from that sender not yet read.
 */
public class ChatUtils {

	private static final String FILE = "chat_unread";

	private static SharedPreferences store(Context context) {
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	/** One ChatSession (userid and unread only) for each sender with unread messages. */
	public static List<ChatSession> getUnredList(Context context) {
		List<ChatSession> list = new ArrayList<ChatSession>();
		for (Map.Entry<String, ?> entry : store(context).getAll().entrySet()) {
			ChatSession session = new ChatSession();
			// Every key in the file must be a number, because parseInt throws on anything else.
			session.setUserid(Integer.parseInt(entry.getKey()));
			// Every value must be an int, as addUnread writes. Any other type throws
			// ClassCastException here.
			session.setUnread((Integer) entry.getValue());
			list.add(session);
		}
		return list;
	}

	/** The number of unread messages from all senders. */
	public static int countAllUnread(Context context) {
		int count = 0;
		for (Object unread : store(context).getAll().values()) {
			// With no senders stored the sum is 0.
			count += (Integer) unread;
		}
		return count;
	}

	/** Counts one more unread message from the sender. */
	public static void addUnread(Context context, int senderId) {
		String key = String.valueOf(senderId);
		// A sender not yet in the file starts at 0, so the first message stores 1.
		store(context).edit().putInt(key, store(context).getInt(key, 0) + 1).apply();
	}

	/** Marks every message from the user as read. */
	public static void clearUnred(Context context, int userId) {
		// The key is removed rather than set to 0, which keeps the sender out of getUnredList and
		// its sums.
		store(context).edit().remove(String.valueOf(userId)).apply();
	}
}
