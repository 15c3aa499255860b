/*
 * Holds an item offered against a purchase request: the id of the request it answers, plus the
 * item's name, price, description, size, category and image paths.
 */
package com.lorvetix.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 为求购提供的藏品, sent with OfferAdd.
 */
public class ProvideProduct implements Serializable {
	/**
	 * Links this offer to the request it answers; if it is never set it stays 0.
	 */
	private int          requireId;             // 求购ID
	private String       prodName;              // 名称
	/**
	 * The price is text, so formatting and validation belong to whoever fills it in.
	 */
	private String       prodPrice;             // 价格
	private String       prodDesc;              // 描述
	private String       prodSize;              // 尺寸
	private int          prodClassId;           // 商品分类ID
	/**
	 * The getter returns this same list object, so changes made through it show up in this bean.
	 */
	private List<String> prodImgsArr;           // 图片路径[]

	public int getRequireId() {
		return requireId;
	}

	public void setRequireId(int requireId) {
		this.requireId = requireId;
	}

	public String getProdName() {
		return prodName;
	}

	public void setProdName(String prodName) {
		this.prodName = prodName;
	}

	public String getProdPrice() {
		return prodPrice;
	}

	public void setProdPrice(String prodPrice) {
		this.prodPrice = prodPrice;
	}

	public String getProdDesc() {
		return prodDesc;
	}

	public void setProdDesc(String prodDesc) {
		this.prodDesc = prodDesc;
	}

	public String getProdSize() {
		return prodSize;
	}

	public void setProdSize(String prodSize) {
		this.prodSize = prodSize;
	}

	public int getProdClassId() {
		return prodClassId;
	}

	public void setProdClassId(int prodClassId) {
		this.prodClassId = prodClassId;
	}

	public List<String> getProdImgsArr() {
		return prodImgsArr;
	}

	public void setProdImgsArr(List<String> prodImgsArr) {
		this.prodImgsArr = prodImgsArr;
	}
}
