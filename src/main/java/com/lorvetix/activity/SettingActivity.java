/*
 * Runs three actions from the settings screen: a version check, opening the about page and logging
 * out. The version check and logout each go through a MyHttpTask that shows a progress dialog
 * before the call and closes it when the reply arrives. Logout always clears the local user and
 * finishes the screen, whatever the server replies.
 */
package com.lorvetix.activity;

import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lorvetix.R;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.bean.VersionInfo;
import com.lorvetix.engine.HelpEngine;
import com.lorvetix.engine.UserInfoEngine;

/**
 * 设置：检查更新、关于我们、退出登录（只在已登录时显示）。
 */
public class SettingActivity extends BaseActivity {

	@ViewInject(R.id.logoutBtn)
	private Button logoutBtn;

	@Override
	protected void initCreate() {
		setContentView(R.layout.setting_activity);
		ViewUtils.inject(this);
		// Visibility is decided once here; after logout the screen finishes, so the button is
		// never updated in place.
		logoutBtn.setVisibility(isLogin() ? View.VISIBLE : View.GONE);
	}

	/**
	 * 功  能： 检查更新，服务器的版本号比已安装的新时提示新版本并打开下载地址
	 */
	@OnClick(R.id.checkupdate)
	public void checkUpdate(View view) {
		new MyHttpTask<Integer>() {

			@Override
			protected void onPreExecute() {
				promptManager.showCommonProgressDialog();
				super.onPreExecute();
			}

			@Override
			protected Object doInBackground(Integer... params) {
				HelpEngine engine = new HelpEngine();
				return engine.getServiceCheckVersion();
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				promptManager.closeProgressDialog();
				if (result == null) {
					promptManager.showToast("服务器忙，请稍后重试！");
					return;
				}
				VersionInfo version = (VersionInfo) result;
				// Example: with 12 installed, a server code of 12 gives the up-to-date toast,
				// while 13 shows the new name and opens the download URL. If the installed code
				// could not be read it is 0, so any server code above 0 counts as newer.
				if (version.getVersionCode() <= getVersionCode()) {
					promptManager.showToast("已是最新版本");
				} else {
					promptManager.showToast("发现新版本：" + version.getVersionName());
					openUrl(version.getDownloadUrl());
				}
			}
		}.executeProxy(new Integer[] { 0 });
	}

	@OnClick(R.id.myabout)
	public void gotoAbout(View view) {
		animNextActivity(AboutActivity.class);
	}

	/**
	 * 功  能： 退出登录：通知服务器和网页退出，删除本地保存的用户，然后关闭设置页
	 */
	@OnClick(R.id.logoutBtn)
	public void logout(View view) {
		new MyHttpTask<UserInfo>() {

			@Override
			protected void onPreExecute() {
				promptManager.showCommonProgressDialog();
				super.onPreExecute();
			}

			@Override
			protected Object doInBackground(UserInfo... params) {
				UserInfoEngine engine = new UserInfoEngine();
				return engine.getServiceLogOut(params[0]);
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				promptManager.closeProgressDialog();
				new UserInfoEngine().logoutWeb();
				// 服务器退出失败也删除本地用户，之后 getLoginUser 的 authKey 为 "0"
				DbUtils db = DbUtils.create(getApplicationContext(), "scdx");
				try {
					db.dropTable(UserInfo.class);
				} catch (DbException e) {
					e.printStackTrace();
				}
				promptManager.showToast("已退出登录");
				finish();
				overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
			}
		}.executeProxy(user);
	}

	/**
	 * 已安装的 versionCode，查询失败时为 0
	 */
	private int getVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public void goBack(View view) {
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}
}
