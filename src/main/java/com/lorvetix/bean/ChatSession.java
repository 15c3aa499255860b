package com.lorvetix.bean;

import java.io.Serializable;

/**
 * 聊天会话: one partner with the last message and the unread count kept on the phone.
 */
public class ChatSession implements Serializable {
	/**
	 * This is the partner's ID and identifies the session.
	 */
	private int    userid;                      // 对方用户ID
	private String nickname;                    // 对方昵称
	private String content;                     // 最后一条消息
	/**
	 * unread is counted on the phone, not taken from a message. It is 0 for a new object.
	 */
	private int    unread;                      // 未读条数

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}
}
