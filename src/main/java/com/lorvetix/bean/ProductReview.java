/*
 * Holds one product review: the ids of the review and the product, the text, the reviewer's avatar
 * URL and nickname, and the creation time as text.
 */
package com.lorvetix.bean;

import java.io.Serializable;

/**
 * 商品评论. The "peview" spelling is the server's JSON name.
 */
public class ProductReview implements Serializable {
	/**
	 * Renaming these fields or their accessors would stop them matching the server's JSON keys, so
	 * the spelling has to stay as it is.
	 */
	private int    peviewId;                    // 评论ID
	private int    productId;                   // 商品ID
	private String peviewText;                  // 评论内容
	private String userLogo;                    // 评论人头像URL
	private String userNickName;                // 评论人昵称
	/**
	 * Kept as the text received, so it is neither parsed nor formatted here.
	 */
	private String createdDate;                 // 评论时间

	public int getPeviewId() {
		return peviewId;
	}

	public void setPeviewId(int peviewId) {
		this.peviewId = peviewId;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public String getPeviewText() {
		return peviewText;
	}

	public void setPeviewText(String peviewText) {
		this.peviewText = peviewText;
	}

	public String getUserLogo() {
		return userLogo;
	}

	public void setUserLogo(String userLogo) {
		this.userLogo = userLogo;
	}

	public String getUserNickName() {
		return userNickName;
	}

	public void setUserNickName(String userNickName) {
		this.userNickName = userNickName;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
}
