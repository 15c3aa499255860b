/*
 * Holds a want-to-rent post as plain fields with getters and setters, whether it was read from a
 * list reply or built for publishing.
 */
package com.lorvetix.bean;

import java.io.Serializable;

/**
 * 求租信息: parsed from the leasing list, and filled by the publish screen for InquiryAdd.
 */
public class DemandLease implements Serializable {
	private int    id;                          // id
	private String title;                       // 标题
	private String contentText;                 // 内容
	/**
	 * Rent and term are text, so any format check or number parsing belongs to the caller.
	 */
	private String price;                       // 租金
	private String timeLimit;                   // 租期
	/**
	 * An int, so a count that is never set reads as 0.
	 */
	private int    count;                       // 供货藏家数
	private String time;                        // 发布时间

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

	public String getContentText() {
		return contentText;
	}

	public void setContentText(String contentText) {
		this.contentText = contentText;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(String timeLimit) {
		this.timeLimit = timeLimit;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
