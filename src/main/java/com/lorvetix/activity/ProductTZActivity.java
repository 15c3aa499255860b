/*
 * Shows one product's detail screen, loaded by the ipid passed in the launching intent.
 * getProductData queues a Volley request built by ProductReviewEngine around handler, and handler
 * sends what 25 to callbackgGetProductData. That method parses the JSON into product,
 * productReview and homeBanners, then fillDate fills the views and initSlideImgs sets up the cover
 * image and slider. Click handlers read product, and most do nothing until it has loaded; buy,
 * chat and dial need a logged-in user. onStop cancels requests tagged TAG and clears the slider,
 * and onRestart either reloads the detail or rebuilds the slides.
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
import com.lorvetix.utils.AccountUtils;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投资按钮被点击 去投资
 */
public class ProductTZActivity extends BaseActivity implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener {

    /**
     * Also the tag that getProductData queues its request under, so onStop can cancel it with
     * cancelRequests(TAG).
     */
    public static final String TAG = ProductTZActivity.class.getSimpleName();
    /**
     * Set to this in onCreate; inner listeners use it as the Intent context and as the slider's
     * listener.
     */
    public Activity activity;
    /**
     * Looked up with findViewById rather than injected, and kept INVISIBLE so sliderCover shows
     * first.
     */
    private SliderLayout mDemoSlider;
    
    /**
     * The annotated views are bound by ViewUtils.inject in onCreate and are null before that call.
     */
    @ViewInject(R.id.title)
    private TextView proTitle;
    @ViewInject(R.id.info)
    private TextView proInfo;
    @ViewInject(R.id.price)
    private TextView proPrice;
    @ViewInject(R.id.timeLimit)
	private TextView timeLimit;
	@ViewInject(R.id.timeLimitTxt)
	private TextView timeLimitTxt;
	@ViewInject(R.id.proportion)
	private TextView proportion;
	@ViewInject(R.id.proportionTxt)
	private TextView proportionTxt;

    @ViewInject(R.id.commentCount)
    private TextView commentCount;
    
    @ViewInject(R.id.sliderCover)
    private ImageView sliderCover;
    
    @ViewInject(R.id.pageTitle)
    private TextView pageTitle;
    @ViewInject(R.id.chatBtn)
    private Button chatBtn;
    @ViewInject(R.id.buy_btn)
    private Button buy_btn;
    @ViewInject(R.id.more_btn)
    private Button more_btn;
    @ViewInject(R.id.user_info)
    private LinearLayout user_info;
    @ViewInject(R.id.favorBtn)
    private ToggleButton favorBtn;
    
    @ViewInject(R.id.commentText)
    private TextView commentText;
    
    @ViewInject(R.id.user_name)
    private TextView user_name;
    @ViewInject(R.id.user_time)
    private TextView user_time;
    
    @ViewInject(R.id.backBtn)
    private ImageButton backBtn;
    
    @ViewInject(R.id.enterHall)
    private Button enterHall;
    
    /**
     * Status 2 counts as sold out, the same status for which fillDate greys this button. Otherwise
     * a logged-in user goes to ProductTZBookActivity with the first image (only if the list has
     * one), name, userCount, price text, product id and ipid.
     */
    @OnClick(R.id.buy_btn)
    public void onclickBuy(View v) {
        if(product != null) {
        	if(product.getStatus() == 2) {
        		showToast("抢光了");
        	}else {
        		if(!this.isLogin()){
            		showToast("请您先登录");
        			Intent intent = new Intent(this, LoginActivity.class);
                	startActivity(intent);
        		}else {
	                Intent intent = new Intent();
	                intent.setClass(this, ProductTZBookActivity.class);
	                if(product.getImgList().size() > 0) {
	                	intent.putExtra("imgs",product.getImgList().get(0));
	                }
	                intent.putExtra("title", product.getName());
	                // The "userCount" string from the detail response; empty until a response is
	                // parsed.
	                intent.putExtra("userCount", userCount);
	                intent.putExtra("price", product.getLowestsalepriceText());
	                intent.putExtra("proid", product.getId());
	                intent.putExtra("ipid", ipid);
	                startActivity(intent);
	                overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
        		}
	        }
        }
        
    }
    
    @OnClick(R.id.chatBtn)
    public void onclickChat(View v) {
    	// Login is checked before product, so a logged-in tap before the detail loads does
    	// nothing.
    	if(!this.isLogin()){
    		showToast("请您先登录");
			Intent intent = new Intent(this, LoginActivity.class);
	    	startActivity(intent);
    	}else if(product != null){
    		Intent intent = new Intent();
            intent.setClass(this, ChatUI.class);
            intent.putExtra("nickname",product.getNickname());
            intent.putExtra("userId", 240);
            intent.putExtra("nickname", "在线咨询");
            intent.putExtra("proid", product.getId());
            intent.putExtra("hallId", product.getSupplierId());
            intent.putExtra("proName", product.getName());
            startActivity(intent);
            overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    	}
    	
    }
    
    @OnClick(R.id.shareBtn)
	private void onclickShare(View view) {
		
		// Needs the product to be loaded; a tap before the load completes does nothing.
		if(product == null) {
			return;
		}
		// The same url serves as the title link, the share link and the site url below.
		String url = Constants.IP+"/m/Product/Detail/"+product.getId();
		
		// The SDK is initialised on every tap, before the OnekeyShare is built.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// title标题
		oks.setTitle("『收藏兑线』 " + product.getName());
		// titleUrl是标题的网络链接
		oks.setTitleUrl(url);
		// text是分享文本，取描述的前30个字
		String sub = product.getDescription().replace("&nbsp;", "").trim();
		// Keeps at most the first 30 chars of the description, with "&nbsp;" removed and trimmed;
		// shorter text is used whole.
		sub = sub.substring(0, sub.length()>30 ? 30 : sub.length());
		oks.setText("『收藏兑线』 " + sub);
		// 分享图片地址
		if(!homeBanners.isEmpty()) {
			// Each image path holds a "{0}" placeholder that becomes the size prefix, and then
			// Constants.IP is prepended: "/p/{0}a.jpg" gives Constants.IP + "/p/T350X350_a.jpg".
			// initSlideImgs builds its urls the same way.
			String imgurl = homeBanners.get(0).replace("{0}","T350X350_");
			imgurl = Constants.IP+imgurl;
			oks.setImageUrl(imgurl);
		}
		// 分享链接
		oks.setUrl(url);
		// comment是我对这条分享的评论
		oks.setComment("收藏兑线全国最大收藏平台");
		// site是分享此内容的网站名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址
		oks.setSiteUrl(url);
		oks.show(this);
		
	}
    
    @OnClick(R.id.backBtn)
    public void onclickBack(View v) {
        // The transition is set right after finish so the backward animation applies to this
        // close.
        this.finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }
    
    @OnClick(R.id.callPhone)
    public void onclickCallPhone(View v) {
    	if(!this.isLogin()){
    		showToast("请您先登录");
			Intent intent = new Intent(this, LoginActivity.class);
	    	startActivity(intent);
    	}else{
    		// ACTION_DIAL only opens the dialer with the number filled in; the user still places
    		// the call.
    		Intent intent = new Intent(Intent.ACTION_DIAL);  
            Uri data = Uri.parse("tel:" + Constants.PHONE_QF);  
            intent.setData(data);  
            startActivity(intent);
    	}
    }
    
    @OnClick(R.id.more_btn)
    public void onclickMoreComment(View v) {
    	// The comment list is blocked only when the user is logged out and the product has no
    	// comments (or has not loaded); a logged-out user can still read existing ones.
    	if(!isLogin() && (product == null || product.getCommentCount() <= 0)){
    		showToast(getString(R.string.login_hint));
    	}else {
    		Intent intent = new Intent();
            // Sends the proid field from the launching intent (0 if absent), not product.getId()
            // as onclickBuy does.
            intent.putExtra("proid", proid);
    		intent.setClass(this, CommentActivity.class);
    		startActivity(intent);
    		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    	}
    }
    
    /**
     * Stays null until callbackgGetProductData parses a detail; the click handlers and onRestart
     * test it.
     */
    Product product = null;
    /**
     * The review that fillDate shows when the product has comments.
     */
    ProductReview productReview;
    Favorite favorite;
    /**
     * The same list object as product.getImgList(), not a copy.
     */
    List<String> homeBanners;
    /**
     * Both come from the launching intent and default to 0; only ipid goes into the detail
     * request.
     */
    int proid;
    int ipid;
    /**
     * Built once in onCreate. The loading, empty and failure images are all the same default
     * drawable, and RGB_565 with IN_SAMPLE_INT decodes smaller bitmaps.
     */
    DisplayImageOptions imgOptions;
    @OnClick(R.id.enterHall)
    public void onclickEnterHall(View v) {
    	// The supplier id of the loaded product is passed as hallId.
    	if(product != null) {
	    	Intent intent = new Intent();
			intent.putExtra("hallId", product.getSupplierId());
			intent.setClass(activity, HallActivity.class);
    		startActivity(intent);
    		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    	}
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "initCreate!!!!!!!!");
        activity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_tz);
        // Read before getProductData, which sends user with the request.
        user = AccountUtils.getLoginUser(activity);

        mDemoSlider = (SliderLayout) findViewById(R.id.slider);
        // Stays hidden until initSlideImgs decides whether there are enough images for slides.
        mDemoSlider.setVisibility(View.INVISIBLE);
        
        // Runs after setContentView so the annotated ids can be found in the inflated layout.
        ViewUtils.inject(activity);
        
        Intent intent = getIntent();
        proid = intent.getIntExtra("proid", 0);
        ipid = intent.getIntExtra("ipid", 0);
        
        imgOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.product_default)
		.showImageOnFail(R.drawable.product_default)
		.showImageOnLoading(R.drawable.product_default)
		.resetViewBeforeLoading(true).cacheInMemory(true)
		.cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
         
        // Starts the asynchronous load; views are filled later, when handler gets the response.
        getProductData();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause!!!!!!!!!!!!!!");
        super.onPause();
    }

    @Override
    protected void initCreate() {
        
    }
    
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume!!!!!!!!!!!!!!" + activity.toString());
        
        super.onResume();
        
    }
    
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop!!!!!!!!!!!!!!");
        super.onStop();
        // Clears the slides and stops cycling so nothing animates while the activity is hidden;
        // onRestart refills the slider, or asks again for a detail whose request this cancels.
        if(mDemoSlider != null){
        	mDemoSlider.removeAllSliders();
            mDemoSlider.stopAutoCycle();
        }
        // Drops a pending detail request, so its callback never runs and product can stay null.
        AppController.getInstance().cancelRequests(TAG);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A null product means no detail was parsed, for example because onStop cancelled the
        // request. Otherwise only the slides that onStop removed are rebuilt.
        if(product == null) {
        	getProductData();
        }else {
        	initSlideImgs();
        }
    }
    
 // myHandler
 	public Handler handler = new Handler() {
 		@Override
 		public void handleMessage(Message msg) {
 			super.handleMessage(msg);
 			// Only what 25 is acted on; other messages are ignored.
 			switch (msg.what) {
 			case 25:
 				callbackgGetProductData(msg);
 				break;

 			default:
 				break;
 			}
 		}
 	};
 	String userCount = "";
 	/**
 	 * An empty or null response, a JSON error, or a null parse result each close the progress
 	 * dialog and finish. A null result also shows a toast first. On success product, productReview
 	 * and homeBanners are set before fillDate reads them.
 	 */
 	public void callbackgGetProductData(Message msg) {
		String str = msg.getData().getString("response");
		try {
			if (str != null && !str.equals("")) {
				JSONObject json = new JSONObject(str);
				// userCount is read before "product", so if "userCount" is absent the
				// JSONException skips the product entirely and the screen closes.
				userCount = json.getString("userCount");
				JSONObject productInfo = json.getJSONObject("product");
				if(productInfo == null) {
    				promptManager.closeProgressDialog();
    				finish();
				}else {
					Product result = JSON.parseObject(productInfo.toString(), Product.class);
    				if(result == null) {
    					promptManager.closeProgressDialog();
    					ToastUtil.showToast("藏品已下架");
    					finish();
    				}else {
    					product = result;
    					// Read with optString, so a missing "productreview" key does not throw as
    					// a missing "userCount" or "product" does.
    					productReview = JSON.parseObject(json.optString("productreview"), ProductReview.class);
    					// homeBanners is the product's own image list; the slider and share read
    					// its index 0 only when it is not empty.
    					homeBanners = product.getImgList();
						fillDate();
    					promptManager.closeProgressDialog();
    				}
				}
			} else {
				promptManager.closeProgressDialog();
				finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			promptManager.closeProgressDialog();
			finish();
		}
	}
 	
 	/**
 	 * Expects a boolean "result" and a JSON "response" holding a "commonlist" array and
 	 * "list_count". An empty JSON object leaves the views as they are. If parsing fails,
 	 * list_count stays 0 and the no-comment layout is shown.
 	 */
 	public void callbackGetProductReviewsByPId(Message msg) {
		boolean result = msg.getData().getBoolean("result");
		if (!result){
			showToast("藏品已下架");
		}else{
			String tmp =  msg.getData().getString("response");
			JSONObject json = null;
			try {
				json = new JSONObject(tmp);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if(json == null){
				return;
			}
			if(json.length() == 0){
				// 无评论数据时不处理
			}else{
				List<ProductReview> list = null;
				int list_count = 0;
				try {
					JSONArray  jsonArray =  json.getJSONArray("commonlist");
					String resultContent = jsonArray.toString() ;
					list = JSON.parseArray(resultContent, ProductReview.class);
					list_count = json.getInt("list_count");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// With list_count 3 the first review is shown, the count reads "评论3条" and more_btn
				// invites the full list, as in fillDate.
				if(list_count>0){
					ProductReview peview = list.get(0);
					peview.getUserLogo();
					user_name.setText(peview.getUserNickName());
					user_time.setText(peview.getCreatedDate());
					commentText.setText(peview.getPeviewText());
					user_info.setVisibility(View.VISIBLE);
					commentText.setVisibility(View.VISIBLE);
					commentCount.setText("评论"+list_count+"条");
					more_btn.setText("查看全部评论");
				}else{
					user_info.setVisibility(View.GONE);
					commentText.setVisibility(View.GONE);
					more_btn.setText("我来评论");
				}
			}
			
		}
	}
    
    // request the product detail
    private void getProductData() {
        // The dialog opened here is closed in every path of callbackgGetProductData.
        promptManager.showCommonProgressDialog();
        // The engine builds the request from handler, ipid and user; it is queued under TAG so
        // onStop can cancel it.
        ProductReviewEngine engine = new ProductReviewEngine();
        JsonObjectRequest request = engine.getProductDetailByInvest(handler, ipid,user);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }
    
    /**
     * Runs only after product and productReview are set. Status 1 shows the sale price text.
     * Status 2 greys buy_btn and shows the RMB price followed by dashes. Any other status leaves
     * the price as the layout has it.
     */
    private void fillDate() {
    	initSlideImgs();
        pageTitle.setText(product.getSupplierName());
    	proTitle.setText(product.getName());
    	
    	proInfo.setText(Html.fromHtml(product.getDescription()));
        commentCount.setText("评论"+product.getCommentCount()+"条");

	 	proportionTxt.setText(product.getProportionTxt());
	 	timeLimitTxt.setText(product.getTimeLimitTxt());
	 	timeLimit.setText(product.getTimeLimit());
	 	proportion.setText(product.getProportion());

        if(product.getStatus() == 1) {
	    	proPrice.setText(product.getLowestsalepriceTxt()+"："+product.getLowestsalepriceText());
        }else if(product.getStatus() == 2) {
        	buy_btn.setBackgroundColor(getResources().getColor(R.color.text_more));
        	buy_btn.setText("抢光了");
        	proPrice.setText(product.getLowestsalepriceTxt()+"："+product.getLowestsalepriceRMB() + "------");
        }
        
        // Uses the productReview parsed with the product; no separate request is made here.
        if(product.getCommentCount()>0){
        	productReview.getUserLogo();
			user_name.setText(productReview.getUserNickName());
			user_time.setText(productReview.getCreatedDate());
			commentText.setText(productReview.getPeviewText());
			user_info.setVisibility(View.VISIBLE);
			commentText.setVisibility(View.VISIBLE);
			more_btn.setText("查看全部评论");
		}else{
			user_info.setVisibility(View.GONE);
			commentText.setVisibility(View.GONE);
			more_btn.setText("我来评论");
		}
        
        // Only flag 1 checks the favourite toggle; every other value clears it.
        if(product.getFlag() == 1){
        	favorBtn.setChecked(true);
        }else{
        	favorBtn.setChecked(false);
        }
       
    }
    /**
     * Called from fillDate and onRestart. It shows the first image as a static cover that opens
     * the gallery at index 0. With two or more images it builds one slide per banner; after 2000
     * ms it hides the cover and starts cycling every 6000 ms. With 3 images the cover stays for 2
     * s, then 3 slides rotate.
     */
    public void initSlideImgs() {
    	// A product without images keeps the layout's default cover.
    	if(homeBanners.isEmpty()) {
    		return;
    	}
    	// 设置封面图片
    	String imgurl = homeBanners.get(0).replace("{0}","T350X350_");
    	imgurl = Constants.IP+imgurl;
    	imageLoader.displayImage(imgurl, sliderCover, imgOptions, null);
    	sliderCover.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				ArrayList<String> list=(ArrayList<String>) product.getImgListSrc();
				intent.putExtra("urls",list);
				intent.putExtra("index",0);
				intent.putExtra("proid", proid);
				intent.setClass(activity, GalleryUrlActivity.class);
				startActivity(intent);
			}
    	});
    	sliderCover.setVisibility(View.VISIBLE);
    	mDemoSlider.setVisibility(View.INVISIBLE);
        // Clears old slides so a second call from onRestart does not add duplicates.
        mDemoSlider.removeAllSliders();
        // A single image keeps only the static cover. A size of 0 never gets here, since it
        // returns above.
        if(homeBanners.size() != 1){
        	mDemoSlider.setVisibility(View.INVISIBLE);
        	// A duration of 0 and a stopped cycle keep the slider still while it is hidden behind
        	// the cover.
        	mDemoSlider.setDuration(0);
        	mDemoSlider.stopAutoCycle();
        	mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        	// The cast holds because activity is this, which implements both listener interfaces.
        	mDemoSlider.addOnPageChangeListener((ProductTZActivity) activity);
        	mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);
	        for(String banner : homeBanners){
	        	final DefaultSliderView textSliderView = new DefaultSliderView(activity);
	        	imgurl = banner.replace("{0}","T350X350_");
	        	imgurl = Constants.IP+imgurl;
	            textSliderView
	            .description("")
	            .image(imgurl)
	            .setScaleType(BaseSliderView.ScaleType.FitCenterCrop)
	            .setOnSliderClickListener((ProductTZActivity) activity);
	
	            //add your extra information
	            textSliderView.bundle(new Bundle());
	            textSliderView.getBundle()
	            .putString("extra", "");
	
	            mDemoSlider.addSlider(textSliderView);
	        }
	        mDemoSlider.setCurrentPosition(0);
	        // 延迟后用轮播替换封面图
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
    public void onSliderClick(BaseSliderView slider) {
    	// Opens the gallery at the slider's current position, so it starts on the image shown;
    	// unlike the cover click, no proid extra is sent.
    	Intent intent = new Intent();
		ArrayList<String> list=(ArrayList<String>) product.getImgListSrc();
    	intent.putExtra("urls",list);
    	intent.putExtra("index",mDemoSlider.getCurrentPosition());
		intent.setClass(this, GalleryUrlActivity.class);
		startActivity(intent);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
         super.onRestoreInstanceState(savedInstanceState);
        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "proid" key as the launching intent's extra.
        outState.putInt("proid", proid);
        super.onSaveInstanceState(outState);
    }

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "mission complete！！！！");
    }
}
