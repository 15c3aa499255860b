package com.lorvetix.utils;

import android.content.Context;

import org.apache.commons.lang3.StringUtils;

/**
 * 常量. The server's address is a setting: the Java system property {@code lorvetix.server}, read
 * once, defaulting to the stub server on this machine's loopback. Every address the app calls is
 * a path under {@link #IP}, so the server must serve exactly these:
 * <ul>
 * <li>{@code /jsonrpc}: the JSON-RPC endpoint ({@link #URL}, POST);</li>
 * <li>{@code /upload/img}, {@code /upload/head}, {@code /upload/cms}, {@code /upload/logo}: the
 * multipart image uploads, answered with {"success":true,"data":path};</li>
 * <li>{@code /m/User/Logout}: ends the web pages' session ({@link #logoutWeb}, GET);</li>
 * <li>{@code /pay/charge}: creates a payment charge ({@link #PINGPP}, POST JSON);</li>
 * <li>{@code /m/Article/Details/dbjy}, {@code …/cprz}, {@code …/cpzl}, {@code …/qfzq},
 * {@code …/cptz}: the rule pages; {@code /m/Test}: the test page;</li>
 * <li>{@code /m/KuaiXun} and {@code /m/User/TeJia}, {@code …/TouZiDingDan}, {@code …/ZhangDan},
 * {@code …/QiuGou}, {@code …/RongZi}, {@code …/ChuZu}, {@code …/QiuZu}, {@code …/DuoBao},
 * {@code …/QuanFan}, {@code …/KuaiXun}: the per-user pages, each given {@code ?authkey=} and the
 * login user's authKey ("0" when nobody is logged in).</li>
 * </ul>
 */
public class Constants {

	/** 服务器地址, from the system property lorvetix.server. */
	public static final String SERVER = System.getProperty("lorvetix.server", "http://127.0.0.1:8765");
	/** 站点根地址, without a trailing "/": relative paths and pages are appended to it. */
	public static final String IP = StringUtils.removeEnd(SERVER, "/");
	/** JSON-RPC 接口 */
	public static final String URL = IP + "/jsonrpc";
	/** 连接和读取超时（毫秒） */
	public static final int CONNECTIONTIME = 15 * 1000;

	/** 上传图片 */
	public static final String uploadImgUrl = IP + "/upload/img";
	/** 上传头像 */
	public static final String uploadUserHeadImgUrl = IP + "/upload/head";
	/** 上传资讯图片 */
	public static final String CMSUploadImg = IP + "/upload/cms";
	/** 上传展厅LOGO和背景 */
	public static final String SupplierUploadLogo = IP + "/upload/logo";
	/** 退出web端登录 */
	public static final String logoutWeb = IP + "/m/User/Logout";
	/** 支付：创建charge */
	public static final String PINGPP = IP + "/pay/charge";

	/** 担保交易 */
	public static final String DBJY_URL = IP + "/m/Article/Details/dbjy";
	/** 融资规则 */
	public static final String CPRZ_URL = IP + "/m/Article/Details/cprz";
	/** 租赁规则 */
	public static final String CPZL_URL = IP + "/m/Article/Details/cpzl";
	/** 全返规则 */
	public static final String QUAN_FAN_URL = IP + "/m/Article/Details/qfzq";
	/** 投资规则 */
	public static final String TOUZI_URL = IP + "/m/Article/Details/cptz";
	/**
	 * The test page, under the same root as the rule pages.
	 */
	public static final String test_url = IP + "/m/Test";

	/** 担保交易电话 */
	public static final String TEL = "0871-65550100";
	/**
	 * Plain digits, without the area code that TEL carries.
	 */
	public static final String PHONE = "13800000100";
	/** 全返、投资咨询电话 */
	public static final String PHONE_QF = "0871-65550101";

	/** 联系我们：艺术收藏体验中心 */
	public static final String CONTACT_US_PHONE_1 = "0871-65550110";
	public static final String CONTACT_US_CELLPHONE_1 = "13800000110";
	/**
	 * Shown as text only. The coordinates below are what a map would use.
	 */
	public static final String CONTACT_US_ADDRESS_1 = "昆明市官渡区示范路1号";
	/** 百度坐标 */
	public static final String CONTACT_US_LONGITUDE_1 = "102.6986";
	/**
	 * Kept as strings, so callers must parse them before use. This pair belongs to the first
	 * centre.
	 */
	public static final String CONTACT_US_LATITUDE_1 = "25.0313";
	/** 联系我们：艺术文化空间 */
	public static final String CONTACT_US_PHONE_2 = "0871-65550120";
	public static final String CONTACT_US_CELLPHONE_2 = "13800000120";
	public static final String CONTACT_US_ADDRESS_2 = "昆明市五华区示范路2号";
	/**
	 * Baidu coordinates too, for the second centre.
	 */
	public static final String CONTACT_US_LONGITUDE_2 = "102.6655";
	public static final String CONTACT_US_LATITUDE_2 = "25.0762";

	/** 最新快讯 */
	public static String kuaiXunURL(Context context) {
		// Like every per-user page, this is built at call time, so it follows whoever is logged in
		// now.
		return userPage(context, "/m/KuaiXun");
	}

	/** 特价订单 */
	public static String tejiaURL(Context context) {
		return userPage(context, "/m/User/TeJia");
	}

	/** 投资订单 */
	public static String touZiDingDanURL(Context context) {
		return userPage(context, "/m/User/TouZiDingDan");
	}

	/** 我的账单 */
	public static String woDeZhangDangURL(Context context) {
		return userPage(context, "/m/User/ZhangDan");
	}

	/** 我的求购 */
	public static String woDeQiuGouURL(Context context) {
		return userPage(context, "/m/User/QiuGou");
	}

	/** 我的融资 */
	public static String woDeRongziURL(Context context) {
		return userPage(context, "/m/User/RongZi");
	}

	/** 我的出租 */
	public static String woDeChuzuURL(Context context) {
		return userPage(context, "/m/User/ChuZu");
	}

	/** 我的求租 */
	public static String woDeQiuzuURL(Context context) {
		return userPage(context, "/m/User/QiuZu");
	}

	/** 夺宝记录 */
	public static String woDeDuoBaoURL(Context context) {
		return userPage(context, "/m/User/DuoBao");
	}

	/** 全返订单 */
	public static String woDeQuanFanURL(Context context) {
		return userPage(context, "/m/User/QuanFan");
	}

	/** 我的快讯 */
	public static String woDeKuaiXunURL(Context context) {
		return userPage(context, "/m/User/KuaiXun");
	}

	/** A page under IP for the login user, who is named by the authkey query. */
	private static String userPage(Context context, String path) {
		return IP + path + "?authkey=" + AccountUtils.getLoginUser(context).getAuthKey();
	}
}
