/*
 * Carries one chat message between two user ids, with the text, the time as an unparsed string and
 * an avatar URL for each side.
 */
package com.lorvetix.bean;

import java.io.Serializable;

/**
 * 一条聊天消息.
 */
public class Chat implements Serializable {
	private int    id;                          // 消息ID
	/**
	 * senderIco belongs with senderId and receivIco with receiverId, so each id and its avatar
	 * should be set together.
	 */
	private int    senderId;                    // 发送人ID
	private int    receiverId;                  // 接收人ID
	private String content;                     // 内容
	/**
	 * Kept as the text received, so no date parsing or time-zone handling happens here.
	 */
	private String date;                        // 时间
	private String senderIco;                   // 发送人头像URL
	private String receivIco;                   // 接收人头像URL

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSenderId() {
		return senderId;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	public int getReceiverId() {
		return receiverId;
	}

	public void setReceiverId(int receiverId) {
		this.receiverId = receiverId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSenderIco() {
		return senderIco;
	}

	public void setSenderIco(String senderIco) {
		this.senderIco = senderIco;
	}

	public void setReceivIco(String receivIco) {
		this.receivIco = receivIco;
	}
}
