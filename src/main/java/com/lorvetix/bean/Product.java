/*
 * Holds the full detail of one product as plain fields with getters and setters, plus
 * getLowestsalepriceText, which turns the numeric lowest price into the display string. The stored
 * lowestsalepriceTxt and lowestsalepriceRMB labels are separate from that derived text, and
 * nothing here keeps them in step with lowestsaleprice. Numeric codes such as flag and status read
 * 0 when unset, which is none of their documented values.
 */
package com.lorvetix.bean;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.List;

/**
 * 商品详情，parsed by fastjson from result.product of the detail calls, and filled by the publish
 * and edit screens for ProductAdd and ProductModify. Image paths in imgList and imgListSrc are
 * relative to Constants.IP; the price text is derived from lowestsaleprice on each call.
 */
public class Product implements Serializable {
	/**
	 * No serialVersionUID is declared, so Java serialization derives one from the class shape.
	 * Adding, removing or retyping a field changes that value, and copies serialized under the old
	 * shape can then no longer be read.
	 */
	private int          id;                    // id
	private String       name;                  // 商品名称
	private String       description;           // 商品介绍(HTML)
	private String       classId;               // 商品分类ID
	/**
	 * Example: "12|34" means root 12 and child 34. String.split takes a regex, so splitting needs
	 * split("\\|"), because a bare "|" matches between every character.
	 */
	private String       categoryPath;          // 分类路径 "根分类ID|子分类ID"
	private String       prodsize;              // 尺寸
	/**
	 * A path here is not ready to load until its {0} size placeholder is replaced; imgListSrc
	 * holds the original-size paths separately.
	 */
	private List<String> imgList;               // 图片路径[]，含尺寸占位 {0}
	private List<String> imgListSrc;            // 原图路径[]
	/**
	 * A float, so getLowestsalepriceText compares the sentinels 0 and -1 exactly, and only those
	 * exact values select the labels.
	 */
	private float        lowestsaleprice;       // 最低销售价格，0 面议，-1 非卖品
	/**
	 * This stored label is distinct from the derived getLowestsalepriceText even though the names
	 * are close: getLowestsalepriceTxt returns this field, which need not match the derived text.
	 */
	private String       lowestsalepriceTxt;    // 价格标签
	private String       lowestsalepriceRMB;    // 价格（投资已抢光时显示）
	private String       telPhone;              // 联系电话
	private String       nickname;              // 发布者昵称
	private int          userId;                // 发布者ID
	private int          supplierId;            // 供应商ID
	private String       supplierName;          // 供应商名称
	private int          commentCount;          // 评论数
	private String       addeddate;             // 发布日期
	private String       enddate;               // 下架日期
	private int          flag;                  // 1 已收藏
	private int          status;                // 1 正常，2 已抢光
	private String       proportion;            // 收益比例
	private String       proportionTxt;         // 收益比例标签
	private String       timeLimit;             // 期限
	private String       timeLimitTxt;          // 期限标签
	private String       price;                 // 租金

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getCategoryPath() {
		return categoryPath;
	}

	public void setCategoryPath(String categoryPath) {
		this.categoryPath = categoryPath;
	}

	public String getProdsize() {
		return prodsize;
	}

	public void setProdsize(String prodsize) {
		this.prodsize = prodsize;
	}

	public List<String> getImgList() {
		return imgList;
	}

	public void setImgList(List<String> imgList) {
		this.imgList = imgList;
	}

	public List<String> getImgListSrc() {
		return imgListSrc;
	}

	public void setImgListSrc(List<String> imgListSrc) {
		this.imgListSrc = imgListSrc;
	}

	public float getLowestsaleprice() {
		return lowestsaleprice;
	}

	public void setLowestsaleprice(float lowestsaleprice) {
		this.lowestsaleprice = lowestsaleprice;
	}

	public String getLowestsalepriceTxt() {
		return lowestsalepriceTxt;
	}

	public void setLowestsalepriceTxt(String lowestsalepriceTxt) {
		this.lowestsalepriceTxt = lowestsalepriceTxt;
	}

	public String getLowestsalepriceRMB() {
		return lowestsalepriceRMB;
	}

	public void setLowestsalepriceRMB(String lowestsalepriceRMB) {
		this.lowestsalepriceRMB = lowestsalepriceRMB;
	}

	public String getTelPhone() {
		return telPhone;
	}

	public void setTelPhone(String telPhone) {
		this.telPhone = telPhone;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(int supplierId) {
		this.supplierId = supplierId;
	}

	public String getSupplierName() {
		return supplierName;
	}

	public void setSupplierName(String supplierName) {
		this.supplierName = supplierName;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public String getAddeddate() {
		return addeddate;
	}

	public void setAddeddate(String addeddate) {
		this.addeddate = addeddate;
	}

	public String getEnddate() {
		return enddate;
	}

	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getProportion() {
		return proportion;
	}

	public void setProportion(String proportion) {
		this.proportion = proportion;
	}

	public String getProportionTxt() {
		return proportionTxt;
	}

	public void setProportionTxt(String proportionTxt) {
		this.proportionTxt = proportionTxt;
	}

	public String getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(String timeLimit) {
		this.timeLimit = timeLimit;
	}

	public String getTimeLimitTxt() {
		return timeLimitTxt;
	}

	public void setTimeLimitTxt(String timeLimitTxt) {
		this.timeLimitTxt = timeLimitTxt;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * The price 0 and -1 are sentinels, not amounts: 0 gives the negotiable label and -1 the
	 * not-for-sale label, and any other value is formatted with a currency sign, as in
	 * ProductSupplier.
	 */
	public String getLowestsalepriceText() {
		// Every branch assigns msg, so the result is never null.
		String msg = null;
		if (lowestsaleprice == 0) {
			msg = "面议";
		} else if (lowestsaleprice == -1) {
			msg = "非卖品";
		} else {
			// A new formatter is built on every call, so no NumberFormat instance, which is not
			// thread-safe, is shared between callers. It uses the default locale, so grouping and
			// decimal marks follow the device.
			NumberFormat formatter = NumberFormat.getNumberInstance();
			formatter.setMaximumFractionDigits(2);
			formatter.setMinimumIntegerDigits(1);
			// Examples: 99.999 rounds to two digits and shows "￥100", 0.5 keeps its leading zero
			// as "￥0.5", and 1234.5 gives "￥1,234.5" under an English or Chinese locale.
			msg = "￥" + formatter.format(lowestsaleprice);
		}
		return msg;
	}
}
