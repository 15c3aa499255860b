/*
 * Searches halls by name and shows the matches page by page in a pull-to-refresh grid. The search
 * button stores the trimmed key and calls initGridView, which resets the page, list, footer,
 * loader and adapter and starts a DataLoader. Its AsyncTask asks SupplierEngine for the page given
 * by searchKey and pageIndex, then ends the refresh and hands the result to onCompletedSucceed or
 * onCompletedFailed. A full page sets footer status 1, which lets a pull-up or reaching the last
 * cell advance pageIndex and load again. The adapter reads the activity's list field, so appending
 * to it and notifying shows the new cells.
 */
package com.lorvetix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorvetix.R;
import com.lorvetix.bean.SupplierList;
import com.lorvetix.engine.SupplierEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchHallActivity extends BaseActivity {
	/**
	 * 每页条数
	 */
	public static final int PAGE_SIZE = 60;

	@ViewInject(R.id.search_input)
	private EditText search_input;

	@ViewInject(R.id.search_btn)
	private Button search_btn;

	private ItemAdapter adapter;

	private PullToRefreshGridView mPullRefreshGridView;

	private GridView gridview;

	/**
	 * Status 1 means the last page came back full, so more may exist; 0 means paging has stopped.
	 * Null until the first search.
	 */
	private FooterView footer = null;
	/**
	 * Null until the first search, which keeps loadMoreData from doing anything before then.
	 */
	private DataLoader loader;

	/**
	 * 1-based page sent to SupplierEngine. Reset to 1 by initGridView and raised by one before
	 * each further load.
	 */
	private int pageIndex = 1;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	// 封装好的图片的配置。
	DisplayImageOptions imgOptions;

	/**
	 * Shared with ItemAdapter and filled only by onCompletedSucceed. initGridView clears it for a
	 * new search.
	 */
	List<SupplierList> list = new ArrayList<SupplierList>();

	/**
	 * Read by LoadTask on its background thread. An empty key yields an empty list without asking
	 * the engine.
	 */
	String searchKey = "";
	/**
	 * Empty view of the grid. Its text moves from the start hint to the searching text, and then
	 * to the not-found text.
	 */
	TextView emptyTv = null;

	@ViewInject(R.id.backBtn)
	private ImageButton backBtn;

	@OnClick(R.id.backBtn)
	public void backBtnClick(View v) {
		// Closes the soft keyboard for this view's window before the screen finishes.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		this.finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}


	@OnClick(R.id.search_btn)
	public void searchBtnClick(View v) {
		searchKey = search_input.getText().toString().trim();
		// An empty key only shows a toast; the current results stay as they are.
		if (searchKey.equals("")) {
			showToast("请输入展厅名称");
		} else {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			initGridView();
		}
	}

	private void loadMoreData() {
		if (loader != null) {
			// Raised before startLoading so the task reads the next page. For example, after a
			// full page 1 it asks for page 2.
			pageIndex++;
			loader.startLoading();
		}
	}

	/**
	 * Starts a fresh search. A new adapter is bound to the cleared list, so the grid empties at
	 * once. The searching text is set after the task starts; the not-found text set later in
	 * onCompletedSucceed is not overwritten, because that callback runs afterwards on the main
	 * thread.
	 */
	private void initGridView() {
		pageIndex = 1;
		list.clear();
		footer = new FooterView();
		loader = new DataLoader(this);
		adapter = new ItemAdapter(this, list);

		gridview.setAdapter(adapter);
		loader.startLoading();
		emptyTv.setText("搜索中...");
	}

	/**
	 * Both branches append and notify; they differ only in footer status. For example, 60 results
	 * set 1 so the next page may load, while 25 results set 0. If the list is still empty
	 * afterwards, the not-found text is shown.
	 */
	public void onCompletedSucceed(List<SupplierList> supplierList) {
		if (supplierList.size() < PAGE_SIZE) {
			list.addAll(supplierList);
			footer.setStatus(0);
			adapter.notifyDataSetChanged();
		} else {
			list.addAll(supplierList);
			footer.setStatus(1);
			adapter.notifyDataSetChanged();
		}
		if (list.size() == 0) {
			emptyTv.setText("没找到？试试别的关键词");
		}
	}

	/**
	 * errorDesc is not shown. The list and footer keep their state.
	 */
	public void onCompletedFailed(String errorDesc) {
		Toast.makeText(this, "您的网络不稳定！", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void initCreate() {
		setContentView(R.layout.ui_search_hall);
		// Fills the @ViewInject fields and binds the @OnClick methods, so it must come before
		// search_input is used.
		ViewUtils.inject(this);

		// 输入框处于获取焦点状态
		search_input.setFocusable(true);
		search_input.setFocusableInTouchMode(true);
		search_input.requestFocus();

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid_search_hall);
		// The inner GridView that holds the adapter and item listeners; the wrapper only supplies
		// the refresh gestures.
		gridview = mPullRefreshGridView.getRefreshableView();

		gridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("proid", Integer.valueOf(String
						.valueOf(adapter.getItemId(position))));
				intent.setClass(SearchHallActivity.this, ProductActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.tran_next_in,
						R.anim.tran_next_out);
			}
		});

		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshGridView.setMode(Mode.PULL_FROM_START);
		// Only pulling from the start is enabled. A pull-down reruns the search with the current
		// key from page 1.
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
						// Loads the next page only after a full page; otherwise the refresh
						// indicator is just dismissed.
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
						// Reaching the last cell also loads the next page when the footer is at 1.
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
		emptyTv.setText("千万展厅等您来搜");
		// The wrapper shows this text while the grid has no items.
		mPullRefreshGridView.setEmptyView(emptyTv);

		// Tapping a cell opens HallActivity, passing the supplier id from getItemId as the hallId
		// extra.
		gridview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Intent intent = new Intent();
				intent.putExtra("hallId", Integer.valueOf(String
						.valueOf(adapter.getItemId(position))));
				intent.setClass(SearchHallActivity.this, HallActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.tran_next_in,
						R.anim.tran_next_out);
			}
		});
	}

	/**
	 * getCount, getItem, getItemId and getView all read the activity's list. The constructor is
	 * given that same list, so mList refers to it as well.
	 */
	public class ItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		private Context mContext;

		private List<SupplierList> mList = new ArrayList<SupplierList>();

		public ItemAdapter(Context context, List<SupplierList> list) {
			mInflater = LayoutInflater.from(context);
			if (list != null) {
				mList = list;
			}
			mContext = context;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			// The supplier id becomes the item id that the click listener passes on.
			return list.get(position).getSupplierId();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;
			// A row is inflated only when no recycled view is given; its holder is kept in the
			// view's tag for reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.hall_item, null);
				holder.hall_logo = (ImageView) convertView
						.findViewById(R.id.hall_logo);
				holder.hall_name = (TextView) convertView
						.findViewById(R.id.hall_name);

				convertView.setTag(holder);

			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			// ImageLoader fetches the logo URL asynchronously into the holder's ImageView.
			imageLoader.displayImage(list.get(position).getLogo(),
					holder.hall_logo, imgOptions, null);
			holder.hall_name.setText(list.get(position).getShopName());

			return convertView;
		}

		/**
		 * Prevents findViewById() calls
		 */
		public class ViewHolder {
			public ImageView hall_logo;
			public TextView hall_name;
		}
	}

	/**
	 * Each startLoading builds a new LoadTask, since an AsyncTask instance can be executed only
	 * once.
	 */
	public class DataLoader {

		private Context context;

		public DataLoader(Context mContext) {
			this.context = mContext;
		}

		public void startLoading() {
			LoadTask task = new LoadTask();
			// The parameter array is empty; the task reads searchKey and pageIndex from the
			// activity instead.
			task.execute(new HashMap[0]);
		}

		private class LoadTask extends
				AsyncTask<HashMap<String, String>, Void, List<SupplierList>> {

			@Override
			protected List<SupplierList> doInBackground(
					HashMap<String, String>... params) {
				List<SupplierList> list = null;
				// An empty key returns an empty list, which takes the success path and shows the
				// not-found text.
				if (searchKey.equals("")) {
					list = new ArrayList<SupplierList>();
				} else {
					SupplierEngine engine = new SupplierEngine();
					list = engine.getSupplierBySupName(searchKey, pageIndex,
							PAGE_SIZE);
				}

				return list;
			}

			@Override
			protected void onPostExecute(List<SupplierList> ret) {
				// The refresh indicator is ended before the result is handled. A null list from
				// the engine counts as failure.
				mPullRefreshGridView.onRefreshComplete();
				if (ret == null) {
					// 失败的回调
					onCompletedFailed("------------------faild");
				} else {
					// 成功的回调
					onCompletedSucceed(ret);
				}
			}

		}
	}
}
