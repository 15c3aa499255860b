/*
 * Serializable request for a product: a title, a list of image addresses, the requirement text and
 * a category id, all held through plain getters and setters.
 */
package com.lorvetix.bean;

import java.io.Serializable;
import java.util.List;

public class RequestProduct implements Serializable {
	private int     id;                            // id
	private String  title;                         //标题    
	private List<String>  prodImgsArr;             // 图片URL[]
	private String  requireContent;                //	内容
	private int     prodClassId;                   //商品分类ID

    
	/**
	 * Returns the stored list reference itself, and the setter keeps the caller's reference, so a
	 * change made on either side is seen by both.
	 */
	public List<String> getProdImgsArr() {
		return prodImgsArr;
	}

	public void setProdImgsArr(List<String> prodImgsArr) {
		this.prodImgsArr = prodImgsArr;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getProdClassId() {
		return prodClassId;
	}

	public void setProdClassId(int prodClassId) {
		this.prodClassId = prodClassId;
	}

	public String getRequireContent() {
		return requireContent;
	}

	public void setRequireContent(String requireContent) {
		this.requireContent = requireContent;
	}
    
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
