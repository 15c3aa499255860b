/*
 * Lists the products of one category in a pull-to-refresh grid, with a slide menu of its
 * subcategories. onCreate picks a root category from the locally stored list by the Intent's
 * categoryIndex. initGridView then starts a listing, and initCategories fills the menu with stored
 * categories whose parent is that root. Products are fetched 60 per page through a request tagged
 * TAG whose reply is handled by handler as message 11; callbackgGetProductsByCateGoryId appends it
 * and marks whether more may follow. Reaching the last item asks for the next page, while a
 * subcategory pick or pull-down restarts from page 1 using the shared categoryId, pageIndex,
 * productList and footer.
 */
package com.lorvetix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.toolbox.JsonObjectRequest;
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
import com.lorvetix.bean.ProductSupplier;
import com.lorvetix.engine.ProductCategoriesEngine;
import com.lorvetix.engine.ProductsEngine;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class ProductTypeActivity extends BaseSlideMenuActivity {
	public static final String TAG = ProductTypeActivity.class
			.getSimpleName();
	/**
	 * A reply with fewer than PAGE_SIZE items is taken as the last page; exactly 60 lets another
	 * page be asked for.
	 */
	public static final int PAGE_SIZE = 60;// 每页大小
	/**
	 * Used both for the root category image in the menu and for every grid cell.
	 */
	public ImageLoader imageLoader;
	DisplayImageOptions imgOptions;

	private PullToRefreshGridView mPullRefreshGridView;
	private GridView gridview;
	private ItemAdapter adapter;// 产品适配器
	private FooterView footer = null;
	@ViewInject(R.id.typeName)
	private TextView typeName;
	String typeNameText = "";
	/**
	 * The id products are listed by: the root at start, a subcategory after a menu pick, and the
	 * root again after typeSelected.
	 */
	int categoryId = 0;// 类别
	int bigCategoryId = 0;// 跟类别
	/**
	 * 1-based page number; initGridView resets it to 1, loadMoreData raises it, and onStop lowers
	 * it again when a page was still loading.
	 */
	private int pageIndex = 1;

	/**
	 * The single list behind the grid: ItemAdapter is built on this same object, so clearing or
	 * appending here is what the grid shows after notifyDataSetChanged.
	 */
	private List<ProductSupplier> productList = new ArrayList<>();
	
	private SlideMenu mSlideMenu;
	ListView typeListview = null;
	TextView emptyTv = null;
	/**
	 * Subcategories shown in the menu; their positions match the menu rows, so a tapped row
	 * indexes this list directly.
	 */
	List<ProductCategories> small_list=null;
	
	@OnClick(R.id.btn_menu)
	public void typeMenuBtn(View v) {
		if (mSlideMenu.isOpen()) {
			mSlideMenu.close(true);
		} else {
			mSlideMenu.open(true, true);
		}
	}

	@OnClick(R.id.backBtn)
	public void backBtnClick(View v) {
		// Hides the soft keyboard for whichever view has focus; with no focused view there is
		// nothing to hide.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
		View focus = getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}
        finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}

	/**
	 * Returns from a subcategory to the root: restores the plain root title and restarts the
	 * listing from page 1.
	 */
	public void typeSelected(View view) {

		mSlideMenu.close(true);
		categoryId = bigCategoryId;
		typeName.setText(typeNameText);

		initGridView();
	}

	/**
	 * Android calls this once the content view is set; mSlideMenu is taken here, and onCreate
	 * depends on it already being set when it looks up the menu views after super.onCreate.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		setSlideRole(R.layout.ui_products_by_type_list);
		setSlideRole(R.layout.layout_primary_menu);
		setSlideRole(R.layout.layout_secondary_menu);
		mSlideMenu = getSlideMenu();

		int flag = mSlideMenu.getSlideDirection();
		// Clears the bit with value 2 from the direction flags and keeps the rest; for example 3
		// becomes 1.
		flag = flag & (~2);
		mSlideMenu.setSlideDirection(flag);
		mSlideMenu.setSecondaryShadowWidth(20);
		mSlideMenu.setEdgeSlideEnable(true);
		mSlideMenu.setEdgetSlideWidth(0);

	}

	public void jumpToSearchPage(){
		Intent intent = new Intent();
		intent.setClass(this, SearchProductActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		imageLoader = ImageLoader.getInstance();
		imgOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.product_default)
				.showImageOnFail(R.drawable.product_default)
				.showImageOnLoading(R.drawable.product_default)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		// The search box takes no typing here: a click or gaining focus both open
		// SearchProductActivity.
		EditText search_input=(EditText)findViewById(R.id.search_input);
		search_input.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				jumpToSearchPage();
			}
		});
		search_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					jumpToSearchPage();
				}
			}
		});
		
	//	滑动菜单相关开始
		typeListview = (ListView) mSlideMenu.findViewById(R.id.typeList);
		TextView typeBig = (TextView) mSlideMenu.findViewById(R.id.typeBig);
		ImageView typeBigImg = (ImageView) mSlideMenu
				.findViewById(R.id.typeBigImg);

		// 获取栏目大类
		ProductCategoriesEngine categoriesEngine = new ProductCategoriesEngine();
		
		// Root categories come from local storage, not the network; categoryIndex must be a valid
		// index into this list or get throws.
		List<ProductCategories> categoriesRoot = categoriesEngine
				.getProductCategoriesRootOnDesk(this);
		categoriesEngine.getProductCategoriesOnDesk(this);

		// Without the extra, the first root category is used.
		int categoryIndex = getIntent().getIntExtra("categoryIndex", 0);
		typeNameText = categoriesRoot.get(categoryIndex).getTypeName();
		bigCategoryId = categoriesRoot.get(categoryIndex).getCategoriesId();
		typeName.setText(typeNameText);
		categoryId = bigCategoryId;

		typeBig.setText(categoriesRoot.get(categoryIndex).getTypeName());
		imageLoader.displayImage(categoriesRoot.get(categoryIndex)
				.getImageUrl(), typeBigImg, imgOptions, null);

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid_type_list);
		gridview = mPullRefreshGridView.getRefreshableView();
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent intent = new Intent();
				// getItemId returns the product id as a long; it becomes an Integer through its
				// decimal text, e.g. 1234L becomes 1234, and is passed as proid.
				intent.putExtra("proid", Integer.valueOf(String.valueOf(adapter.getItemId(position))));
				intent.setClass(ProductTypeActivity.this,
						ProductActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.tran_next_in,R.anim.tran_next_out);
			}
		});

		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				// Pull-down restarts the listing; pull-up is left empty because paging is driven
				// by the last-item listener below.
				initGridView();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {

			}

		});

		mPullRefreshGridView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {

						// Status 1 is set by the reply handler when the last page was full, so
						// only then is another page requested; otherwise the refresh indicator is
						// just stopped.
						if (footer.getStatus() == 1) {
							loadMoreData();
						} else {
							mPullRefreshGridView.onRefreshComplete();
						}
					}
				});
		
	// 设置可以滑动的边界
		mSlideMenu.setEdgeSlideEnable(true);
		mSlideMenu.setEdgetSlideWidth(0);	
		mSlideMenu.refreshDrawableState();
		
		// Shows a loading text while the grid is empty; it is changed to the nothing-found text
		// once a reply leaves the list empty.
		emptyTv = new TextView(this);
		emptyTv.setGravity(Gravity.CENTER);
		emptyTv.setText("加载中...");
		mPullRefreshGridView.setEmptyView(emptyTv);
		// Both calls rely on categoryId already holding the root id: the first page is for the
		// root and the menu lists its children.
		initGridView();
		initCategories();
		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// An exception while restoring is swallowed, so the screen keeps the state onCreate built.
		try {
			super.onRestoreInstanceState(savedInstanceState);
		} catch (Exception ex) {
		}
	}

	/*
	 * 初始化滑动栏
	 */
	public void initCategories() {

		// Reads the stored category JSON and keeps those whose parentId equals categoryId; at
		// startup that is the root, so the menu lists its direct children.
		String json=PreferenceUtil.getValue(this, "scdx", "STORE_COlL_TYPE", "{}");
		List<ProductCategories> result = JSON.parseArray(json, ProductCategories.class);
		
		small_list=new ArrayList<ProductCategories>();
		for(ProductCategories p:result){
			
			if(p.getParentId()==categoryId){
				small_list.add(p);
			}
		}
		typeListview.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Selecting a row shows root >> child as the title, switches categoryId to
						// the child and restarts the listing before closing the menu.
						ProductCategories productCategories = small_list.get(position);

						typeName.setText(typeNameText + " >> "
								+ productCategories.getTypeName());
						categoryId = productCategories.getCategoriesId();
						initGridView();
						mSlideMenu.close(true);

					}

				});
		
		ItemTypeAdapter itemAdapter = new ItemTypeAdapter(this,small_list);

		typeListview.setAdapter(itemAdapter);
		itemAdapter.notifyDataSetChanged();
		
	}

	private void loadMoreData() {

		// The page is advanced before the request. The footer shows LOADING until the page
		// answers, so no second page is asked meanwhile; a failed reply ends the paging.
		footer.setStatus(FooterView.LOADING);
		pageIndex++;
		getProductsByCateGoryId();
	}

	private void initGridView() {

		// This starts a fresh listing with page 1, an empty list and a new footer. It is called on
		// pull-down, on a category change and at startup. A page still asked for the earlier
		// listing is dropped, so it is not added to this one.
		AppController.getInstance().cancelRequests(TAG);
		pageIndex = 1;
		productList.clear();
		footer = new FooterView();
		adapter = new ItemAdapter(this, productList);
		gridview.setAdapter(adapter);
		getProductsByCateGoryId();
	}

	public Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 11:
				callbackgGetProductsByCateGoryId(msg);
				break;

			}

		}

	};

	@SuppressWarnings("unchecked")
	public void callbackgGetProductsByCateGoryId(Message msg) {
		// A missing response counts as an empty page, so it ends paging the same way a short page
		// does.
		List<ProductSupplier> response = (List<ProductSupplier>) msg.getData()
				.getSerializable("response");
		
		if(response==null){
			response=new ArrayList<>();
		}
		// Stops the pull indicator whether the page was full or not.
		mPullRefreshGridView.onRefreshComplete();
		// Both branches append and refresh; only the footer status differs, e.g. 60 items give 1
		// so the last-item listener can load page pageIndex+1, while 59 or 0 items give 0.
		if (response.size() < PAGE_SIZE) {
			productList.addAll(response);
			footer.setStatus(0);
			adapter.notifyDataSetChanged();
		} else {
			productList.addAll(response);
			footer.setStatus(1);
			adapter.notifyDataSetChanged();
		}
		

		// The empty text changes only when no product was gathered across all pages of this
		// listing.
		if(productList.size()==0){
			emptyTv.setText("对不起，啥都没有");	
		}
	}

	/**
	 * Sends categoryId, pageIndex and PAGE_SIZE as they are at call time, so callers set them
	 * first.
	 */
	public void getProductsByCateGoryId() {
		ProductsEngine productsEngine = new ProductsEngine();
		JsonObjectRequest jr = productsEngine.getProductsByCateGoryId(handler,
				categoryId, pageIndex, PAGE_SIZE);
		AppController.getInstance().addToRequestQueue(jr, TAG);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Pending requests tagged TAG are dropped here, so their replies are not handled after the
		// screen stops. A page cancelled here is asked again by the next load.
		AppController.getInstance().cancelRequests(TAG);
		if (footer.getStatus() == FooterView.LOADING) {
			footer.setStatus(FooterView.MORE);
			pageIndex--;
		}
	}
	
	
	/**
	 * 产品网格数据适配器
	 */
	public class ItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<ProductSupplier> mList = new ArrayList<>();

		/**
		 * The given list itself is kept, not a copy, so when built on productList it sees every
		 * change the activity makes.
		 */
		public ItemAdapter(Context context, List<ProductSupplier> list) {

			mInflater = LayoutInflater.from(context);

			if (list != null) {
				mList = list;
			}
		}

		/**
		 * Count, items and ids come from productList directly; getView reads mList, which is the
		 * same object when built by initGridView.
		 */
		@Override
		public int getCount() {
			return productList.size();
		}

		@Override
		public Object getItem(int position) {
			return productList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return productList.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView != null && convertView == null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.item_search_prd, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.prod_img);// 产品图片
				holder.title = (TextView) convertView
						.findViewById(R.id.prod_title); // 标题
				holder.price = (TextView) convertView
						.findViewById(R.id.prod_price); // 价格
				convertView.setTag(holder);
			}

			// img must not be null; its {0} placeholder is filled with T350X350_ and the resulting
			// path is loaded as given.
			String img = mList.get(position).getImg();
			img = img.replace("{0}", "T350X350_");
			imageLoader.displayImage(img, holder.img, imgOptions, null);

			holder.title.setText(mList.get(position).getName());
			holder.price.setText(mList.get(position).getLowestsalepriceText());

			return convertView;
		}

		/**
		 * 产品布局
		 */
		public class ViewHolder {
			public ImageView img;
			public TextView title;
			public TextView price;
		}

	}
	
	/**
	 * 产品分类数据适配器
	 */
	public class ItemTypeAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<ProductCategories> mList = new ArrayList<>();

		public ItemTypeAdapter(Context context, List<ProductCategories> list) {

			mInflater = LayoutInflater.from(context);

			if (list != null) {
				mList = list;
			}
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the category id.
			return mList.get(position).getCategoriesId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView != null && convertView == null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_type_name, null);
				holder.type_name = (TextView) convertView
						.findViewById(R.id.type_name);// 分类名称
				convertView.setTag(holder);
			}
			// Each row shows only the category name.
			holder.type_name.setText(mList.get(position).getTypeName());

			return convertView;
		}

		/**
		 * 分类布局
		 */
		public class ViewHolder {
			public TextView type_name;
		}

	}


}
