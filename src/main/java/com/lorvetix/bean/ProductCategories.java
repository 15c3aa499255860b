package com.lorvetix.bean;

import java.io.Serializable;

/**
 * 藏品分类，a flat list cached as JSON under STORE_COlL_TYPE; parentId 0 marks a root category.
 */
public class ProductCategories implements Serializable {
	private int    categoriesId;                // 分类ID
	/**
	 * To build the tree, group on parentId. A root holds 0, and its children hold the root's
	 * categoriesId.
	 */
	private int    parentId;                    // 父分类ID，0 为根分类
	private String typeName;                    // 分类名称
	private String imageUrl;                    // 分类图标URL

	public int getCategoriesId() {
		return categoriesId;
	}

	public void setCategoriesId(int categoriesId) {
		this.categoriesId = categoriesId;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
