package com.lorvetix.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import cn.jpush.android.api.JPushInterface;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.engine.UserInfoEngine;

/**
 * 登录用户. The user is the single UserInfo row of the database "scdx", written by every login
 * path (dropTable, then saveOrUpdate).
 */
public class AccountUtils {

	/**
	 * The stored user, never null: with nobody stored (or the database unreadable) a new UserInfo
	 * whose authKey is "0", which means not logged in.
	 */
	public static UserInfo getLoginUser(Context context) {
		UserInfo user = null;
		try {
			// Opens "scdx" on every call and reads only the first row, since each login path keeps
			// just one.
			user = DbUtils.create(context, "scdx").findFirst(UserInfo.class);
		} catch (DbException e) {
			// A read failure is treated like no stored user, so the caller sees a logged-out user.
			e.printStackTrace();
		}
		if (user == null) {
			user = new UserInfo();
			user.setAuthKey("0");
		}
		return user;
	}

	/**
	 * 绑定极光推送ID: tells the server this device's push registration id, its Android id and the
	 * app version for the user.
	 */
	public static void updateJPushID(int userId) {
		Context context = AppController.getInstance();
		// The Android id names this device to the server, next to the push registration id.
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		String version = null;
		try {
			// version stays null when the lookup fails and is then passed on as null.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		new UserInfoEngine().updateJPushID(userId, deviceId,
				JPushInterface.getRegistrationID(context), version);
	}
}
