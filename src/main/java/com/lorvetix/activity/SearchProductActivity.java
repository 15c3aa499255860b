/*
 * Searches products by keyword and shows them page by page in a pull-to-refresh grid, using Volley
 * requests tagged with TAG. The search button stores the key and calls initGridView, which cancels
 * pending TAG requests, resets the state and calls requestData. The engine's request reports back
 * through handler, where message 12 reaches callbackGetProductsByProName to append the page or
 * handle failure. Footer status 1 allows loadMoreData. A page still marked LOADING when it fails,
 * or when onStop cancels it, is put back to MORE with pageIndex lowered.
 */
package com.lorvetix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lorvetix.R;
import com.lorvetix.bean.ProductSupplier;
import com.lorvetix.engine.ProductsEngine;
import com.lorvetix.utils.AppController;

import java.util.ArrayList;
import java.util.List;

public class SearchProductActivity extends BaseActivity {
	/**
	 * Set on every request and used by initGridView and onStop to cancel the pending ones
	 * together.
	 */
	public static final String TAG = SearchProductActivity.class
			.getSimpleName();
	/**
	 * 每页条数
	 */
	public static final int PAGE_SIZE = 60;

	@ViewInject(R.id.search_input)
	private EditText search_input;

	private ItemAdapter adapter;

	private PullToRefreshGridView mPullRefreshGridView;

	private GridView gridview;
	String searchKey = "";
	TextView emptyTv = null;
	/**
	 * Compared with 1 before loading more. FooterView.LOADING marks a page in flight. Null until
	 * the first search, hence the null check in onStop.
	 */
	private FooterView footer = null;

	/**
	 * 1-based page number read by requestData at call time.
	 */
	private int pageIndex = 1;
	/**
	 * Shared with ItemAdapter and appended to by callbackGetProductsByProName.
	 */
	private List<ProductSupplier> list = new ArrayList<ProductSupplier>();

	@OnClick(R.id.backBtn)
	public void backBtnClick(View v) {
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}

	@OnClick(R.id.search_btn)
	public void searchBtnClick(View v) {
		// The keyboard is hidden before the key is checked, so it closes even when the key is
		// empty.
		hideKeyboard(v);
		searchKey = search_input.getText().toString().trim();
		if (searchKey.trim().equals("")) {
			showToast("请输入藏品关键字");
		} else {
			initGridView();
			// Set after the request is queued. The response arrives later through the handler on
			// the main thread, so a not-found text it sets stays.
			emptyTv.setText("搜索中...");
		}
	}

	private void initGridView() {
		// A page still asked for the earlier search is dropped, so it is not added to this one.
		AppController.getInstance().cancelRequests(TAG);
		pageIndex = 1;
		list.clear();
		footer = new FooterView();
		adapter = new ItemAdapter(this, list);
		gridview.setAdapter(adapter);
		// The key is empty only when pulling down before any search; then the refresh indicator is
		// just stopped.
		if (!(searchKey.equals(""))){
			requestData();
		}else {
			mPullRefreshGridView.onRefreshComplete();
		}
	}

	/**
	 * Created on the main thread with that thread's looper, so the callback can touch views. Only
	 * message code 12 is handled; other codes are ignored.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 12:
				callbackGetProductsByProName(msg);
				break;
			}
		}
	};

	/**
	 * The page is read from the message bundle under the key response; null counts as a network
	 * failure.
	 */
	public void callbackGetProductsByProName(Message msg) {
		mPullRefreshGridView.onRefreshComplete();
		@SuppressWarnings("unchecked")
		List<ProductSupplier> result = (List<ProductSupplier>) msg.getData()
				.getSerializable("response");
		if (null == result) {
			showToast("您的网络不太顺畅");
			// A failed later page is asked again by the next load.
			if (footer.getStatus() == FooterView.LOADING) {
				footer.setStatus(FooterView.MORE);
				pageIndex--;
			}
		} else {
			// For example, 60 results set status 1 so pull-up or the last cell can load more,
			// while 59 set 0 and end paging.
			if (result.size() < PAGE_SIZE) {
				list.addAll(result);
				footer.setStatus(0);
				adapter.notifyDataSetChanged();
			} else {
				list.addAll(result);
				footer.setStatus(1);
				adapter.notifyDataSetChanged();
			}
			// This fires only when the first page is empty, since later pages are only added to a
			// non-empty list.
			if (list.size() == 0) {
				emptyTv.setText("没找到？试试别的关键词");
			}
		}
	}

	public void requestData() {
		ProductsEngine engine = new ProductsEngine();
		JsonObjectRequest request = engine.getProductsByProName(handler,
				searchKey, pageIndex, PAGE_SIZE);
		// Queued under TAG so that a new search or onStop can cancel it.
		AppController.getInstance().addToRequestQueue(request, TAG);
	}

	/**
	 * 取消所有未完成的请求
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// 调用cancelRequests()这个方法，将tag为TAG的请求取消掉
		AppController.getInstance().cancelRequests(TAG);
		// A page cancelled here is asked again by the next load.
		if (footer != null && footer.getStatus() == FooterView.LOADING) {
			footer.setStatus(FooterView.MORE);
			pageIndex--;
		}
	}

	@Override
	protected void initCreate() {
		setContentView(R.layout.ui_search_product);
		// Must come before search_input is used, because it fills the @ViewInject fields and binds
		// the @OnClick methods.
		ViewUtils.inject(this);

		// 输入框处于获取焦点状态
		search_input.setFocusable(true);
		search_input.setFocusableInTouchMode(true);
		search_input.requestFocus();

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid_search_product);
		gridview = mPullRefreshGridView.getRefreshableView();

		// Tapping a cell opens ProductActivity, passing the product id from getItemId as the proid
		// extra.
		gridview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Intent intent = new Intent();
				intent.putExtra("proid", Integer.valueOf(String
						.valueOf(adapter.getItemId(position))));
				intent.setClass(SearchProductActivity.this,
						ProductActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.tran_next_in,
						R.anim.tran_next_out);
			}
		});

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshGridView.setMode(Mode.PULL_FROM_START);
		// Only pulling from the start is enabled; a pull-down reruns the current search from page
		// 1.
		mPullRefreshGridView
				.setOnRefreshListener(new OnRefreshListener2<GridView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Do work to refresh the list here.
						initGridView();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// Loads the next page only when the footer allows it; otherwise the
						// refresh indicator is dismissed.
						if (footer.getStatus() == 1) {
							// 显示并有数据可以加载
							loadMoreData();
						} else {
							mPullRefreshGridView.onRefreshComplete();
						}
					}
				});

		mPullRefreshGridView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						// Reaching the last cell uses the same footer check as a pull-up.
						if (footer.getStatus() == 1) {
							// 显示并有数据可以加载
							loadMoreData();
						} else {
							mPullRefreshGridView.onRefreshComplete();
						}
					}
				});

		emptyTv = new TextView(this);
		emptyTv.setGravity(Gravity.CENTER);
		emptyTv.setText("千万藏品等您来找");
		mPullRefreshGridView.setEmptyView(emptyTv);

	}

	/**
	 * pageIndex is advanced before requestData reads it. The footer shows LOADING until the page
	 * answers, so no second page is asked meanwhile.
	 */
	private void loadMoreData() {
		footer.setStatus(FooterView.LOADING);
		pageIndex++;
		requestData();
	}

	/**
	 * getCount, getItem and getItemId read the activity's list, while getView reads mList. The
	 * constructor receives that same list, so both see the same items.
	 */
	public class ItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private List<ProductSupplier> mList = new ArrayList<ProductSupplier>();

		public ItemAdapter(Context context, List<ProductSupplier> list) {
			mInflater = LayoutInflater.from(context);
			if (list != null) {
				mList = list;
			}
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
			return list.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;
			if (convertView != null && convertView == null) {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_search_prd, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.prod_img);
				holder.title = (TextView) convertView
						.findViewById(R.id.prod_title);
				holder.price = (TextView) convertView
						.findViewById(R.id.prod_price);
				convertView.setTag(holder);
			}
			// The {0} placeholder in the image URL is filled with T350X350_ before ImageLoader
			// loads it.
			String img = mList.get(position).getImg().replace("{0}", "T350X350_");
			imageLoader.displayImage(img, holder.img, imgOptions,
					null);
			holder.title.setText(mList.get(position).getName());
			// The price shown is the product's lowest sale price text.
			holder.price.setText(mList.get(position).getLowestsalepriceText());
			return convertView;
		}

		/**
		 * Prevents findViewById() calls
		 */
		public class ViewHolder {
			public ImageView img;
			public TextView title;
			public TextView price;
		}
	}
}
