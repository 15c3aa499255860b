/*
 * Shared base for the app's screens: onCreate builds two image display setups, loads the stored
 * user, the ImageLoader singleton and a PromptManager, then hands over to the subclass through
 * initCreate. Resume and pause are reported to the push and analytics SDKs. Navigation helpers
 * start target activities with slide animations, and jumpDetail turns short code strings into one
 * of those jumps. MyHttpTask lets subclasses run background work only when a network is present.
 */
package com.lorvetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.lorvetix.R;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.net.NetUtil;
import com.lorvetix.utils.AccountUtils;
import com.lorvetix.utils.PromptManager;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BaseActivity extends Activity {

	/**
	 * Both setups show the default product drawable while loading, on failure and for an empty
	 * URI; only imgOptions_delay adds a 500 ms fade-in.
	 */
	DisplayImageOptions imgOptions, imgOptions_delay;
	/**
	 * Shared intent reused by animNextActivity, animPreActivity and jumpToWebView; extras put on
	 * it stay on it for later launches.
	 */
	Intent intent;
	public UserInfo user;
	public PromptManager promptManager;
	public ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		intent = new Intent();

		imgOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.product_default)
				.showImageOnFail(R.drawable.product_default)
				.showImageOnLoading(R.drawable.product_default)
				.resetViewBeforeLoading(true)// 设置图片在下载前是否重置，复位
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT) // 缩小，显示的是缩略图,优化oom
				.bitmapConfig(Bitmap.Config.RGB_565)// 使用RGB_565解码，减少内存占用
				.build();

		imgOptions_delay = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.product_default)
				.showImageOnFail(R.drawable.product_default)
				.showImageOnLoading(R.drawable.product_default)
				.resetViewBeforeLoading(true)// 设置图片在下载前是否重置，复位
				.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT) // 缩小，显示的是缩略图,优化oom
				.bitmapConfig(Bitmap.Config.RGB_565)// 使用RGB_565解码，减少内存占用
				.displayer(new FadeInBitmapDisplayer(500)) // 淡入显示图片
				.build();

		user = AccountUtils.getLoginUser(this);
		imageLoader = ImageLoader.getInstance();
		promptManager = new PromptManager(this);
		// Called last so subclasses can already use user, imageLoader, promptManager and both
		// image setups while building their views.
		initCreate();
	}

	protected abstract void initCreate();

	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with the calls in onPause so the push and analytics SDKs see each screen's visible
		// period.
		JPushInterface.onResume(this);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		MobclickAgent.onPause(this);
	}

	/****
	 * activity过渡动画
	 * 
	 * @param activity
	 */
	protected void animNextActivity(Class<? extends Activity> activity) {
		intent.setClass(getApplicationContext(), activity);
		this.startActivity(intent);
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}

	protected void animPreActivity(Class<? extends Activity> activity) {
		intent.setClass(getApplicationContext(), activity);
		this.startActivity(intent);
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the backward animation, then the key still goes to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	/****
	 * 时间格式化
	 * 
	 * @return
	 */
	public String getDate(Date date) {
		String time = "";
		// A null date gives an empty string; otherwise the pattern joins year, month and day with
		// dots, month and day padded to two digits.
		if (date == null) {
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd");
			time = formatter.format(date);
		}
		return time;
	}

	/******
	 * 到竞品页面
	 * 
	 * @param productId
	 * @param promotion
	 */
	public void jumpToProduct(String productId, boolean promotion) {
		// A productId that is null or not a number leaves proid at 0, and 0 opens nothing; for
		// example "abc" and "0" both return without navigating.
		int proid = 0;
		try {
			proid = Integer.valueOf(productId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (proid != 0) {
			Intent intent = new Intent();
			intent.putExtra("proid", proid);
			intent.putExtra("flag",promotion);
			intent.setClass(this, ProductActivity.class);
			this.startActivity(intent);
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
		}
	}

	/****
	 * 到展馆
	 * 
	 * @param shopId
	 */
	public void jumpToHall(String shopId) {
		// Same rule as jumpToProduct: an unparsable or zero id opens no hall.
		int hallId = 0;
		try {
			hallId = Integer.valueOf(shopId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (hallId != 0) {
			Intent intent = new Intent();
			intent.putExtra("hallId", hallId);
			intent.setClass(this, HallActivity.class);
			this.startActivity(intent);
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
		}
	}

	/*****
	 * 登录
	 */
	public void jumpToLogin() {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}

	public void jumpToQF() {
		Intent intent = new Intent();
		intent.setClass(this, QFActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}

	/****
	 * 投资
	 */
	public void jumpToTZ() {
		Intent intent = new Intent();
		intent.setClass(this, TZActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}

	/*****
	 * 融资
	 */
	public void jumpToRZ() {
		Intent intent = new Intent();
		intent.setClass(this, CprzPublishActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}
	
	public void jumpToZL() {
		Intent intent = new Intent();
		intent.setClass(this, Cpzl_Activity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}

	/******
	 * 联系我们
	 */
	public void jumpToContactUs() {
		Intent intent = new Intent();
		intent.setClass(this, ContactUs.class);
		startActivity(intent);
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}

	/******
	 * 到H5页面
	 * 
	 * @param jump_url
	 */
	public void jumpToWebView(String jump_url, String title) {
		// Null or empty URLs are ignored; the link and title travel to WebViewActivity as the url
		// and title extras.
		if (jump_url != null && !jump_url.equals("")) {
			intent.putExtra("url", jump_url);
			intent.putExtra("title", title);
			intent.setClass(this, WebViewActivity.class);
			this.startActivity(intent);
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
		}
	}

	/******
	 * 到默认浏览器
	 * 
	 * @param jump_url
	 */
	public void openUrl(String jump_url) {
		if (jump_url != null && !jump_url.equals("")) {
			// Hands the link to any app registered for the VIEW action on that URI.
			Intent browserIntent = new Intent("android.intent.action.VIEW",
					Uri.parse(jump_url));
			startActivity(browserIntent);
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
		}
	}

	/**
	 * Five exact codes open fixed screens, then prefixes are tried in the order s, p, h. The
	 * replace calls strip every occurrence of the letter, not just the first, so "s12" opens hall
	 * 12 and "p35" product 35; anything starting with h is passed whole as a web URL with an empty
	 * title, and an unmatched message is shown as a toast.
	 */
	public void jumpDetail(String msg) {
		if (msg != null && !msg.equals("")) {
			if (msg.equals("cprz")) {
				jumpToRZ();
			} else if (msg.equals("cpzl")) {
				jumpToZL();
			} else if (msg.equals("cptz")) {
				jumpToTZ();
			} else if (msg.equals("qfzq")) {
				jumpToQF();
			} else if (msg.equals("lxwm")) {
				jumpToContactUs();
			} else if (msg.startsWith("s")) {
				jumpToHall(msg.replace("s", ""));
			} else if (msg.startsWith("p")) {
				jumpToProduct(msg.replace("p", ""), false);
			} else if (msg.startsWith("h")) {
				jumpToWebView(msg,"");
			} else {
				showToast(msg);
			}
		}
	}

	public boolean isLogin() {
		user = getLoginUser();
		// Reloads the stored user first; an auth key of "0" counts as logged out.
		if (user.getAuthKey().equals("0")) {
			return false;
		}
		return true;
	}

	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	public void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}

	public UserInfo getLoginUser() {
		user = AccountUtils.getLoginUser(this);
		return user;
	}
	

	/**
	 * 打电话
	 */
	public void callPhone(String phone) {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
		// the call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		Uri data = Uri.parse("tel:" + phone);
		intent.setData(data);
		startActivity(intent);
		
	}

	@Override
	protected void onDestroy() {
		// Clears the memory cache of the shared ImageLoader singleton, so each destroyed screen
		// empties it for every screen still open.
		ImageLoader.getInstance().clearMemoryCache();
		super.onDestroy();
	}

	/**
	 * executeProxy starts the task only when NetUtil reports a network; otherwise it shows the
	 * no-network prompt and returns null, so callers must allow for a null task.
	 */
	protected abstract class MyHttpTask<Params> extends
			AsyncTask<Params, Void, Object> {
		public final AsyncTask<Params, Void, Object> executeProxy(
				Params... params) {
			if (NetUtil.checkNet(BaseActivity.this)) {
				return execute(params);
			} else {
				BaseActivity.this.promptManager.showNoNetWork();
			}
			return null;
		}
	}
}
