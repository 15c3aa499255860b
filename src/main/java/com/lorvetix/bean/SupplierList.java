/*
 * Holds one exhibition hall through plain getters and setters: its id, name, images, introduction,
 * phone, main category, open state, follow flag, 3D link and a first page of products.
 */
package com.lorvetix.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 展厅（供应商），parsed by fastjson from the hall calls and edited on the hall settings screen.
 */
public class SupplierList implements Serializable {
	private int                   supplierId;   // 展厅ID
	private String                shopName;     // 展厅名称
	private String                logo;         // LOGO URL
	private String                backgroundPic; // 背景图URL
	private String                introduction; // 展厅介绍
	private String                telPhone;     // 联系电话
	private int                   categoryId;   // 主营分类ID
	/**
	 * The open state is a String, so it has to be compared as "1" or "2" with equals, not as a
	 * number, unlike the int flag below.
	 */
	private String                shopStatus;   // "1" 营业，"2" 关闭
	/**
	 * An int that reads 0 when unset, which is neither the followed code nor the not-followed
	 * code.
	 */
	private int                   flag;         // 1 已关注，2 未关注
	private String                linkUrl;      // 3D展厅链接
	/**
	 * Null until set, so a hall read without products has no list to iterate; setProdlist stores
	 * the given list itself, not a copy.
	 */
	private List<ProductSupplier> prodlist;     // 展厅的第一页商品

	public int getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(int supplierId) {
		this.supplierId = supplierId;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getBackgroundPic() {
		return backgroundPic;
	}

	public void setBackgroundPic(String backgroundPic) {
		this.backgroundPic = backgroundPic;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public String getTelPhone() {
		return telPhone;
	}

	public void setTelPhone(String telPhone) {
		this.telPhone = telPhone;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getShopStatus() {
		return shopStatus;
	}

	public void setShopStatus(String shopStatus) {
		this.shopStatus = shopStatus;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public List<ProductSupplier> getProdlist() {
		return prodlist;
	}

	public void setProdlist(List<ProductSupplier> prodlist) {
		this.prodlist = prodlist;
	}
}
