/*
 * Shows a pull-to-refresh grid of supplier entries that is filled one page at a time on a
 * background task, with two toggle tabs choosing the data source and a slide-out menu of root
 * categories filtering the left tab. initCreate injects views, reads the root categories, wires
 * the listeners and calls initGridView, which resets the page state and starts a DataLoader. Its
 * LoadTask fetches page pageIndex and hands the rows to onCompletedSucceed, which appends them to
 * the list that ItemAdapter reads. The footer status set there decides whether scrolling or
 * pulling may request the next page. onCreate expects mSlideMenu to be set already, and only
 * onContentChanged assigns it.
 */
package com.lorvetix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.aretha.slidemenu.SlideMenu;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lorvetix.R;
import com.lorvetix.bean.ProductCategories;
import com.lorvetix.bean.SupplierList;
import com.lorvetix.engine.ProductCategoriesEngine;
import com.lorvetix.engine.SupplierEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TabHallActivity extends BaseSlideMenuActivity{


	public static final String TAG = TabHallActivity.class.getSimpleName();
	
	/**
	 * Set to the current instance in initCreate, so it holds the most recently created activity.
	 */
	public static TabHallActivity activity;
	
	
	@ViewInject(R.id.leftToggleButton) public ToggleButton leftToggleButton;
	
	@ViewInject(R.id.rightToggleButton) public ToggleButton rightToggleButton;
	
    @ViewInject(R.id.backTop) private ImageButton backTop;
    
    @ViewInject(R.id.typeList) public LinearLayout typeList;
    
    @ViewInject(R.id.typeMenu) public LinearLayout typeMenu;
    
    @ViewInject(R.id.typeCell)public LinearLayout typeCell;
    
    @ViewInject(R.id.typeName) private TextView typeName;
    
    
    String typeNameText = "";
    
    int categoryId = 0;
    
    /**
     * Root categories read from local storage; typeSelected matches names against it and
     * initCreate builds one menu row per entry.
     */
    List<ProductCategories> categoriesRoot = new ArrayList<ProductCategories>();
    
    List<ProductCategories> categoriesAll = new ArrayList<ProductCategories>();

	private SlideMenu mSlideMenu;

	private PullToRefreshGridView mPullRefreshGridView;
	private GridView gridview;
	private DataLoader loader;
	private ItemAdapter adapter;
	private FooterView footer = null;
	
    /**
     * One-based page number sent to the engine; reset to 1 by initGridView and raised by
     * loadMoreData.
     */
    private int pageIndex = 1;
	
    public static final int PAGE_SIZE = 60;
    
	public ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * True while a next-page request is in flight, so overlapping scroll events don't raise
	 * pageIndex twice.
	 */
	boolean isLoading = false;
	
	/**
	 * The one list object shown by the grid: cleared on each refresh, appended to per page, and
	 * read directly by ItemAdapter.
	 */
	List<SupplierList> list = new ArrayList<SupplierList>();
	
	
	// Handle Type Menu Response
	@OnClick(R.id.typeMenu)
		public void typeMenuBtn(View v){
			// The same menu button toggles the slide menu, opening it when closed and closing it
			// when open.
			if(mSlideMenu.isOpen()){
				mSlideMenu.close(true);
			}else{
				mSlideMenu.open(true, true);
			}
		}
	// Handle Selected Type
	   public void typeSelected(View view){
			mSlideMenu.close(true);
			TextView con = (TextView)view.findViewById( R.id.item_text );
			// The category is found by the row's visible text. Only the first root category with
			// an equal name is used, and if none matches categoryId stays 0. Example: a row
			// reading "Shoes" with a root entry (Shoes, 12) sets categoryId to 12 and reloads page
			// 1.
			typeNameText = con.getText().toString();
			typeName.setText(typeNameText);
			categoryId = 0;
			for(int i=0;i<categoriesRoot.size();i++ ){
				if(categoriesRoot.get(i).getTypeName().equals(typeNameText)){
					categoryId = categoriesRoot.get(i).getCategoriesId();
					break;
				}
			}
	  		initGridView();
		}
	 
	   @Override
		public void onContentChanged() {
			super.onContentChanged();
			// 滑动主菜单
			setSlideRole(R.layout.ui_tab_hall);
			// 滑动副菜单
			setSlideRole(R.layout.layout_primary_menu);
			// 滑动副菜单
			setSlideRole(R.layout.layout_secondary_menu_big_type);

			mSlideMenu = getSlideMenu();
			// 去除左边的滑动范围,只需滑动出现右滑动菜单
			int slideDirectionFlag = mSlideMenu.getSlideDirection();
			// Masking rather than assigning keeps every other direction bit the menu already had.
			slideDirectionFlag &= ~2;
			mSlideMenu.setSlideDirection(slideDirectionFlag);
			// 设置右边阴影的宽度
			mSlideMenu.setSecondaryShadowWidth(20);

			mSlideMenu.setEdgeSlideEnable(true);
			mSlideMenu.setEdgetSlideWidth(0);

		}
	  
	   //上滑一屏回到顶部 
	  @OnClick(R.id.backTop)
	  public void onclickBackTop(View view){
		  gridview.smoothScrollToPosition(0);
	  }
	  
	  
		@OnClick(R.id.gobackBtn) 
		public void backBtnClick(View v){
			finish();
			this.overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
		}
	  
	  /**
	   * RGB_565 stores 2 bytes per pixel instead of 4, so a 400x400 logo takes 320000 bytes rather
	   * than 640000. Each of the three default cases shows the same placeholder.
	   */
	  DisplayImageOptions imgOptions_head = new DisplayImageOptions.Builder()
		        .showImageForEmptyUri(R.drawable.product_default) //default image when url is null
		        .showImageOnFail(R.drawable.product_default) // default image when fail loading
		        .showImageOnLoading(R.drawable.product_default) //default image when loading
		        .resetViewBeforeLoading(true) //reset ImageView before loading
		        .cacheInMemory(true)
		        .cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		        .bitmapConfig(Bitmap.Config.RGB_565)
		        .build();

	  // Checked toggles use the highlight color, unchecked ones white
	  CompoundButton.OnCheckedChangeListener toggleChange = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					buttonView.setTextColor(getResources().getColor(R.color.ToggleButton));
				}else{
					buttonView.setTextColor(getResources().getColor(R.color.white));
				}
			}
		};

	  TextView emptyTv = null;

/* loading data */
	private void loadMoreData() {
		// The guard drops requests while a page is loading or before any loader exists. pageIndex
		// is raised before the task starts, so the background call reads the new page number.
		if (loader != null && !isLoading) {
			isLoading = true;
			pageIndex++;
			loader.startLoading();
		}
	}
	  
/* grid view init */
	 private void initGridView(){
		pageIndex = 1;
		list.clear();
		// emptyTv must already exist: initCreate creates it before its first call here.
		emptyTv.setText("加载中...");
		footer = new FooterView();
		// A fresh loader per reset lets onPostExecute recognise and drop results of tasks started
		// for the previous list.
		loader = new DataLoader(this);
		adapter = new ItemAdapter(this,list);
		gridview.setAdapter(adapter);
		loader.startLoading();
	 }
	 /**
	  * 获取商城大厅成功并渲染数据
	  * */
	 public void onCompletedSucceed(List<SupplierList> newList) {
			// A page shorter than PAGE_SIZE means the last page arrived, so status 0 stops further
			// loads. With 60 rows, status 1 allows the next page. Example: 60 rows then 25 rows
			// leave 85 items and status 0.
			if (newList.size() < PAGE_SIZE) {
				list.addAll(newList);
				footer.setStatus(0);
				adapter.notifyDataSetChanged();
			} else {
				list.addAll(newList);
				footer.setStatus(1);
				adapter.notifyDataSetChanged();
			}
			// The list can be empty here only when the first page after a reset returned no rows.
			if (list.size() == 0) {
				emptyTv.setText("对不起，啥都没有");
			} 
		}
	      
	  @Override
	  protected  void onRestoreInstanceState(Bundle savedInstanceState){
		  // Any exception thrown while restoring saved state is swallowed, and the activity keeps
		  // the state it built in onCreate.
		  try{
			  super.onRestoreInstanceState(savedInstanceState);
		  }catch(Exception e){
			  
		  }
	  }
	  
	  @Override
	  protected   void   onSaveInstanceState(Bundle  outState){     
	      super.onSaveInstanceState(outState);   
	  }   
	  

	  public void onCompletedFailed(String message){
		  Toast.makeText(this, "您的网络不稳定！", Toast.LENGTH_LONG).show();
	  }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 点击后退键
		// 添加对系统后退键的定制处理:
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// Any receiver registered for this action gets it. This method does not call finish
			// itself.
			Intent msgIntent = new Intent("BROADCAST_EXIT");
			this.sendBroadcast(msgIntent);
		}
		// Back is consumed here and sends the exit broadcast once per press, because repeats are
		// ignored; other keys keep their default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	public void jumpToSearchPage(){
		Intent intent = new Intent();
		intent.setClass(this, SearchHallActivity.class);
		startActivity(intent);
		this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Repeats the edge settings from onContentChanged after the base activity's onCreate has
		// run.
		mSlideMenu.setEdgeSlideEnable(true);
		mSlideMenu.setEdgetSlideWidth(0);
		mSlideMenu.refreshDrawableState();
		initCreate();
	}
	
	protected void initCreate() {
		// Must run first: every @ViewInject field used below is null until injection.
		ViewUtils.inject(this);
		activity = this; 
		
		// Get categories on the ProductCategories Table_on desk
		ProductCategoriesEngine engine = new ProductCategoriesEngine();
		categoriesRoot = engine.getProductCategoriesRootOnDesk(this);
        
		EditText search_input = (EditText)this.findViewById(R.id.search_input);
		
		//点击搜索框跳转到对应搜索页面
		 search_input.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				jumpToSearchPage();
			}
		});
		//点击搜索框跳转到对应搜索页面
		 search_input.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View v, boolean hasFocus){
				if(hasFocus){
				   jumpToSearchPage();
				}
			}
		});
		
		//下拉刷新列表
		mPullRefreshGridView = (PullToRefreshGridView)this.findViewById(R.id.pull_refresh_grid_hall);
		gridview = mPullRefreshGridView.getRefreshableView();
		// Only the pull-down gesture is enabled, which resets to page 1. Further pages come from
		// onLastItemVisible.
		mPullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			
		

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				initGridView();
				
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				if (footer.getStatus() == 1) {
					loadMoreData();
				} else {
					// With no more pages, the refresh indicator is stopped so it does not stay
					// spinning.
					mPullRefreshGridView.onRefreshComplete();
				}
			}
		});
		mPullRefreshGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if (footer.getStatus() == 1) {
					loadMoreData();
				} else {
					mPullRefreshGridView.onRefreshComplete();
				}
			}
		});
		
		
		// Handle toggle button action
		leftToggleButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				leftToggleButton.setChecked(true);
				leftToggleButton.setTextColor(getResources().getColor(R.color.ToggleButton));
				rightToggleButton.setChecked(false);
				rightToggleButton.setTextColor(getResources().getColor(R.color.white));
				typeMenu.setVisibility(View.VISIBLE);
				typeCell.setVisibility(View.VISIBLE);
				// Switching to the left tab reloads from page 1 with the category chosen last, or
				// 0 if none has been chosen.
				pageIndex = 1;
				initGridView();
			}
		});
		rightToggleButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				switchRightToggle();
			}
		});
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Checks the tab at tap time: the right tab opens the row's link in the web view,
				// and the left tab opens HallActivity with the supplier id.
				if(rightToggleButton.isChecked()){
					
					SupplierList sup = (SupplierList)adapter.getItem(position);
					jumpToWebView(sup.getLinkUrl(), sup.getShopName());
				}else{
					Intent intent = new Intent();
					// The long id is converted through its decimal text to an Integer, so it must
					// fit in int range or parsing throws.
					intent.putExtra("hallId", Integer.valueOf(String.valueOf(adapter.getItemId(position))));
					intent.setClass(TabHallActivity.this, HallActivity.class);
					startActivity(intent);
					TabHallActivity.this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
				}
			}
		});

		//加载中
	    emptyTv= new TextView(this);  
	    emptyTv.setGravity(Gravity.CENTER);  
	    emptyTv.setText("加载中..."); 
	    // The grid shows emptyTv whenever the adapter has no items, so its text reports both
	    // loading and an empty result.
	    mPullRefreshGridView.setEmptyView(emptyTv);
		initGridView();
		LayoutInflater mInflater =LayoutInflater.from(this);
		//与categories 关联
		for (ProductCategories pro : categoriesRoot){
			View convertView = mInflater.inflate(R.layout.item_type_big_row, null);
			TextView tv = (TextView)convertView.findViewById(R.id.item_text);
			ImageView iv = (ImageView)convertView.findViewById(R.id.item_image);
		    tv.setText(pro.getTypeName());
		    imageLoader.displayImage(pro.getImageUrl(), iv);
		    typeList.addView(convertView); 
		}
	}
	    
		public void jumpToWebView(String jump_url,String title){
			
			// A null or empty link does nothing, so rows without a link cannot be opened.
			if(jump_url==null || jump_url.equals("")){
				return ;
			}
			Intent intent = new Intent();
			intent.putExtra("url", jump_url);
			intent.putExtra("title", title);
			intent.putExtra("otherBrowser", true);
			intent.setClass(this, WebViewActivity.class);
			startActivity(intent);
			this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
		}
	    
	    public void switchRightToggle(){
			rightToggleButton.setChecked(true);
			rightToggleButton.setTextColor(getResources().getColor(R.color.ToggleButton));
			leftToggleButton.setChecked(false);
			leftToggleButton.setTextColor(getResources().getColor(R.color.white));
			// The category controls are hidden because the right tab's list ignores categoryId.
			typeMenu.setVisibility(View.GONE);
			typeCell.setVisibility(View.GONE);
			pageIndex = 1;
			initGridView();
		}
	    
	    public void openUrl(String jump_url){
			if(jump_url==null || jump_url.equals("")){
				return ;
			}
			
			// The URL is handed to whatever activity handles ACTION_VIEW for it, rather than to
			// WebViewActivity.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jump_url));
			startActivity(browserIntent); 
			this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	    }
	    
	    
	// 商品列表异步加载抓取数据
	public class DataLoader {
		private Context context;
		public DataLoader(Context context) {
			this.context = context;
		}

		/**
		 * Each call starts a new AsyncTask with no parameters. All inputs come from the activity's
		 * fields when the task runs.
		 */
		public void startLoading() {
			LoadTask task = new LoadTask();
			task.execute(new HashMap[0]);
		}

		private class LoadTask extends AsyncTask<HashMap<String, String>, Void, List<SupplierList>> {

			@Override
			protected List<SupplierList> doInBackground(
					HashMap<String, String>... params) {
				SupplierEngine engine = new SupplierEngine();
				// The tab is read on the background thread when the task runs, so the tab checked
				// at that moment decides the source, not the one at startLoading.
				if(rightToggleButton.isChecked()){
					return engine.get3DHallList(pageIndex,PAGE_SIZE);
				}else{
					// categoryId 0 is passed when no category has been selected.
					return engine.getSuppliersLatestList(pageIndex,PAGE_SIZE,categoryId,0);
				}
			}
			@Override
			protected void onPostExecute(List<SupplierList> ret) {
				// A task of the list before a refresh, tab or category change is dropped.
				if (loader != DataLoader.this) return;
				// The refresh indicator and isLoading are reset before the result is checked. A
				// null result still frees the loader for the next pull or scroll, and a failed
				// later page is asked again.
				mPullRefreshGridView.onRefreshComplete();
				isLoading = false;
				if (ret == null) {
					// Undoes the increment from loadMoreData, so the next scroll asks for the same
					// page again. Page 1 stays at 1.
					if (pageIndex > 1) pageIndex--;
					onCompletedFailed("------------------faild");
				} else {
					onCompletedSucceed(ret);
				}
			}
		}
	}

	   /**
	    * Reads the activity's list field directly, so rows appended by onCompletedSucceed appear
	    * after notifyDataSetChanged.
	    */
	   public class ItemAdapter extends BaseAdapter{
			private List<SupplierList> mList = new ArrayList<SupplierList>();
			private LayoutInflater mInflater;
			private Context mContext;

			public ItemAdapter(Context context, List<SupplierList> list) {
				mInflater = LayoutInflater.from(context);
				if (list != null) {
					mList = list;
				}
				mContext = context;
			}
			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The supplier id doubles as the item id and is what the left tab passes on as
				// hallId.
				return list.get(position).getSupplierId();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder = null;
				// Recycled cells reuse their ViewHolder, so the two finds run only when a cell is
				// first inflated.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.hall_item, null);
					holder.hall_logo = (ImageView) convertView.findViewById(R.id.hall_logo);
					holder.hall_name = (TextView)convertView.findViewById(R.id.hall_name);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// resetViewBeforeLoading clears a recycled cell's old logo, so it shows the
				// placeholder until the new one loads.
				imageLoader.displayImage(list.get(position).getLogo(), holder.hall_logo,  imgOptions_head, null);
				holder.hall_name.setText(list.get(position).getShopName());
				return convertView;
			}
			public class ViewHolder{
				public ImageView hall_logo;
				public TextView hall_name;
			}
	    }

}
