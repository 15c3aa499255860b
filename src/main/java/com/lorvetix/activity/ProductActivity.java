/*
 * Shows the detail screen for one product, whose id arrives in the intent extra "proid". onCreate
 * queues the detail request and onResume queues a review request, both tagged TAG and answered
 * through handler: message 10 goes to callbackgGetProductData, which stores product, homeBanners,
 * favorite and productReview and then fills the views through fillDate and initSlideImgs, and
 * message 7 refreshes the latest-comment area. onStop cancels every request tagged TAG, so
 * onRestart asks for the detail again if homeBanners is still null. The click handlers read the
 * loaded product to open the hall, dialer, chat, comments, share sheet or favorite request.
 */
package com.lorvetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lorvetix.R;
import com.lorvetix.bean.Favorite;
import com.lorvetix.bean.Product;
import com.lorvetix.bean.ProductReview;
import com.lorvetix.engine.ProductReviewEngine;
import com.lorvetix.engine.ProductsEngine;
import com.lorvetix.utils.AccountUtils;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 藏品详情
 */
public class ProductActivity extends BaseActivity implements BaseSliderView.OnSliderClickListener,
		ViewPagerEx.OnPageChangeListener {
	/**
	 * Serves both as log tag and as request-queue tag, so cancelRequests(TAG) in onStop drops
	 * every request this screen queued.
	 */
	public static final String TAG = ProductActivity.class.getSimpleName();

	/**
	 * Set to this in onCreate and used where an inner class needs the activity as context or
	 * listener.
	 */
	public Activity activity;

	@ViewInject(R.id.title)
	private TextView proTitle;

	@ViewInject(R.id.info)
	private TextView proInfo;

	@ViewInject(R.id.price)
	private TextView proPrice;

	// 详情部分

	/** 点赞 */
	@ViewInject(R.id.favorBtn)
	private ToggleButton favorBtn;

	@ViewInject(R.id.imageFlag)
	private ImageView imageFlag;
	/**
	 * Copied from the intent extra "flag" in onCreate; once the detail arrives it decides whether
	 * imageFlag is shown.
	 */
	boolean flag = false;

	/** 发布日期 */
	@ViewInject(R.id.publis_date)
	private TextView publis_date;

	/** 尺寸 */
	@ViewInject(R.id.size_tv)
	private TextView size_tv;

	@ViewInject(R.id.user_info)
	private LinearLayout user_info;

	/** 评论用户名称 */
	@ViewInject(R.id.user_name)
	private TextView user_name;

	/** 评论时间 */
	@ViewInject(R.id.user_time)
	private TextView user_time;

	/** 评论内容 */
	@ViewInject(R.id.commentText)
	private TextView commentText;

	/** 查看全部评论 */
	@ViewInject(R.id.more_btn)
	private Button more_btn;

	/** 评论总数 */
	@ViewInject(R.id.commentCount)
	private TextView commentCount;

	@ViewInject(R.id.backBtn)
	private ImageButton backBtn;

	@ViewInject(R.id.chatBtn)
	private Button chatBtn;

	@ViewInject(R.id.pageTitle)
	private TextView pageTitle;

	@ViewInject(R.id.enterHall)
	private Button enterHall;

	/**
	 * 进入展厅
	 * 
	 * @param v
	 */
	@OnClick(R.id.enterHall)
	public void onclickEnterHall(View v) {
		if (product != null) {
			Intent intent = new Intent();
			// The hall id passed on is the loaded product's supplier id.
			intent.putExtra("hallId", product.getSupplierId());
			intent.setClass(activity, HallActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
		}
	}

	@OnClick(R.id.backBtn)
	public void onclickBack(View v) {
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}

	@OnClick(R.id.callPhone)
	public void onclickCallPhone(View v) {
		// A logged-out user gets a toast and is sent to LoginActivity instead of the dialer.
		if (!isLogin()) {
			showToast("请您先登录");
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else {
			// A missing product or a blank phone number gives the toast; ACTION_DIAL only fills
			// the number in the dialer and places no call itself.
			if (product != null && !product.getTelPhone().trim().equals("")) {
				// 调用拨号界面，由用户点击拨打
				Intent intent = new Intent(Intent.ACTION_DIAL);
				Uri data = Uri.parse("tel:" + product.getTelPhone());
				intent.setData(data);
				startActivity(intent);
			} else {
				showToast("藏家未提供电话");
			}

		}
	}

	@OnClick(R.id.chatBtn)
	public void onclickChat(View v) {
		if (!isLogin()) {
			showToast(getString(R.string.login_hint));
		} else {
			// Passes the seller's nickname and user id, the product id and name, and the hall id
			// to ChatUI.
			Intent intent = new Intent();
			intent.setClass(this, ChatUI.class);
			intent.putExtra("nickname", product.getNickname());
			intent.putExtra("userId", product.getUserId());
			intent.putExtra("proid", product.getId());
			intent.putExtra("hallId", product.getSupplierId());
			intent.putExtra("proName", product.getName());
			startActivity(intent);
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
		}

	}

	/**
	 * 去结算
	 * 
	 * @param v
	 */
	@OnClick(R.id.buyBtn)
	public void onclickBuy(View v) {
		// Opens BuyActivity with no extras.
		Intent intent = new Intent();
		intent.setClass(this, BuyActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}

	/**
	 * 跳转到评论页
	 * 
	 * @param v
	 */
	@OnClick(R.id.more_btn)
	public void onclickMoreComment(View v) {
		// Blocked only when the user is logged out and the product has no comments: a logged-out
		// user can still open a product with 3 comments, and a logged-in user always gets through.
		if (!isLogin() && product.getCommentCount() <= 0) {
			showToast(getString(R.string.login_hint));
		} else {
			Intent intent = new Intent();
			intent.putExtra("proid", proid);
			intent.setClass(this, CommentActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
		}
	}

	/**
	 * 去分享
	 * 
	 * @param view
	 */
	@OnClick(R.id.shareBtn)
	private void onclickShare(View view) {
		// Uses product and homeBanners from the detail response. Before it arrives, product is an
		// empty Product and homeBanners is null, and there is nothing to share yet.
		if (homeBanners == null) {
			return;
		}
		// The same mobile detail link for this product id is used as title link, content link and
		// site link.
		String addr = Constants.IP + "/m/Product/Detail/" + product.getId();
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		// 分享标题
		oks.setTitle("『收藏兑线』 " +product.getName());
		// 标题的网络链接
		oks.setTitleUrl(addr);
		// The share text is the description with &nbsp; removed, cut to at most 30 characters. A
		// 45-character description keeps its first 30, and a 12-character one stays whole.
		String description = product.getDescription().replace("&nbsp;", "").trim();
		int length = description.length();
		int shareLength = length > 30 ? 30 : length;
		description = description.substring(0, shareLength);
		oks.setText("『收藏兑线』 " +description);
		// 图片
		String imgurlCover = homeBanners.get(0);
		// Each image path holds a "{0}" slot for a size prefix: "/p/{0}a.jpg" becomes Constants.IP
		// + "/p/T350X350_a.jpg".
		imgurlCover = imgurlCover.replace("{0}", "T350X350_");
		imgurlCover = Constants.IP + imgurlCover;
		oks.setImageUrl(imgurlCover);
		// 分享网络链接
		oks.setUrl(addr);
		// 对这条分享的评论
		oks.setComment("收藏兑线全国最大收藏平台");
		// 网站
		oks.setSite(getString(R.string.app_name));
		// 网站地址
		oks.setSiteUrl(addr);
		oks.show(this);
	}

	/**
	 * 点赞
	 * 
	 * @param view
	 */
	@OnClick(R.id.favorBtn)
	public void onclickFavor(View view) {
		if (!isLogin()) {
			showToast(getString(R.string.login_hint));
			// The toggle has already changed state when this runs, so it is set back to unchecked
			// for a logged-out user.
			favorBtn.setChecked(false);
		} else {
			ProductsEngine engine = new ProductsEngine();
			// Queued under TAG, so leaving the screen before the answer comes cancels it.
			JsonObjectRequest request = engine.doProductFav(handler, user, proid);
			AppController.getInstance().addToRequestQueue(request, TAG);
		}
	}

	Favorite favorite;
	ProductReview productReview;
	/**
	 * Starts as an empty Product so code that reads it before the detail response does not meet
	 * null.
	 */
	Product product = new Product();
	int proid;

	// 展馆Id
	int hallId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "initCreate!!!!!!!!");
		activity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product);
		// Read before any request is built, since the detail and favorite requests both send this
		// user.
		user = AccountUtils.getLoginUser(activity);
		mDemoSlider = (SliderLayout) findViewById(R.id.slider);
		// Kept hidden at first; initSlideImgs shows a still cover image and only later swaps in
		// the slider.
		mDemoSlider.setVisibility(View.INVISIBLE);
		// Must follow setContentView: the @ViewInject fields and @OnClick handlers are bound to
		// views of the layout set above.
		ViewUtils.inject(activity);
		Intent intent = getIntent();
		// A missing extra gives product id 0.
		proid = intent.getIntExtra("proid", 0);
		flag = intent.getBooleanExtra("flag", false);
		// 显示图片的配置
		imgOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.product_default)
				.showImageOnFail(R.drawable.product_default).showImageOnLoading(R.drawable.product_default)
				.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();
		// onResume runs after this and queues the comment request, so both requests are in flight
		// together.
		getProductData();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause!!!!!!!!!!!!!!");
		super.onPause();
		if (mDemoSlider != null) {
			// Paired with startAutoCycle in onResume, so the slider does not turn pages while the
			// screen is paused.
			mDemoSlider.stopAutoCycle();
		}
	}

	@Override
	protected void initCreate() {

	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume!!!!!!!!!!!!!!" + activity.toString());
		super.onResume();
		// Asked for on every resume, so a comment count or first comment that changed while the
		// screen was hidden is shown on return.
		getComment();
		if (mDemoSlider != null) {
			mDemoSlider.startAutoCycle();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A detail request that onStop cancelled before its answer came is sent again.
		if (homeBanners == null) {
			getProductData();
		}
	}

	private void getComment() {
		ProductReviewEngine engine = new ProductReviewEngine();
		// The handler routes its answer, message 7, to callbackGetProductReviewsByPId.
		JsonObjectRequest request = engine.getProductReviewsByPId(handler, proid, 1, 1);
		AppController.getInstance().addToRequestQueue(request, TAG);
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop!!!!!!!!!!!!!!");
		super.onStop();
		// 取消本页面发出的请求
		AppController.getInstance().cancelRequests(TAG);
	}

	@SuppressWarnings("unchecked")
	public void callbackgGetProductData(Message msg) {
		// The bundle key "response" holds a map with keys "product", "favorite" and
		// "productReview"; a null map means no product, so the screen shows a toast and closes.
		HashMap<String, Object> productInfo = (HashMap<String, Object>) msg.getData().getSerializable("response");
		// Closes the dialog opened in getProductData, in both branches.
		promptManager.closeProgressDialog();
		if (productInfo == null) {
			ToastUtil.showToast("藏品已下架");
			finish();
		} else {
			product = (Product) productInfo.get("product");
			// From here homeBanners is non-null, which onclickShare and onRestart read as "detail
			// loaded".
			homeBanners = product.getImgList();
			favorite = (Favorite) productInfo.get("favorite");
			productReview = (ProductReview) productInfo.get("productReview");
			// Must come after the assignments above, since fillDate and initSlideImgs read
			// product, homeBanners and productReview.
			fillDate();
			// The chat button is shown only once a product has been loaded.
			chatBtn.setVisibility(View.VISIBLE);
			if (flag) {
				imageFlag.setVisibility(View.VISIBLE);
			} else {
				imageFlag.setVisibility(View.GONE);
			}
		}
	}

	/** 查询评论列表 */
	public void callbackGetProductReviewsByPId(Message msg) {
		// A false result gives the same toast as a product that has been removed.
		boolean result = msg.getData().getBoolean("result");
		if (result) {

			String tmp = msg.getData().getString("response");
			JSONObject json = null;
			try {
				json = new JSONObject(tmp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Text that is not valid JSON leaves json null, and the comment views keep what they
			// had.
			if (json != null && json.length() != 0) {
				List<ProductReview> list = null;
				int list_count = 0;
				try {
					// If "commonlist" or "list_count" is missing, the exception is printed and
					// list_count stays 0, so the no-comment branch runs.
					JSONArray jsonArray = json.getJSONArray("commonlist");
					String resultContent = jsonArray.toString();
					list = JSON.parseArray(resultContent, ProductReview.class);
					list_count = json.getInt("list_count");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// With list_count 5 the header reads "评论5条" and the first item of the list fills
				// the name, time and text views.
				if (list_count > 0) {
					ProductReview peview = list.get(0);
					peview.getUserLogo();
					user_name.setText(peview.getUserNickName());
					user_time.setText(peview.getCreatedDate());
					commentText.setText(peview.getPeviewText());
					user_info.setVisibility(View.VISIBLE);
					commentText.setVisibility(View.VISIBLE);
					commentCount.setText("评论" + list_count + "条");
					more_btn.setText("查看全部评论");
				} else {
					user_info.setVisibility(View.GONE);
					commentText.setVisibility(View.GONE);
					more_btn.setText("我来评论");
				}
			}
		} else {
			showToast("藏品已下架");
		}
	}

	private void getProductData() {
		// Shown until callbackgGetProductData, which the handler reaches through message 10.
		promptManager.showCommonProgressDialog();
		ProductsEngine engine = new ProductsEngine();
		JsonObjectRequest request = engine.getProductByProId(handler, proid, user);
		AppController.getInstance().addToRequestQueue(request, TAG);
	}

	private void fillDate() {

		initSlideImgs();
		pageTitle.setText(product.getSupplierName());
		proTitle.setText(product.getName());
		// The description is HTML and is shown through Html.fromHtml; sharing strips only &nbsp;
		// from it.
		proInfo.setText(Html.fromHtml(product.getDescription()));
		proPrice.setText("参考价：" + product.getLowestsalepriceText());
		commentCount.setText("评论" + product.getCommentCount() + "条");
		publis_date.setText("发布日期：" + product.getAddeddate());
		// An empty size string clears the size line instead of showing the label alone.
		if (!product.getProdsize().equals("")) {
			size_tv.setText("尺寸：" + product.getProdsize());
		} else {
			size_tv.setText("");
		}

		// The same views are also written by callbackGetProductReviewsByPId, so whichever of the
		// two responses arrives later decides what is shown.
		if (product.getCommentCount() > 0) {
			productReview.getUserLogo();
			user_name.setText(productReview.getUserNickName());// 用户名称
			user_time.setText(productReview.getCreatedDate());// 时间
			commentText.setText(productReview.getPeviewText());// 评论
			user_info.setVisibility(View.VISIBLE);
			commentText.setVisibility(View.VISIBLE);
			more_btn.setText("查看全部评论");
		} else {
			user_info.setVisibility(View.GONE);
			commentText.setVisibility(View.GONE);
			more_btn.setText("我来评论");
		}

		// A product flag of 1 shows the favorite toggle as checked; any other value leaves it
		// unchecked.
		if (product.getFlag() == 1) {
			favorBtn.setChecked(true);
		} else {
			favorBtn.setChecked(false);
		}
	}

	@ViewInject(R.id.sliderCover)
	private ImageView sliderCover;
	/**
	 * Image paths from the detail response; null until it arrives.
	 */
	List<String> homeBanners;
	/**
	 * Looked up with findViewById in onCreate rather than injected.
	 */
	private SliderLayout mDemoSlider;
	DisplayImageOptions imgOptions;

	/**
	 * 初始化头部大图页
	 */
	public void initSlideImgs() {
		// Needs at least one banner; the first one is always shown as the still cover.
		String imgurlCover = homeBanners.get(0);
		imgurlCover = imgurlCover.replace("{0}", "T350X350_");
		imgurlCover = Constants.IP + imgurlCover;
		imageLoader.displayImage(imgurlCover, sliderCover, imgOptions, null);

		sliderCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				@SuppressWarnings("unchecked")
				ArrayList<String> list = (ArrayList<String>) product.getImgListSrc();
				intent.putExtra("urls", list);
				intent.putExtra("index", 0);
				intent.putExtra("proid", proid);
				intent.setClass(activity, GalleryUrlActivity.class);
				startActivity(intent);
			}
		});
		sliderCover.setVisibility(View.VISIBLE);
		mDemoSlider.setVisibility(View.INVISIBLE);
		// Clears slides from an earlier call so a reload does not add the images twice.
		mDemoSlider.removeAllSliders();
		// With one image only the still cover is shown; with two or more the slider is built
		// behind it.
		if (homeBanners.size() != 1) {
			mDemoSlider.setVisibility(View.INVISIBLE);
			// Zero duration and a stopped cycle keep the slider still while it is hidden behind
			// the cover.
			mDemoSlider.setDuration(0);
			mDemoSlider.stopAutoCycle();
			// 设置滚动圆点指示器
			mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
			// The activity field is cast back so this screen receives page changes and slide
			// clicks.
			mDemoSlider.addOnPageChangeListener((ProductActivity) activity);

			// 滚动动画
			mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);

			for (String imgurl : homeBanners) {
				DefaultSliderView textSliderView = new DefaultSliderView(activity);
				imgurl = imgurl.replace("{0}", "T350X350_");
				imgurl = Constants.IP + imgurl;
				// 设置描述 可忽略
				textSliderView.description("").image(imgurl).setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
						.setOnSliderClickListener((ProductActivity) activity);
				// add your extra information
				textSliderView.bundle(new Bundle());
				textSliderView.getBundle().putString("extra", "");
				mDemoSlider.addSlider(textSliderView);
			}
			// Starts on the first slide, matching the cover image it will replace.
			mDemoSlider.setCurrentPosition(0);
			// 延迟后以轮播替换封面图
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					sliderCover.setVisibility(View.GONE);
					mDemoSlider.setVisibility(View.VISIBLE);
					mDemoSlider.setDuration(6000);
					mDemoSlider.startAutoCycle();
				}
			}, 2000);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Page changes are only logged.
		Log.d(TAG, "Page Changed: " + position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onSliderClick(BaseSliderView slider) {
		Intent intent = new Intent();
		@SuppressWarnings("unchecked")
		ArrayList<String> list = (ArrayList<String>) product.getImgListSrc();
		intent.putExtra("urls", list);
		// The gallery opens on the slide that is showing when it is tapped.
		intent.putExtra("index", mDemoSlider.getCurrentPosition());
		intent.setClass(this, GalleryUrlActivity.class);
		startActivity(intent);
	}

	/**
	 * Made on the main thread with the activity, so the engines' answers are handled on the UI
	 * thread; message 7 carries reviews, 10 the detail, and any other code is ignored.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 7:
				callbackGetProductReviewsByPId(msg);
				break;
			case 10:
				callbackgGetProductData(msg);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The product id is written to the saved state under the key "proid".
		outState.putInt("proid", proid);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only logs; the request cancel has already run in onStop.
		Log.d(TAG, "mission complete！！！！");
	}

}
