/*
 * Shows a picture slider above a product list that is loaded in pages of 100. initCreate queues
 * two engine requests tagged with TAG, and both replies come back through handler. Message 23
 * carries a product page to fillListData, and message 26 carries JSON whose pic array feeds
 * initSlideImgs. Products are appended as freshly inflated rows to a LinearLayout inside a
 * ScrollView. Further pages come from the load button or from dragging to the bottom. pageIndex
 * and isLoading are the shared paging state: pageIndex is raised before each later request and
 * lowered again when a reply fails or onStop cancels it.
 */
package com.lorvetix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lorvetix.R;
import com.lorvetix.bean.Advertisement;
import com.lorvetix.bean.ProductSupplier;
import com.lorvetix.bean.SupplierList;
import com.lorvetix.engine.SupplierEngine;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own page-change and slider-click listener; initSlideImgs registers it on the
 * slider.
 */
public class TZActivity extends BaseActivity implements ViewPagerEx.OnPageChangeListener,BaseSliderView.OnSliderClickListener {
	@ViewInject(R.id.rightTextViewTxt)
	private TextView rightTextViewTxt;
	@ViewInject(R.id.leftTextViewTxt)
	private TextView leftTextViewTxt;
	@ViewInject(R.id.rightTextView)
	private TextView rightTextView;
	@ViewInject(R.id.leftTextView)
	private TextView leftTextView;
	@ViewInject(R.id.hall_background)
	private ImageView hall_background;
	@ViewInject(R.id.hall_title)
	private TextView hall_title;
	@ViewInject(R.id.hall_logo)
	private ImageView hall_logo;
	@ViewInject(R.id.hall_name)
	private TextView hall_name;
	@ViewInject(R.id.hall_info)
	private TextView hall_info;
	@ViewInject(R.id.hall_follow)
	private ToggleButton hall_follow;
	@ViewInject(R.id.arrow)
	private ImageView arrow;
	@ViewInject(R.id.sliderCover)
	private ImageView sliderCover;
	@ViewInject(R.id.slider)
    private SliderLayout mDemoSlider;
	@ViewInject(R.id.scrollview)
	private ScrollView scrollview;
	/**
	 * fillListData shows this once a short page marks the end of the list.
	 */
	@ViewInject(R.id.noMore)
	private LinearLayout noMore;
	/**
	 * The last page asked for. Its starting 1 matches the first request from getInitData, which
	 * passes 1 directly instead of reading this field.
	 */
	private int pageIndex = 1;
	/**
	 * A reply with fewer items than this is taken as the last page. With 40 items the load-more
	 * view is hidden, but with exactly 100 it stays, so a list that ends on a full page needs one
	 * more, shorter reply.
	 */
	private int pageSize = 100;
	/**
	 * True from getMoreData until its reply arrives or onStop runs. The scroll listener checks it
	 * so that one drag does not queue several pages. getInitData does not set it.
	 */
	public boolean isLoading = false;
	Button list_more_btn;
	ProgressBar list_progress;
	/**
	 * Holds the load button and progress bar. Once it is GONE, the scroll listener stops asking
	 * for pages.
	 */
	private View moreView;
	/**
	 * Rows are added to this LinearLayout one by one and never recycled, so every loaded product
	 * keeps its own view.
	 */
	@ViewInject(R.id.listView)
	private LinearLayout listView;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	@OnClick(R.id.backBtn)
	public void backBtnClick(View v){
		finish();
	  	overridePendingTransition(R.anim.tran_pre_in,R.anim.tran_pre_out);
	}
	/**
	 * pageIndex is raised before the request, so the first call asks for page 2 after the initial
	 * page 1. isLoading stops the scroll listener from firing repeats until the page arrives.
	 */
	private void getMoreData(){
		pageIndex++;
		isLoading = true;
		SupplierEngine ip = new SupplierEngine();
        JsonObjectRequest jsonObjReq = ip.getProductListByInvest(handler, pageSize, pageIndex);
        AppController.getInstance().addToRequestQueue(jsonObjReq, TAG);
	}
	/**
	 * The Handler is created on the thread that builds the activity, so these callbacks run on the
	 * UI thread and may touch views. Codes other than 23 and 26 are ignored.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 23:
				callbackGetProductsBySupplierId(msg);
				break;
			case 26:
				callbackCollectCoin(msg);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Every request this screen queues carries this tag, so onStop can cancel them all with one
	 * call.
	 */
	static final String TAG = TZActivity.class.getSimpleName(); 

	
	SupplierList hallData;
	int userId=0;
	int hallId;

	/**
	 * True means hall_info is collapsed to two lines; onclickHallInfo flips it.
	 */
	boolean showFull = true;
	
	@OnClick(R.id.hall_follow)
	public void setFavorites(View view){
		if(isLogin()){
			SupplierEngine ip = new SupplierEngine();
			// The favourite request sends user and hallId, and its reply goes to handler.
			JsonObjectRequest jsonObjReq = ip.doSupplierFav(handler,user,hallId);
		    AppController.getInstance().addToRequestQueue(jsonObjReq, TAG);  
		}else{
			showToast(getString(R.string.login_hint));
        	// A ToggleButton flips its checked state on click, so a guest's tap is undone here
        	// after the login hint.
        	hall_follow.setChecked(false);
		}
	}
	
	@Override
	protected void initCreate() {
		setContentView(R.layout.ui_hall_tz);
		ViewUtils.inject(this);

		moreView = findViewById(R.id.moredata);
        list_more_btn = (Button) moreView.findViewById(R.id.bt_load);
        list_progress = (ProgressBar) moreView.findViewById(R.id.pg);
        
        list_more_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// The button is swapped for the progress bar until callbackGetProductsBySupplierId
            	// swaps them back.
            	list_more_btn.setVisibility(View.GONE);
            	list_progress.setVisibility(View.VISIBLE);
                //获取数据     
            	getMoreData();  
            }
        });
        // Watches raw move events rather than scroll callbacks. Returning false lets the
        // ScrollView scroll as usual.
        scrollview.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
                  switch (event.getAction()) {
                  case MotionEvent.ACTION_MOVE:
                      int scrollY = scrollview.getScrollY();                                                                    
                      if(scrollY<=0){
                          Log.i("Main", "正在顶部"); 
                      }else if(scrollview.getChildAt(0).getMeasuredHeight() <=scrollY + scrollview.getHeight()){
                          Log.i("Main", "已经滚动到底部");                                                                      
                          Log.i("Main", "MeasuredHeight:"+scrollview.getMeasuredHeight()+",ScrollY:"+scrollY+",Height:"+scrollview.getHeight());                                                                       
                          // Skipped while a page is in flight or after the last page has hidden
                          // moreView. Unlike the button path, this path leaves the button and bar
                          // as they are.
                          if(!isLoading && moreView.getVisibility()!=View.GONE){                        	  
                        	  getMoreData();
                        	  Log.i("Main", "加载中...");                        	  			
                          } 
                      }
                      break;
                  }
                  return false;
			}
		});
        // Both requests are queued at once, and their replies reach handler in whatever order the
        // network returns them.
        getCountData();
        getInitData();
	}
	
	public void callbackCollectCoin(Message msg){
		String response = msg.getData().getString("response");
		// A failed request shows up here as a null response string.
		if(null == response){
			showToast("您的网络不太顺畅");
		}else{
			try {	
				JSONObject obj = new JSONObject(response);
				// org.json throws JSONException when pic is absent, so a reply without it ends in
				// the catch and no slider is shown.
				JSONArray array= obj.getJSONArray("pic");
				// initSlideImgs reads item 0 for the cover, so an empty array must not reach it.
				if(array != null && array.length()>0){
					List<Advertisement> imgList = JSON.parseArray(obj.getJSONArray("pic").toString(),
							   Advertisement.class);
					initSlideImgs(imgList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("TZAction",response);
			}
			Log.d(TAG, response);
		}
	}
	
	/**
	 * The reply is a serialized product list. On null, pageIndex goes back to the last page shown,
	 * so the next load asks for the failed page again.
	 */
	public void callbackGetProductsBySupplierId(Message msg){
	
		@SuppressWarnings("unchecked")
		List<ProductSupplier> result = (List<ProductSupplier>) (msg.getData().getSerializable("response"));
		// Cleared on both success and failure so that the next drag or tap can load again.
		isLoading = false;
		list_more_btn.setVisibility(View.VISIBLE);
		list_progress.setVisibility(View.GONE);
		if(result != null){			
        	fillListData(result);
		}else{
			// A failed page 3 moves pageIndex back to 2, so the next getMoreData asks for 3 again.
			// A failed first page takes it to 0, so the next load asks for 1.
			pageIndex--;
		}
	}
	@Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if(mDemoSlider!=null){
            mDemoSlider.startAutoCycle();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        if(mDemoSlider!=null){
            mDemoSlider.stopAutoCycle();
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        Log.d(TAG, "onStop");
        if(mDemoSlider!=null){
        	mDemoSlider.stopAutoCycle();
        }

        // Cancels every request queued with TAG, so no reply reaches this screen after it has
        // stopped. A page cancelled here is asked again by the next load.
        AppController.getInstance().cancelRequests(TAG);
        // Also restores the button and bar swapped in by the click, since no callback will arrive
        // to do it.
        if(isLoading){
        	isLoading = false;
        	pageIndex--;
        	list_more_btn.setVisibility(View.VISIBLE);
        	list_progress.setVisibility(View.GONE);
        }
    }
    public void initSlideImgs(List<Advertisement> imglist){

    		// The first picture is shown as a still cover while the slides are built.
    		imageLoader.displayImage(imglist.get(0).getFileUrl(), sliderCover, imgOptions,null);
    		
    		sliderCover.setVisibility(View.VISIBLE);
    		mDemoSlider.setVisibility(View.VISIBLE);
    		// Duration 0 and a stopped cycle keep the slider still until the delayed runnable
    		// below hands over from the cover.
    		mDemoSlider.setDuration(0);
	        mDemoSlider.stopAutoCycle();
	        
	        mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
	        mDemoSlider.addOnPageChangeListener(this);
	        mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);

	        for(Advertisement advertisement:imglist){
	            DefaultSliderView textSliderView = new DefaultSliderView(this);
	            // initialize a SliderLayout
	            String imgurl = advertisement.getFileUrl();
	            
	            textSliderView
	                    .description("")
	                    .image(imgurl)
	                    .setScaleType(BaseSliderView.ScaleType.CenterCrop)
	                    .setOnSliderClickListener(this);

	            // Each slide carries its link in its bundle under extra, which onSliderClick reads
	            // back.
	            textSliderView.bundle(new Bundle());
	            textSliderView.getBundle()
	                    .putString("extra", advertisement.getLinkUrl());

	            mDemoSlider.addSlider(textSliderView);
	        }
	        mDemoSlider.setCurrentPosition(0);
	       
	        // After 2000 ms the cover is hidden and auto cycling starts with a duration of 6000.
	        // The Handler is made on the UI thread, so the runnable runs there.
	        new Handler().postDelayed(new Runnable() {
	         @Override
		     public void run() {
	        	sliderCover.setVisibility(View.GONE);
	        	mDemoSlider.setDuration(6000);
	        	mDemoSlider.startAutoCycle();
		     }
	        }, 2000);
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
    	// Passes the link that initSlideImgs stored under extra to jumpDetail.
    	String data = (String)slider.getBundle().get("extra");
    	jumpDetail(data);
    }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "Page Changed: " + position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
	
	/**
	 * 初始化列表
	 */
	private void getInitData(){
        //异步请求数据
		SupplierEngine ip = new SupplierEngine();
        // Passes page 1 directly and leaves pageIndex at 1, so getMoreData next asks for 2.
        JsonObjectRequest jsonObjReq = ip.getProductListByInvest(handler, pageSize, 1);
        AppController.getInstance().addToRequestQueue(jsonObjReq, TAG);  
	}
	
	private void getCountData(){
		SupplierEngine ip = new SupplierEngine();
        JsonObjectRequest jsonObjReq = ip.getInvestBalance(handler);   
        AppController.getInstance().addToRequestQueue(jsonObjReq, TAG);  
        
	}

	/**
	 * 打开规则页面
	 */
	@OnClick(R.id.leftTextView)
	private void onclickGuiZeBtn(View view){
		jumpToWebView(Constants.TOUZI_URL, "规则");
    }
 
    int lines=0;
    @OnClick(R.id.hall_info)
    public void onclickHallInfo(View v){
    	// Only text longer than two lines toggles. Each tap switches between lines lines with the
    	// up arrow and two lines with the down arrow.
    	if(lines>2){
    		if(showFull){
    			showFull = false;
	    		hall_info.setLines(lines);
	    		arrow.setImageResource(R.drawable.back_arrow_up);
    		}else{
    			showFull = true;
	    		hall_info.setLines(2);
	    		arrow.setImageResource(R.drawable.back_arrow1);
    		}
    	}
    }
    /**************************载入列表数据*********************************/
	DisplayImageOptions imgOptions_head = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.product_default)
	.showImageOnFail(R.drawable.product_default).showImageOnLoading(R.drawable.product_default)
	.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565).build();
	/**
	 * Both option sets decode with an integer sample size into RGB_565, which uses half the bytes
	 * per pixel of ARGB_8888, and cache in memory and on disc. This set has no loading
	 * placeholder, but resetViewBeforeLoading clears the view first.
	 */
	DisplayImageOptions imgOptions_bg = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.exhibition_default)
	.showImageOnFail(R.drawable.exhibition_default)
	.resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565).build();
    public void fillListData(List<ProductSupplier> list){
    	LayoutInflater mInflater = LayoutInflater.from(this);
    	// Checked before any rows are added, so the end-of-list state is shown even when a page is
    	// empty.
    	if(list.size()<pageSize){
    		moreView.setVisibility(View.GONE);
    		noMore.setVisibility(View.VISIBLE);
    		isLoading = false;
    	}
    	
		// Rows are appended below earlier pages. Nothing here clears listView, so a repeated page
		// would appear twice.
		for (int i = 0; i < list.size(); i++) {
			TZActivity.ViewHolder holder = new TZActivity.ViewHolder();
			View convertView = mInflater.inflate(R.layout.item_tz_row, null);
			listView.addView(convertView);
			// 获得控件对象
			holder.product_img = (ImageView) convertView
					.findViewById(R.id.product_img);
			holder.product_name = (TextView) convertView
					.findViewById(R.id.product_name);
			holder.lowestsaleprice = (TextView) convertView
					.findViewById(R.id.lowestsaleprice);
			holder.lowestsalepriceTxt = (TextView) convertView
					.findViewById(R.id.lowestsalepriceTxt);
			holder.timeLimit = (TextView) convertView
					.findViewById(R.id.timeLimit);
			holder.timeLimitTxt = (TextView) convertView
					.findViewById(R.id.timeLimitTxt);
			holder.proportion = (TextView) convertView
					.findViewById(R.id.proportion);
			holder.proportionTxt = (TextView) convertView
					.findViewById(R.id.proportionTxt);
			holder.sell = (TextView) convertView
					.findViewById(R.id.sell);
			holder.sellOut = (TextView) convertView
					.findViewById(R.id.sellOut);
			
			
			
			final ProductSupplier product = list.get(i);
			// 设置
		    String img= null;
		    
		    // The {0} marker in the image path is replaced by the T350X350_ prefix before loading.
		    img = product.getImg().replace("{0}","T350X350_");
		    imageLoader.displayImage(img,holder.product_img,imgOptions,null); 
			holder.product_name.setText(product.getName());

			// Status 1 shows the price and the sell label. Any other status shows dashes and the
			// sellOut label.
			if(product.getStatus()==1 ){
				holder.lowestsaleprice.setText(String.valueOf(product.getLowestsalepriceTextNoRMB()));
				holder.sell.setVisibility(View.VISIBLE);
			}else{
				holder.lowestsaleprice.setText("------");
				holder.sellOut.setVisibility(View.VISIBLE);
			}
			holder.lowestsalepriceTxt.setText(product.getLowestsalepriceTxt()+product.getLowestsalepriceRMB());
			holder.timeLimit.setText(product.getTimeLimit());
			holder.timeLimitTxt.setText(product.getTimeLimitTxt());
			holder.proportion.setText(product.getProportion());
			holder.proportionTxt.setText(product.getProportionTxt());
			// Copied into final locals so the click listener captures this row's ids.
			final int id = product.getId();
			final int ipid = product.getIpid();
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.putExtra("proid", id);
					intent.putExtra("ipid", ipid);
					intent.setClass(TZActivity.this, ProductTZActivity.class);
					TZActivity.this.startActivity(intent);
					overridePendingTransition(R.anim.tran_next_in,R.anim.tran_next_out);
				}
			});
			 
	    }
    }
    
	/**
	 * Holds one row's views only while that row is filled. It is never stored as a tag, since rows
	 * are not reused.
	 */
	public final class ViewHolder {
		public ImageView product_img;
		public TextView product_name;
		public TextView lowestsaleprice;
		public TextView lowestsalepriceTxt;
		public TextView timeLimit;
		public TextView timeLimitTxt;
		public TextView proportion;
		public TextView proportionTxt;
		public TextView sell;
		public TextView sellOut;
	}
}
