/*
 * Holds one site message with an id, a title, a body and a date kept as unparsed text.
 */
package com.lorvetix.bean;

import java.io.Serializable;

/**
 * 站内信.
 */
public class Message implements Serializable {
	private int    id;                          // id
	private String title;                       // 标题
	private String content;                     // 内容
	/**
	 * The date is stored as text, so sorting or formatting by time needs parsing first.
	 */
	private String date;                        // 时间

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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
}
