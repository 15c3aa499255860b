/*
 * Shows a grid of reimbursable products under summary figures and an optional image slider, all
 * loaded from the server. At creation two requests go through SupplierEngine into the shared
 * request queue, both tagged with TAG so onStop can cancel them. Responses return through the
 * handler: code 26 fills the summary and banner, and code 23 appends a product page. Further pages
 * are fetched by the "more" button or by dragging to the bottom of the scroll view, and isLoading
 * stops overlapping requests.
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
 * 报销产品列表页
 */
public class QFActivity extends BaseActivity implements ViewPagerEx.OnPageChangeListener, BaseSliderView.OnSliderClickListener {
	/**
	 * Used as the request-queue tag; onStop cancels every queued request carrying it.
	 */
	final static String TAG = QFActivity.class.getSimpleName();
	
	/**
	 * Sent as the supplier id in the favourite request made by setFavorites.
	 */
	int hallId;
	
	@ViewInject(R.id.hall_title)
	private TextView hall_title;
	@ViewInject(R.id.hall_info)
	private TextView hall_info;
	@ViewInject(R.id.hall_logo)
	private ImageView hall_logo;
	@ViewInject(R.id.hall_name)
	private TextView hall_name;
	@ViewInject(R.id.hall_background)
	private ImageView hall_background;
	@ViewInject(R.id.hall_follow)
	private ToggleButton hall_follow;
	@ViewInject(R.id.slider)
	private SliderLayout mDemoSlider;
	@ViewInject(R.id.sliderCover)
	private ImageView sliderCover;
	@ViewInject(R.id.arrow)
	private ImageView arrow;
	@ViewInject(R.id.leftTextView)
	private TextView leftTextView;
	@ViewInject(R.id.rightTextView)
	private TextView rightTextView;
	@ViewInject(R.id.leftTextViewTxt)
	private TextView leftTextViewTxt;
	@ViewInject(R.id.rightTextViewTxt)
	private TextView rightTextViewTxt;
	@ViewInject(R.id.listView)
	private LinearLayout listView; 
	@ViewInject(R.id.scrollview)
	private ScrollView scrollview;
	@ViewInject(R.id.noMore)
	private LinearLayout noMore;
	
	/**
	 * Last page requested. getInitData asks for page 1 directly, and getMoreData increments before
	 * asking, so the first extra request is page 2.
	 */
	private int pageIndex = 1;
	/**
	 * A page with fewer items than this marks the end of the list in fillListData. 18 is a
	 * multiple of three, so a full page fills exactly six rows.
	 */
	private int pageSize = 18;
	private View moreView;
	/**
	 * Set when a further page is requested and cleared when a non-null page arrives; the scroll
	 * listener will not request while it is true.
	 */
	public boolean isLoading = false;
	
	Button list_more_btn;//底部按钮——更多
	ProgressBar list_progress; //滚动底部进度条
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Runs on the main thread, so the callbacks below may touch views directly. Only codes 23
	 * and 26 are handled; any other message is dropped.
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 23:
				callbackGetProductsBySupplierId(msg);//根据供应商获取该供应商商品
				break;
			case 26:
				callbackCollectCoin(msg);
				break;
			default:
				break;
			}
		}

	};
	int userId = 0;
	SupplierList hallData;
	boolean showFull = true;
	int lines = 0;
	
	// 返回
	@OnClick(R.id.tv_back)
	public void backBtnClick(View v) {
		// The transition override must come right after finish() to apply to this exit.
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}
	
	private void getMoreData(){
    	// The index is advanced before the request so that it asks for the next page.
    	pageIndex++;
    	isLoading = true;
    	SupplierEngine engine = new SupplierEngine();
    	JsonObjectRequest request = engine.getProductListByReimburse(handler, pageSize, pageIndex);
    	AppController.getInstance().addToRequestQueue(request, TAG);
    }
	
	//收藏或者取消收藏
	
	@OnClick(R.id.hall_follow)
	public void setFavorites(View view) {
		// The ToggleButton has already flipped on click, so a logged-out user gets it reset to
		// unchecked.
		if(!isLogin())
		{
			showToast(getString(R.string.login_hint));
			hall_follow.setChecked(false);
		}else
		{
			SupplierEngine engine = new SupplierEngine();
			JsonObjectRequest request = engine.doSupplierFav(handler,user,hallId);
			AppController.getInstance().addToRequestQueue(request, TAG);
		}
	}

	protected void initCreate() {
		setContentView(R.layout.ui_hall_qf);
		// Injection must follow setContentView so the annotated fields resolve against this
		// layout.
		ViewUtils.inject(this);
		
		moreView = findViewById(R.id.moredata);
		list_more_btn = (Button)moreView.findViewById(R.id.bt_load);
		list_progress = (ProgressBar)moreView.findViewById(R.id.pg);
		list_more_btn.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			// The button and progress bar are swapped back by callbackGetProductsBySupplierId once
			// a page arrives.
			list_more_btn.setVisibility(View.GONE);
			list_progress.setVisibility(View.VISIBLE);
			getMoreData();
			
		    }
		});
		
		//滚动
		scrollview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_MOVE is checked, so loading starts while the finger drags, not when
				// a fling settles.
				switch(event.getAction()){
				case MotionEvent.ACTION_MOVE: 
					int y = scrollview.getScrollY(); 
					// Bottom test: content height <= viewport height + scrollY. For example,
					// content 2000, viewport 800 and scrollY 1200 give 2000 <= 2000, which
					// triggers a load.
					if (y <= 0) {
						Log.i("Main", "正在顶部");
					}else if (scrollview.getChildAt(0).getMeasuredHeight() <= scrollview.getHeight() + y) {
						// 已经滚动到底部，自动加载下一页
						Log.i("Main", "已经滚动到底部");
						Log.i("Main", "MeasuredHeight:"+ scrollview.getMeasuredHeight()+",ScrollY:"+y+",Height:"+scrollview.getHeight());
						// moreView is hidden once a short page has arrived, so no requests are
						// made past the end.
						if(!isLoading && moreView.getVisibility()!=View.GONE){
							getMoreData();
							Log.i("Main", "加载中...");
						}
					}
					break;
				}
				
				// Returning false leaves the touch to ScrollView, so normal scrolling continues.
				return false;
			}
		});
				
		// Both requests are queued together, so their responses can arrive in either order.
		getCountData();
		getInitData();
		
	}
	
	public void callbackCollectCoin(Message msg){
		// A missing response string is treated as a network failure.
		String str = msg.getData().getString("response");
		if(str == null)
		{
			showToast("您的手机网络不太顺畅");
		}else
		{
			try {
				JSONObject obj = new JSONObject(str);
				// getString throws if a key is absent, which skips the remaining fields and the
				// slider; the exception is caught, and the log below still runs.
				String sumExpenses = obj.getString("sumExpenses");
				String daySumExpenses = obj.getString("daySumExpenses");
				String sumExpensesTxt = obj.getString("sumExpensesTxt");
				String daySumExpensesTxt = obj.getString("daySumExpensesTxt");
				rightTextView.setText(sumExpenses);
				leftTextView.setText(daySumExpenses);
				rightTextViewTxt.setText(sumExpensesTxt);
				leftTextViewTxt.setText(daySumExpensesTxt);
				JSONArray array = obj.getJSONArray("pic");
				// An empty array skips the slider; initSlideImgs needs at least one element
				// because it reads index 0.
				if(array!=null&&array.length()!=0)
					{
						// The same array is re-parsed with fastjson into Advertisement beans.
						List<Advertisement> Imglist = JSON.parseArray(obj.getJSONArray("pic").toString(), Advertisement.class);
						this.initSlideImgs(Imglist);
					}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.d(TAG, str);
		}
	}
	
	public void callbackGetProductsBySupplierId(Message msg){
		// Only a non-null page resets the loading UI and appends items.
		List<ProductSupplier> result = (List<ProductSupplier>) msg.getData().getSerializable("response");
		if(result!=null){
			// Cleared before fillListData, which may then hide moreView if the page is short.
			isLoading = false;
			list_more_btn.setVisibility(View.VISIBLE);
			list_progress.setVisibility(View.GONE);
			fillListData(result);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// Paired with onPause and onStop so the slider cycles only while the screen is in the
		// foreground.
		if(mDemoSlider!=null)
		mDemoSlider.startAutoCycle();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		if(mDemoSlider!=null)
		mDemoSlider.stopAutoCycle();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		if(mDemoSlider!=null)
		mDemoSlider.stopAutoCycle();
		// Cancels outstanding requests so no callback reaches the handler after the screen stops.
		AppController.getInstance().cancelRequests(TAG);
		}	
	/**
	 * The first image is shown as a static cover over the slider while the slides load. Cycling
	 * stays off, with duration 0, until the delayed task below.
	 */
	public void initSlideImgs(List<Advertisement> imglist){
		imageLoader.displayImage(imglist.get(0).getFileUrl(), sliderCover, imgOptions, null);
		sliderCover.setVisibility(View.VISIBLE);
		mDemoSlider.setVisibility(View.VISIBLE);
		mDemoSlider.setDuration(0);
		mDemoSlider.stopAutoCycle();
		mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
		mDemoSlider.addOnPageChangeListener(this);
		
		mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Default);

		for (Advertisement a : imglist) {
			DefaultSliderView textSliderView = new DefaultSliderView(this);
			String imgurl = a.getFileUrl();
			// initialize a SliderLayout
			textSliderView.description("")
					.image(imgurl)
					.setScaleType(BaseSliderView.ScaleType.CenterCrop)
					.setOnSliderClickListener(this);

			// add your extra information
			textSliderView.bundle(new Bundle());
			// The link URL is kept under "extra" for onSliderClick to read.
			textSliderView.getBundle().putString("extra", a.getLinkUrl());

			mDemoSlider.addSlider(textSliderView);
		}
		mDemoSlider.setCurrentPosition(0);
		// After 2000 ms the cover is removed and auto-cycling starts with a 6000 ms interval.
		new Handler().postDelayed(new Runnable(){
			public void run() {
				sliderCover.setVisibility(View.GONE);
				mDemoSlider.setDuration(6000);
				mDemoSlider.startAutoCycle();
			}
        }, 2000);
		
		
	}
	
	@Override
	public void onSliderClick(BaseSliderView slider) {
		// Opens the link stored for this slide when it was built.
		String data = (String) slider.getBundle().get("extra");
		jumpDetail(data);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		Log.d(TAG, "Page Changed: " + position);
	}


	@Override
	public void onPageScrollStateChanged(int state) {
	
	}
	private void getInitData() {
		SupplierEngine engine = new SupplierEngine();
		// Always requests page 1 and leaves pageIndex at 1 for getMoreData.
		JsonObjectRequest request = engine.getProductListByReimburse(handler, pageSize, 1);
		AppController.getInstance().addToRequestQueue(request, TAG);
	
	}
	
	private void getCountData() {
		SupplierEngine engine = new SupplierEngine();
		JsonObjectRequest request = engine.getReimburseCollectCoin(handler);
		AppController.getInstance().addToRequestQueue(request, TAG);
	
	}
	// 打开规则网页
	@OnClick(R.id.guizeBtn)
	private void onclickGuiZeBtn(View view) {
		jumpToWebView(Constants.QUAN_FAN_URL, "规则");
	}


	// 资讯简介展开收缩功能
	@OnClick(R.id.hall_info)
	public void onclickHallInfo(View v) {

		// Toggles only when the text exceeds two lines. showFull true means the next click expands
		// the text to lines rows; false means it collapses back to two.
		if (lines > 2) {
			if (showFull) {
				showFull = false;
				hall_info.setLines(lines);
				arrow.setImageResource(R.drawable.back_arrow_up);
			} else {
				showFull = true;
				hall_info.setLines(2);
				arrow.setImageResource(R.drawable.back_arrow1);
			}
		}
	}

	/**
	 * 填充listview
	 * @param list
	 */
	public void fillListData(List<ProductSupplier> list){
		LayoutInflater mInflater = LayoutInflater.from(this);
		View convertView = null;
		View column = null;
		// A short page ends the list. With 18 per page, a page of 10 hides the button. A page of
		// exactly 18 keeps it, and a following empty page (0 < 18) then hides it.
		if(list.size()<pageSize){
			moreView.setVisibility(View.GONE);
			noMore.setVisibility(View.VISIBLE);
			isLoading = false;
		}
		// Items fill rows of three: i = 0, 3, 6 inflate a new row into column1, and i = 1, 4 and i
		// = 2, 5 use column2 and column3. For example, 7 items give rows using 3, 3 and 1 columns.
		// Each call starts a new row at i = 0.
		for (int i = 0; i < list.size(); i++) { 
			ViewHolder holder = new ViewHolder();
			if((i+1)%3==1){
				convertView = mInflater.inflate(R.layout.item_qf_row, null);
				listView.addView(convertView);
				column = convertView.findViewById(R.id.column1);
			}else if((i+1)%3==2){
				column = convertView.findViewById(R.id.column2);;
			}else if((i+1)%3==0){
				column = convertView.findViewById(R.id.column3);
			}
			holder.product_img = (ImageView) column.findViewById(R.id.product_img);
			holder.product_name = (TextView) column.findViewById(R.id.product_name);
			holder.product_price = (TextView) column.findViewById(R.id.product_price);
			holder.shouqing = (ImageView) column.findViewById(R.id.shouqing);
			column.setVisibility(View.VISIBLE);
			
			ProductSupplier product = list.get(i);
			// The image URL carries a "{0}" placeholder that is replaced with a size token.
			String path = product.getImg().replace("{0}", "T350X350_");
			// Status 2 shows the shouqing overlay image; any other status hides it.
			if(product.getStatus()==2){
				holder.shouqing.setVisibility(View.VISIBLE);
			}else{
				holder.shouqing.setVisibility(View.GONE);
			}
			imageLoader.displayImage(path, holder.product_img, imgOptions, null);
			holder.product_name.setText(product.getName());
			holder.product_price.setText(product.getLowestsalepriceText());
			// Final copies are captured by the click listener below.
			final int id = product.getId();
			final int sfid = product.getSfid();
			//跳转到商品详情
			column.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					// ProductQFActivity receives the product id as "proid" and "sfid" as is.
					intent.putExtra("proid", id);
					intent.putExtra("sfid", sfid);
					intent.setClass(QFActivity.this, ProductQFActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
				}
				
			});
			
		}
	}
	
	/**
	 * Created fresh for each item to group one column's views; it is not stored for reuse.
	 */
	public final class ViewHolder {
		public ImageView product_img;
		public TextView product_name;
		public TextView product_price;
		public ImageView shouqing;
	}

	 /**
	  * Uses the product_default image for an empty URL, a failed load and while loading. RGB_565
	  * stores 2 bytes per pixel instead of 4 for ARGB_8888.
	  */
	 DisplayImageOptions imgOptions_head = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.product_default)//这里设置的是URL为null时 空图
		.showImageOnFail(R.drawable.product_default)//这里设置的是下载失败时的图
		.showImageOnLoading(R.drawable.product_default)//这里设置的是正在下载时的图
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

	/**
	 * Like imgOptions_head but with exhibition_default and no placeholder while loading.
	 */
	DisplayImageOptions imgOptions_bg = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.exhibition_default)//这里设置的是URL为null时 空图
		.showImageOnFail(R.drawable.exhibition_default)//这里设置的是下载失败时的图
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
}
