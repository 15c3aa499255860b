/*
 * Shows one supplier's hall: a header with logo, background, name, introduction and follow state,
 * and below it a two-column grid of that supplier's products. On create it reads hallId and
 * requests the supplier together with its first product page. The Handler routes response messages
 * to one callback for the header and another for product pages, and both append rows to the grid.
 * pageIndex, pageSize and isLoading are shared by the load-more button, the scroll listener and
 * those callbacks. Every request is tagged with TAG so onStop can cancel all of them together.
 */
package com.lorvetix.activity;

import android.content.Intent;
import android.graphics.Bitmap;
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

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.android.volley.toolbox.JsonObjectRequest;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lorvetix.R;
import com.lorvetix.bean.ProductSupplier;
import com.lorvetix.bean.SupplierList;
import com.lorvetix.engine.ProductsEngine;
import com.lorvetix.engine.SupplierEngine;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;

import java.util.List;

public class HallActivity extends BaseActivity {
	/**
	 * Used both to tag queued requests and to cancel them in onStop.
	 */
	static final String TAG = HallActivity.class.getSimpleName();
	@ViewInject(R.id.hall_logo)private ImageView hall_logo;
	@ViewInject(R.id.hall_name)private TextView hall_name;
	@ViewInject(R.id.hall_title)private TextView hall_title;
	@ViewInject(R.id.hall_background)private ImageView hall_background;
	@ViewInject(R.id.hall_info)private TextView hall_info;
	@ViewInject(R.id.listView)private LinearLayout listView;
	@ViewInject(R.id.hall_follow)private ToggleButton hall_follow;
	@ViewInject(R.id.arrow)private ImageView arrow;
	@ViewInject(R.id.noMore)private LinearLayout noMore;
	@ViewInject(R.id.scrollview)private ScrollView scrollview;
	
	private View moreView;//加载拖到底部的布局文件
	Button list_more_btn;//加载拖到底部的按钮
	ProgressBar list_progress;//加载拖到底部的进度条

	/**
	 * Starts at 1 to match the page requested in getInitData; getMoreData increments it before
	 * requesting, so the first "more" request asks for page 2.
	 */
	private int pageIndex = 1;
	/**
	 * Also the end-of-data test: a batch shorter than 30 items hides the load-more footer.
	 */
	private int pageSize = 30;
	int hallId;
	/**
	 * Set when a page request is queued and cleared when a page arrives, so the scroll listener
	 * queues at most one page at a time.
	 */
	public  boolean isLoading = false;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	SupplierList hallData;
	
    /**
     * Engines receive this handler and post results with the payload under "response"; what 13
     * carries a product page, 17 the supplier, and other codes are ignored.
     */
    public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 13:
				callbackGetProductsBySupplierId(msg);
				break;
			case 17:
				callbackGetSupplierBySupId(msg);
				break;
			default:
				break;
			}
		}
	};    
	int userId=0;
	/**
	 * True while the introduction is collapsed to two lines, so the next panel tap expands it.
	 */
	boolean showFull = true;
	@OnClick(R.id.back_btn)
    public void backBtnClick(View v){
		this.finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}
	/**
	 * 获取更多数据
	 */
	private void getMoreData() {
		// Sets isLoading before queuing so repeated move events at the bottom do not request the
		// same page again.
		pageIndex+=1;
		isLoading = true;
		ProductsEngine engine = new ProductsEngine();
		JsonObjectRequest request = engine.getProductsBySupplierId(handler,hallId,pageIndex,pageSize);
		AppController.getInstance().addToRequestQueue(request, TAG);
	}
	
	@OnClick(R.id.hall_follow)
	public void setFavorites(View view){
		// The toggle has already flipped on click, so it is reset to unchecked before returning
		// without a request.
		if(!isLogin()){
			showToast(getString(R.string.login_hint));
			hall_follow.setChecked(false);
			return;
		}
    	SupplierEngine engine = new SupplierEngine();
    	JsonObjectRequest request =  engine.doSupplierFav(handler,user,hallId);
    	AppController.getInstance().addToRequestQueue(request, TAG);
	}
	/**
	 * Line count of the introduction, measured in fillData; it stays 0 until the supplier loads,
	 * so panel taps do nothing before then.
	 */
	int lines=0;
	@Override
	protected void initCreate() {
        setContentView(R.layout.ui_hall);
        ViewUtils.inject(this);
        // A missing extra yields 0.
        hallId = getIntent().getIntExtra("hallId", 0);
        
		moreView= findViewById(R.id.moredata);
		list_more_btn=(Button) moreView.findViewById(R.id.bt_load);
		list_progress=(ProgressBar) moreView.findViewById(R.id.pg);
		list_more_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The callback swaps these back only when a page arrives.
				list_more_btn.setVisibility(View.GONE);
				list_progress.setVisibility(View.VISIBLE);
				getMoreData();
			}});
		scrollview.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()){
				case MotionEvent.ACTION_MOVE:
					 int y = scrollview.getScrollY();
					 if(y<=0){
				        Log.i("Main", "正在顶部");
				        break;
					 }
					 // Bottom is reached when the content height fits within viewport height plus
					 // scroll offset; for example, content 2000, viewport 800 and scrollY 1200
					 // give 2000 <= 2000. A page loads only when none is pending and the footer is
					 // still shown.
					 if(scrollview.getChildAt(0).getMeasuredHeight()<=scrollview.getHeight()+y){
					    	Log.i("Main", "已经滚动到底部");
					    	Log.i("Main", "MeasuredHeight:"+scrollview.getMeasuredHeight()+",ScrollY:"+y+",Height:"+scrollview.getHeight());
							//判断moreView是否为显示状态
							if ((!isLoading)&&(moreView.getVisibility()!=View.GONE)) {
					        	getMoreData();
					        	Log.i("Main", "加载中...");
							}
					    }
					break;
				}
				// Returning false lets the ScrollView still handle the touch and scroll.
				return false;
			}});//滚动监听    
        getInitData();
	}

	public void callbackGetProductsBySupplierId(Message msg) {
		List<ProductSupplier> result = (List<ProductSupplier>)msg.getData().getSerializable("response");
		isLoading=false;
		// On a null page the progress bar stays visible and the button stays hidden if the button
		// started the load.
		if(result!=null){
        	list_more_btn.setVisibility(View.VISIBLE);
        	list_progress.setVisibility(View.GONE);
    		fillListData(result);
        }
		
	}
	
	public void callbackGetSupplierBySupId(Message msg) {
		hallData = (SupplierList)msg.getData().getSerializable("response");
		if(hallData!=null){
			fillData();
		}else{
			// The header stays unfilled; nothing retries the request.
			showToast("服务器忙，请稍后重试！！！");
		}
		
	}
	@Override
	protected void onStop() {
		super.onStop();
 		// Cancels every request this screen queued, including a pending page.
 		AppController.getInstance().cancelRequests(TAG);
	}
	private void getInitData() {
		SupplierEngine engine = new SupplierEngine();
		JsonObjectRequest request =engine.getSupplierBySupId(handler,hallId,user,pageSize,1);
		AppController.getInstance().addToRequestQueue(request, TAG);
	}
	/**
	 * Product-placeholder options for the logo and grid images; RGB_565 uses two bytes per pixel
	 * instead of four.
	 */
	DisplayImageOptions imgOptions_head = new DisplayImageOptions.Builder()
	.showImageForEmptyUri(R.drawable.product_default)
	.showImageOnFail(R.drawable.product_default)
	.showImageOnLoading(R.drawable.product_default)
	.resetViewBeforeLoading(true)
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.build();
	/**
	 * Background options with no placeholder while loading.
	 */
	DisplayImageOptions imgOptions_bg = new DisplayImageOptions.Builder()
	.showImageForEmptyUri(R.drawable.exhibition_default)
	.showImageOnFail(R.drawable.exhibition_default)
	.resetViewBeforeLoading(true)
	.cacheInMemory(true)
	.cacheOnDisc(true)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.bitmapConfig(Bitmap.Config.RGB_565)
	.build();
	@OnClick(R.id.share_btn)
	private void showShare(View view) {
		// Clicks before the supplier has loaded do nothing.
		if(hallData!=null){
			String url = Constants.IP+"/m/Store/"+hallData.getSupplierId();
			
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		// title标题
		oks.setTitle("『收藏兑线』展厅："+hallData.getShopName());
		oks.setTitleUrl(url);
		String text = hallData.getIntroduction().trim();
		//分享text，最多取前30个字
		   text = text.substring(0,text.length()<=30?text.length():30);
		oks.setText("『收藏兑线』"+text);
		//分享图片
		String imgurlCover = hallData.getLogo();
			oks.setImageUrl(imgurlCover);
		//展厅链接
		oks.setUrl(url);
		//评论
		oks.setComment("收藏兑线全国最大收藏平台");
		//我的网站名称
		oks.setSite(getString(R.string.app_name));
		//我网站的地址
		oks.setSiteUrl(url);
		oks.show(this);
		}
	}
	
	@OnClick(R.id.hall_panel)  
	public void onclickHallInfo(View v){
		// Expanding or collapsing only applies when the introduction is longer than two lines.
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
	private void fillData() {
		imageLoader.displayImage(hallData.getLogo(),hall_logo,imgOptions_head,null);
		imageLoader.displayImage(hallData.getBackgroundPic(),hall_background,imgOptions_bg,null);
		hall_name.setText(hallData.getShopName());
		hall_title.setText(hallData.getShopName());
		hall_info.setText(hallData.getIntroduction());
    	// Measured before collapsing, so lines holds the full length that expanding later
    	// restores.
    	lines = hall_info.getLineCount();
		if(lines>2){
			arrow.setVisibility(View.VISIBLE);
		}else{
			arrow.setVisibility(View.GONE);
		}
		// Always starts collapsed, matching showFull's initial true.
		hall_info.setLines(2);
		// Flag 1 checks the follow toggle, 2 unchecks it, and any other value leaves it unchanged.
		if(hallData.getFlag()==1){
			hall_follow.setChecked(true);
		}else if(hallData.getFlag()==2){
			hall_follow.setChecked(false);
		}
		// The first product page comes with the supplier, so no separate page-1 request is made.
		fillListData(hallData.getProdlist());
	}
	public void fillListData(List<ProductSupplier> list ) {    	
    	LayoutInflater mInflater = LayoutInflater.from(this);
    	View convertView = null;HallActivity.ViewHolder holder = null;
    	isLoading=false;
		// A short or empty batch is taken as the last page: the footer becomes GONE, which also
		// stops the scroll listener, and the "no more" notice appears.
		if(list.size()<pageSize){
			moreView.setVisibility(View.GONE);
			noMore.setVisibility(View.VISIBLE);
		}
		for (int i = 0; i < list.size(); i++) {
			holder = new HallActivity.ViewHolder();
			View column = null;
			// 每行两列：奇数项新建一行并放在第一列，偶数项放在同一行的第二列
			if((i+1)%2!=0){
				
				// Each batch restarts at i=0, so it always begins a new row.
				convertView = mInflater.inflate(R.layout.item_hall_row, null);
				
				listView.addView(convertView);
				column =convertView.findViewById(R.id.column1);
			}else{
				// Reuses the row inflated in the previous iteration; for example, i=0 creates a
				// row and fills column1, i=1 fills that row's column2, and i=2 starts a new row.
				column =convertView.findViewById(R.id.column2);
			}
			holder.product_img = (ImageView)column.findViewById(R.id.product_img);
			holder.product_name = (TextView)column.findViewById(R.id.product_name);
			holder.product_price = (TextView)column.findViewById(R.id.product_price);
			column.setVisibility(View.VISIBLE);
			
			final ProductSupplier product = list.get(i);
			String img = product.getImg();
			// The "{0}" marker in the image URL is replaced with a fixed size prefix before
			// loading with the inherited imgOptions.
			img = img.replace("{0}", "T350X350_");
			imageLoader.displayImage(img,holder.product_img,imgOptions,null);
			holder.product_name.setText(product.getName());
			
			holder.product_price.setText(product.getLowestsalepriceText());
			
			// Captured as final so the click listener can pass it to ProductActivity as "proid".
			final int id = product.getId();
			
			column.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("proid", id);
					intent.setClass(HallActivity.this, ProductActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
					
				}});
			
		}
    }
    /**
     * Groups the three views of one grid cell; a new holder is made per item and is not kept once
     * the cell is filled.
     */
    public final class ViewHolder {
		 public ImageView product_img;
		 public TextView product_name;
		 public TextView product_price;
	}

}
