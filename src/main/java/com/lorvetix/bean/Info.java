/*
 * Pairs a product id with the text of a message left on that product.
 */
package com.lorvetix.bean;

import java.io.Serializable;

/**
 * 商品留言.
 */
public class Info implements Serializable {
	private int    productId;                   // 商品ID
	private String content;                     // 留言内容

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
