/*
 * Holds a financing item to send: a name, a description, a category id, an amount, a size, a term
 * and image paths, all held as text except the image list.
 */
package com.lorvetix.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 融资藏品, sent with FinaceAdd.
 */
public class ProductRz implements Serializable {
	private String       prodName;              // 名称
	private String       prodDesc;              // 描述
	/**
	 * The category id is a String here, while ProvideProduct and Lease keep their class ids as
	 * ints.
	 */
	private String       categoryId;            // 商品分类ID
	/**
	 * The amount stays text, so any numeric check has to happen before it is set.
	 */
	private String       price;                 // 融资金额
	private String       prodSize;              // 尺寸
	private String       timeLimit;             // 期限
	private List<String> prodImgsArr;           // 图片路径[]

	public String getProdName() {
		return prodName;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public String getProdDesc() {
		return prodDesc;
	}

	public void setProdDesc(String prodDesc) {
		this.prodDesc = prodDesc;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getProdSize() {
		return prodSize;
	}

	public String getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(String timeLimit) {
		this.timeLimit = timeLimit;
	}

	public List<String> getProdImgsArr() {
		return prodImgsArr;
	}

	public void setProdImgsArr(List<String> prodImgsArr) {
		this.prodImgsArr = prodImgsArr;
	}
}
