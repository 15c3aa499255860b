/*
 * Builds the five-tab main screen and turns repeated exit broadcasts from the tab pages into a
 * double-press exit. onCreate adds the tabs in display order and registers exitReceiver for the
 * "BROADCAST_EXIT" action, and onDestroy unregisters it, so the two calls must stay paired. The
 * receiver keeps lastExitTime between broadcasts and finishes this activity only when a second
 * broadcast arrives within EXIT_INTERVAL.
 */
package com.lorvetix.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.lorvetix.R;

/**
 * 主页面：底部五个标签（首页、展馆、发布、服务、我的）。
 * 各标签页按返回键时发出 "BROADCAST_EXIT" 广播，第一次提示再按一次退出，2 秒内再按则退出程序。
 */
public class IndexActivity extends TabActivity {

	/** 两次返回键之间允许的最长间隔（毫秒） */
	private static final long EXIT_INTERVAL = 2000;

	/** 上一次收到退出广播的时间，0 表示还没有收到过 */
	private long lastExitTime;

	private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long now = SystemClock.elapsedRealtime();
			// Example: a first broadcast at 10000 ms stores 10000 and shows the toast. Another at
			// 11500 ms is 1500 ms later, so the activity finishes. One at 12500 ms would be 2500
			// ms later, so it would reset the stored time and show the toast again.
			if (lastExitTime != 0 && now - lastExitTime <= EXIT_INTERVAL) {
				finish();
			} else {
				lastExitTime = now;
				Toast.makeText(IndexActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);

		TabHost tabHost = getTabHost();
		addTab(tabHost, "index", R.layout.tab_index_indicator, TabIndexActivity.class);
		addTab(tabHost, "hall", R.layout.tab_hall_indicator, TabHallActivity.class);
		addTab(tabHost, "publish", R.layout.tab_publish_indicator, TabPublishActivity.class);
		addTab(tabHost, "service", R.layout.tab_service_indicator, TabServiceActivity.class);
		addTab(tabHost, "mine", R.layout.tab_mine_indicator, TabMineActivity.class);

		registerReceiver(exitReceiver, new IntentFilter("BROADCAST_EXIT"));
	}

	/**
	 * 功  能： 添加一个标签，标签头用它自己的布局，内容是对应的页面
	 */
	private void addTab(TabHost tabHost, String tag, int indicatorLayout,
			Class<? extends Activity> content) {
		View indicator = getLayoutInflater().inflate(indicatorLayout,
				tabHost.getTabWidget(), false);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator)
				.setContent(new Intent(this, content)));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}
}
