/*
 * Shows the app's installed version name on the about screen and closes with the backward slide
 * animation when goBack is called from the layout.
 */
package com.lorvetix.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lorvetix.R;

public class AboutActivity extends BaseActivity {


	@ViewInject(R.id.textVersion)
	public TextView textVersion;

	@Override
	public void initCreate() {
		setContentView(R.layout.about_activity);
		// Must run after setContentView and before initView, because textVersion stays null until
		// injection fills it from the layout.
		ViewUtils.inject(this);

		initView();
	}
	
	private void initView(){
		textVersion.setText("版本："+getVersionName());
	}


	public void goBack(View view) {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), SettingActivity.class);
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}

	/**
	 * Reads versionName from this package's own PackageInfo; any failure is printed and yields an
	 * empty string, so the label then shows only its prefix.
	 */
	private String getVersionName() {
		String version = "";
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
}
