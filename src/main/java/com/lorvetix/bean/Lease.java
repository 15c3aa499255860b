/*
 * Holds a rental listing: two ids, a category, a cover image URL, text fields and a list of image
 * paths, accessed through plain getters and setters.
 */
package com.lorvetix.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 出租（租赁）信息: parsed from the leasing list, and filled by the publish screens for LeaseAdd.
 */
public class Lease implements Serializable {
	private int          id;                    // id
	private int          ieid;                  // 出租详情ID
	/**
	 * classId is an int here, while Product keeps its class id as a String, so values moved
	 * between the two need a conversion.
	 */
	private int          classId;               // 商品分类ID
	private String       name;                  // 名称
	/**
	 * img is a single URL and prodImgsArr a list of paths; they are separate fields, and nothing
	 * here keeps them in step.
	 */
	private String       img;                   // 图片URL
	/**
	 * The rent is plain text, so unlike Product.getLowestsalepriceText no number parsing or
	 * currency formatting happens in this class.
	 */
	private String       price;                 // 租金（元/天）
	private String       prodDesc;              // 描述
	private String       prodSize;              // 尺寸
	private String       timeLimit;             // 租期
	private List<String> prodImgsArr;           // 图片路径[]

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIeid() {
		return ieid;
	}

	public void setIeid(int ieid) {
		this.ieid = ieid;
	}

	public int getClassId() {
		return classId;
	}

	public void setClassId(int classId) {
		this.classId = classId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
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
