package com.lorvetix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorvetix.R;
import com.lorvetix.bean.SupplierList;
import com.lorvetix.engine.SupplierEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Grid of halls filled page by page: each page holds up to PAGE_SIZE suppliers and is appended to
 * list, which the adapter reads directly.
 */
public class SpecialHallListActivity extends BaseActivity {
	@ViewInject(R.id.title)
	private TextView title;
	@OnClick(R.id.backBtn)
	public void backBtnClick(View v){
		finish();
	  	overridePendingTransition(R.anim.tran_pre_in,R.anim.tran_pre_out);
	}
	private FooterView footer = null;
	private PullToRefreshGridView mPullRefreshGridView;
	private int pageIndex = 1;
	private DataLoader loader;
	private ItemAdapter adapter;
	private GridView gridview;
	/**
	 * Does nothing until initGridView has created the loader. pageIndex is raised before the task
	 * starts because doInBackground reads the field when it runs, not when it was queued. The
	 * footer shows LOADING until the page answers, so no second page is asked meanwhile.
	 */
	private void loadMoreData() {
		if(loader != null) {
			footer.setStatus(FooterView.LOADING);
			pageIndex += 1;
			loader.startLoading();
		}
	}
	
	/**
	 * A pull-down lands here. Resetting to page 1 and clearing the shared list before rebinding
	 * makes a refresh replace the grid instead of appending to it.
	 */
	private void initGridView() {
		pageIndex = 1;		
		list.clear();
		emptyTv.setText("加载中...");
		footer = new FooterView();
		loader = new DataLoader(SpecialHallListActivity.this);
		
		adapter = new ItemAdapter(this,list);
		gridview.setAdapter(adapter);
		
		loader.startLoading();
	}

	public static final int PAGE_SIZE = 60;
	/**
	 * A page shorter than PAGE_SIZE is taken as the last one: footer status 0 stops further loads,
	 * and a full page sets 1 to allow the next. For example, pages of 60 and then 12 give 72
	 * items, and then loading stops. The empty text changes only when no page has returned
	 * anything.
	 */
	public void onCompletedSucceed(List<SupplierList> supplierList){
		if(supplierList.size() < PAGE_SIZE){
			list.addAll(supplierList);
			footer.setStatus(0);
	       	adapter.notifyDataSetChanged();
		}else{
			list.addAll(supplierList);
	       	
			footer.setStatus(1);
	       	adapter.notifyDataSetChanged();
		}
		if(list.size()==0){
			emptyTv.setText("对不起，啥都没有");
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Exceptions thrown while restoring view state are swallowed, so a failed restore leaves
		// the default state instead of crashing.
		try{
			super.onRestoreInstanceState(savedInstanceState);
		}catch(Exception e){}
	}
	
	public void onCompletedFailed(String message){
       	Toast.makeText(this, "您的网络不稳定！", Toast.LENGTH_LONG).show();
	}
	
	public class DataLoader {
		private Context context;
		
		public DataLoader(Context mContext) {
			context = mContext;
		}
		
		public void startLoading() {
			LoadTask task = new LoadTask();
			task.execute(new HashMap[0]);
		}
		
		/**
		 * One task per page request. A null result from the engine is treated as a network
		 * failure, and an empty list is treated as a last page.
		 */
		private class LoadTask extends AsyncTask<HashMap<String, String>, Void, List<SupplierList> > {
			@Override
	        protected List<SupplierList> doInBackground(HashMap<String, String>... params) {
	            SupplierEngine engine = new SupplierEngine();
	            return engine.getSuppliersLatestList(pageIndex,PAGE_SIZE,0,1);
	        }
			
			@Override
	        protected void onPostExecute(List<SupplierList> ret) {
				// A task of the list before a pull-down is dropped.
				if(loader != DataLoader.this) return;
				// Ends the pull indicator on both success and failure, so the grid never stays
				// stuck in the refreshing state. A failed later page is asked again.
				mPullRefreshGridView.onRefreshComplete();
				if(ret == null) {
					footer.setStatus(FooterView.MORE);
					if(pageIndex > 1) pageIndex--;
					SpecialHallListActivity.this.onCompletedFailed("------------------faild");
				} else {
					SpecialHallListActivity.this.onCompletedSucceed(ret);
				}
			}
		}
	}
	List<SupplierList> list = new ArrayList<SupplierList>();
	TextView emptyTv=null;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	@Override
	protected void initCreate() {
		setContentView(R.layout.ui_special_halls);
		ViewUtils.inject(this);
		
		Intent intent = getIntent();
		String name = intent.getStringExtra("name");
		title.setText(name);
		
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid_hall);
		gridview = mPullRefreshGridView.getRefreshableView();
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The adapter's item id is the supplier id, narrowed to Integer for the extra.
				intent.putExtra("proid", Integer.valueOf(String.valueOf(adapter.getItemId(position))));
				intent.setClass(SpecialHallListActivity.this, ProductActivity.class);
				SpecialHallListActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.tran_next_in,R.anim.tran_next_out);
			}
		});
		mPullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				//获取最新数据
				initGridView();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				//取下一页的数据
				if(footer.getStatus() == 1) {
					loadMoreData();
				} else {
					mPullRefreshGridView.onRefreshComplete();
				}
			}
		});
        mPullRefreshGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if(footer.getStatus() == 1) {
					loadMoreData();
				} else {
					mPullRefreshGridView.onRefreshComplete();
				}
			}
		});
        
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("hallId", Integer.valueOf(String.valueOf(adapter.getItemId(position))));
				intent.setClass(SpecialHallListActivity.this, HallActivity.class);
				SpecialHallListActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.tran_next_in,R.anim.tran_next_out);
			}
		});
        
        // Shown by the pull-to-refresh view while the list is empty; onCompletedSucceed changes
        // its text when a load returns nothing.
        emptyTv = new TextView(this);
        emptyTv.setGravity(Gravity.CENTER);
        emptyTv.setText("加载中...");
        mPullRefreshGridView.setEmptyView(emptyTv);
        
        pageIndex = 1;
        initGridView();
	}
	
    public class ItemAdapter extends BaseAdapter {

    	private LayoutInflater mInflater;
    	private List<SupplierList> mList = new ArrayList<SupplierList>();
    	
    	private Context mContext;

	    public ItemAdapter(Context context, List<SupplierList> list) {
	        mInflater = LayoutInflater.from(context);
	        if(list != null) {
	        	mList = list;
	        }
	        mContext = context;
	    }
	    
	    /**
	     * Counts the activity's list field, the same instance passed to the constructor, so
	     * appends show up after notifyDataSetChanged.
	     */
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
	    	return list.get(position).getSupplierId();
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A ViewHolder keeps references to children views to avoid unneccessary calls
	        // to findViewById() on each row.
	        ViewHolder holder;
	        
	        // When convertView is not null, we can reuse it directly, there is no need
	        // to reinflate it. We only inflate a new View when the convertView supplied
	        // by ListView is null.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.hall_item, null);
	            
	            // Creates a ViewHolder and store references to the two children views
	            // we want to bind data to.
                holder = new ViewHolder();
                holder.hall_logo = (ImageView) convertView.findViewById(R.id.hall_logo);
                holder.hall_name = (TextView) convertView.findViewById(R.id.hall_name);
	            
	            // Bind the data efficiently with the holder.
	            convertView.setTag(holder);
	        } else {
	            // Get the ViewHolder back to get fast access to the TextViews.
	            holder = (ViewHolder) convertView.getTag();
	        }  
            imageLoader.displayImage(list.get(position).getLogo(), holder.hall_logo, imgOptions,null);
            holder.hall_name.setText(list.get(position).getShopName());
	        return convertView;
	    }
	    
	    public class ViewHolder {
	    	public ImageView hall_logo;
	    	public TextView hall_name;
	    }
    }
	    
}
