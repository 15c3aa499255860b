/*
 * Serializable holder for one advertisement: its image and link addresses, content type, price,
 * title and threeD text, read and written through plain getters and setters.
 */
package com.lorvetix.bean;

import java.io.Serializable;

public class Advertisement implements Serializable {
	private int      advertisementId;
	private String   fileUrl;                               //图片地址
	private String   linkUrl;                               //链接地址
	private int      contentType;                           //类型
	private String   price;
	private String   advertisementTitle;
	private String   threeD;
    
    public String getThreeD() {
		return threeD;
	}

	public void setThreeD(String threeD) {
		this.threeD = threeD;
	}
    
	public String getAdvertisementTitle() {
		return advertisementTitle;
	}

	public void setAdvertisementTitle(String advertisementTitle) {
		this.advertisementTitle = advertisementTitle;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getAdvertisementId() {
		return advertisementId;
	}

	public void setAdvertisementId(int advertisementId) {
		this.advertisementId = advertisementId;
	}

	/**
	 * Replaces a null image address with the empty string and stores it, so this getter never
	 * returns null, even after setFileUrl(null); other String getters still return null when
	 * unset.
	 */
	public String getFileUrl() {
		if (fileUrl == null) {
			fileUrl = "";
		}
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}
	
}
