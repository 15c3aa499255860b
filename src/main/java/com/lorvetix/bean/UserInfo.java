package com.lorvetix.bean;

import java.io.Serializable;

/**
 * 登录用户。Filled by fastjson from the Login, GetMineList and RegisterUser answers and kept as
 * the single row of the xUtils table in the "scdx" database; an authKey of "0" means nobody is
 * logged in.
 */
public class UserInfo implements Serializable {
	/** 本地数据库主键 */
	public int _id;
	/**
	 * Sent as the authkey query of every per-user page. AccountUtils sets it to "0" when no user
	 * is stored.
	 */
	private String authKey;                     // 会话密钥，"0" 表示未登录
	/**
	 * Passed to updateJPushID to bind this device's push id. If an answer lacks it, fastjson
	 * leaves the int at 0.
	 */
	private int    userId;                      // 用户ID
	private String userName;                    // 登录名
	private String password;                    // 密码
	private String newpassword;                 // 新密码（修改密码时）
	private String nickName;                    // 昵称
	private String phone;                       // 手机
	private String email;                       // 邮箱
	/**
	 * Kept as the strings "1" and "2", not as numbers.
	 */
	private String sex;                         // 性别 "1" 男 "2" 女
	private String headImage;                   // 头像URL
	private String shopName;                    // 展厅名称
	/**
	 * An int, so it reads 0 whenever the answer carries no supplierId.
	 */
	private int    supplierId;                  // 展厅ID
	/**
	 * These three counts are plain ints. A missing field reads 0 and cannot be told from a real
	 * zero.
	 */
	private int    myProducts;                  // 我的藏品数
	private int    myFavProducts;               // 收藏的藏品数
	private int    myFavSupplier;               // 收藏的展厅数
	/**
	 * A String rather than a number so that null, not 0, marks it as hidden. The same holds for
	 * collectCoin.
	 */
	private String balance;                     // 余额，null 时不显示
	private String balanceTxt;                  // 余额标签
	private String collectCoin;                 // 藏币，null 时不显示
	private String collectCoinTxt;              // 藏币标签

	/**
	 * Never null for the user from getLoginUser. "0" means nobody is logged in.
	 */
	public String getAuthKey() {
		return authKey;
	}

	public void setAuthKey(String authKey) {
		this.authKey = authKey;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNewpassword() {
		return newpassword;
	}

	public void setNewpassword(String newpassword) {
		this.newpassword = newpassword;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getHeadImage() {
		return headImage;
	}

	public void setHeadImage(String headImage) {
		this.headImage = headImage;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public int getSupplierId() {
		return supplierId;
	}

	public void setSupplierId(int supplierId) {
		this.supplierId = supplierId;
	}

	public int getMyProducts() {
		return myProducts;
	}

	public void setMyProducts(int myProducts) {
		this.myProducts = myProducts;
	}

	public int getMyFavProducts() {
		return myFavProducts;
	}

	public void setMyFavProducts(int myFavProducts) {
		this.myFavProducts = myFavProducts;
	}

	public int getMyFavSupplier() {
		return myFavSupplier;
	}

	public void setMyFavSupplier(int myFavSupplier) {
		this.myFavSupplier = myFavSupplier;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getBalanceTxt() {
		return balanceTxt;
	}

	public void setBalanceTxt(String balanceTxt) {
		this.balanceTxt = balanceTxt;
	}

	public String getCollectCoin() {
		return collectCoin;
	}

	public void setCollectCoin(String collectCoin) {
		this.collectCoin = collectCoin;
	}

	public String getCollectCoinTxt() {
		return collectCoinTxt;
	}

	public void setCollectCoinTxt(String collectCoinTxt) {
		this.collectCoinTxt = collectCoinTxt;
	}
}
