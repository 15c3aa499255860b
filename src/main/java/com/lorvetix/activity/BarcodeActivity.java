/*
 * Shows a download barcode and opens a one-tap share panel, filled with a fixed title, text, image
 * and link, when the barcode or the share button is tapped.
 */
package com.lorvetix.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lorvetix.R;

public class BarcodeActivity extends BaseActivity {


	@ViewInject(R.id.barcode)
	private ImageView barcode;
	
	@ViewInject(R.id.shareBtn)
	private Button shareBtn;

	/**
	 * Bound from the layout; closes the screen with the backward slide animation.
	 */
	public void goBack(View view) {
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}


	@Override
	protected void initCreate() {
		setContentView(R.layout.barcode);
		ViewUtils.inject(this);
	}

	
	/**
	 * Both the share button and the barcode image route here; the share SDK is initialised on
	 * every tap before the panel is built, and the same download link serves as title link,
	 * content link and site link.
	 */
	@OnClick({R.id.shareBtn,R.id.barcode})
	public  void showShare(View v) {
		String url="http://www.shop.example/Download/QrDownUrl";
		 ShareSDK.initSDK(this);
		 OnekeyShare oks = new OnekeyShare();
		 //关闭sso授权
		 oks.disableSSOWhenAuthorize();
		
		 // 分享标题
		 oks.setTitle("稀世珍品尽在『收藏兑线』");
		 // 标题的网络链接
		 oks.setTitleUrl(url);
		 // 分享文本
		 oks.setText("收藏兑线-中国最大的移动互联网收藏品平台。提供服务：藏品定制，三维展示，网上拍卖，防伪查询，在线装裱，质押融资...");
		 // 分享图片
		 oks.setImageUrl("http://img.shop.example/image/view/app_icons/32be982db3cdf66d6a6a2752fe84dde2/120");
		 // 分享链接
		 oks.setUrl(url);
		 // 对这条分享的评论
		 oks.setComment("收藏兑线全国最大收藏平台");
		 // 分享此内容的网站名称
		 oks.setSite(getString(R.string.app_name));
		 // 分享此内容的网站地址
		 oks.setSiteUrl(url);
		
		 // 启动分享GUI
		 oks.show(this);
	}
}
