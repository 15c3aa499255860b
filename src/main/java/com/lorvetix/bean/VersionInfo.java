package com.lorvetix.bean;

import java.io.Serializable;

/**
 * 版本更新信息：由 checkVersion 返回，设置页用 versionCode 与已安装版本比较。
 */
public class VersionInfo implements Serializable {
	/**
	 * Compared with the installed versionCode by the settings page. An answer without it leaves 0.
	 */
	private int     versionCode;                   // 最新版本号
	private String  versionName;                   // 最新版本名称
	private String  downloadUrl;                   // 下载地址

	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
