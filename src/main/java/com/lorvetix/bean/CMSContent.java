/*
 * Holds one news article as an id, a title, an image URL and a link field, read and written
 * through plain getters and setters.
 */
package com.lorvetix.bean;

import java.io.Serializable;

/**
 * 资讯（快讯、服务页的文章）.
 */
public class CMSContent implements Serializable {
	private int    contentId;                   // 资讯ID
	private String title;                       // 标题
	/**
	 * One string may hold either a jump code or a URL, and no other field tells which, so callers
	 * have to tell them apart from the value itself.
	 */
	private String linkUrl;                     // 跳转码或链接
	private String fileUrl;                     // 图片URL

	public int getContentId() {
		return contentId;
	}

	public void setContentId(int contentId) {
		this.contentId = contentId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}
}
