/*
 * Shows suppliers in a pull-to-refresh grid, fetched from SupplierEngine in pages of PAGE_SIZE,
 * with two toggle buttons choosing between the recommended list and the latest list. initGridView
 * resets the shared list, page index, footer and loader and asks for page 1. Scrolling to the last
 * item or pulling up asks for the next page while the footer status is 1. Each page is fetched by
 * an AsyncTask whose onPostExecute hands the result to onCompletedSucceed or onCompletedFailed on
 * the UI thread. The list field is shared by those callbacks and ItemAdapter, which reads it
 * directly, so the grid shows whatever has been appended so far.
 */
package com.lorvetix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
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

public class TabHallActivityBackup extends BaseActivity{

	/**
	 * Page size sent to the engine; a page shorter than this ends paging.
	 */
	public final static int PAGE_SIZE = 30;
	/**
	 * Cap on the total: once a full page would make the list exactly this long, no further page is
	 * asked for.
	 */
	private static final int COUNT = 180;
	
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView gridview;
	
	private FooterView footer = null;
	private DataLoader loader;
	/**
	 * One-based page number. loadMoreData raises it before loading, a failed later page lowers it
	 * back, and the background task reads it when it runs.
	 */
	private int pageIndex = 1;
	private ItemAdapter adapter;
	
	@ViewInject(R.id.leftToggleButton)
	private ToggleButton leftToggleButton;
	@ViewInject(R.id.rightToggleButton)
	private ToggleButton rightToggleButton;
	
	public ImageLoader imageLoader = ImageLoader.getInstance();
	
	List<SupplierList> list = new ArrayList<SupplierList>();
	
	/**
	 * Colours a toggle button by its checked state: the highlight colour when checked, white
	 * otherwise.
	 */
	CompoundButton.OnCheckedChangeListener toggleChange = new CompoundButton.OnCheckedChangeListener()
	{
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
		
			if(isChecked){buttonView.setTextColor(getResources().getColor(R.color.ToggleButton));}else{buttonView.setTextColor(getResources().getColor(R.color.white));}
		}
	};
	
	@OnClick(R.id.backBtn)
	public void backBtnClick(View v){
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}
	
	/***
     * 
     * 加载下一页数据
     */
    private void loadMoreData() {
        
        // Nothing is loaded before initGridView has created the loader.
        if (loader != null) {
            // The footer shows LOADING until the page answers, so no second page is asked meanwhile.
            footer.setStatus(FooterView.LOADING);
            // 发送请求
            pageIndex++;
            loader.startLoading();
        }
    }
	
	/**
	 * Starts the list over: clears the items, replaces footer and loader, binds a new adapter to
	 * the shared list and asks for page 1. Because the loader is replaced, a task still running
	 * for the old loader is ignored when it finishes.
	 */
	private void initGridView() {
		pageIndex = 1;
		
		list.clear();
		
		emptyTv.setText("加载中...");
    	
        footer = new FooterView();
        loader = new DataLoader(this);

        adapter = new ItemAdapter(this, list);
		gridview.setAdapter(adapter);
		
		loader.startLoading();
	}
	
	

    public void onCompletedSucceed(List<SupplierList> items) {
        // The check runs before the append, on the old size. With 150 items loaded and a full page
        // of 30, 150 + 30 = 180 equals COUNT, so the footer gets status 0. A page of 12 items also
        // gives status 0. The first full page gives 0 + 30, so status 1.
        if (items.size() >= PAGE_SIZE && list.size() + items.size() != COUNT) {
            // 有效的分页数据，还有下一页
            list.addAll(items);
            footer.setStatus(1);
            adapter.notifyDataSetChanged();
        } else {
        	list.addAll(items);
        	footer.setStatus(0);
            adapter.notifyDataSetChanged();
        }
        
        // 没有结果
        if (list.size() == 0) {
        	// Replaces the loading text of the empty view, which the grid keeps showing while the
        	// list has no items.
        	emptyTv.setText("对不起，啥都没有");
        }
    }
	
    public void onCompletedFailed(String error) {
    	// The error text passed in is not shown; every failure gives the same toast.
    	Toast.makeText(this, "您的网络不稳定！", Toast.LENGTH_LONG).show();
    }
    
    /**
     * Wraps load requests for one reset of the list. Its identity marks which task results are
     * still current.
     */
    public class DataLoader {

        private Context context;

        public DataLoader(Context mContext) {
            context = mContext;
        }

        public void startLoading() {
            LoadTask task = new LoadTask();
            // The empty argument array is all the task gets; it reads the page index and toggle
            // state itself.
            task.execute(new HashMap[0]);
        }

        private class LoadTask extends AsyncTask<HashMap<String, String>, Void, List<SupplierList>> {
            
            @Override
            protected List<SupplierList> doInBackground(HashMap<String, String>... params) {
                List<SupplierList> supplierList = null;
                SupplierEngine engine = new SupplierEngine();
                
				// The right toggle selects the recommended list; otherwise the latest list is
				// asked with both extra arguments 0. The toggle state is read on the background
				// thread at the time the task runs.
				if ( rightToggleButton.isChecked() ) {
					supplierList = engine.getSuppliersCommendList(pageIndex, PAGE_SIZE);
				} else {
					supplierList = engine.getSuppliersLatestList(pageIndex, PAGE_SIZE, 0, 0);
				}
                return supplierList;
            }

            @Override
            protected void onPostExecute(List<SupplierList> result) {
            	// A task of the list before a pull-down or toggle switch is dropped.
            	if (loader != DataLoader.this) return;
            	
            	// Stops the pull indicator for both outcomes, but only after the stale check.
            	mPullRefreshGridView.onRefreshComplete();
            	
                // A null result counts as a network failure: a toast is shown, the list is left
                // unchanged, and a failed later page is asked again.
                if (result == null) {
                    footer.setStatus(FooterView.MORE);
                    if (pageIndex > 1) pageIndex--;
                    onCompletedFailed("------------------faild");
                } else {
                    onCompletedSucceed(result);
                }
            }

        }
    }
    
	/**
	 * Binds suppliers to hall_item cells. Count, items and ids are read from the activity's list
	 * field, which onCompletedSucceed appends to.
	 */
	public class ItemAdapter extends BaseAdapter {
		
	    private LayoutInflater mInflater;//得到一个LayoutInfalter对象用来导入布局
	    private List<SupplierList> mList = new ArrayList<SupplierList>();   
	    private Context mContext;
	    public ItemAdapter(Context context, List<SupplierList> list) { 
		   this.mInflater = LayoutInflater.from(context);   
		   if (list != null) {
			   this.mList = list; 
		   }
		   this.mContext = context;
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
			// The supplier id serves as the row id and is what the click handlers pass on.
			return list.get(position).getSupplierId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// A recycled cell keeps its ViewHolder in the tag, so the child lookups run only when
			// a cell is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.hall_item, null);
				holder.hall_logo = (ImageView) convertView.findViewById(R.id.hall_logo);
				holder.hall_name = (TextView) convertView.findViewById(R.id.hall_name);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// The logo request is made on every bind, so a recycled cell gets the image for its
			// new position.
			imageLoader.displayImage(list.get(position).getLogo(),holder.hall_logo,imgOptions,null);
			
			holder.hall_name.setText(list.get(position).getShopName());
			
			return convertView;
		}
		
		public class ViewHolder {
			public ImageView hall_logo;
			public TextView hall_name;
		}
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
           // Any exception from restoring saved state is caught and dropped, so the screen carries
           // on without that state instead of crashing.
           try {
              super.onRestoreInstanceState(savedInstanceState);
           } catch (Exception e) {
              //报错则不restore任何Fragment
           }
    }
	
	/*************************************************************************************************************
	 * 按返回键时发送退出广播
	 *************************************************************************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press event sends the exit broadcast; held-key repeats are ignored.
		// Back is consumed, so the default back behaviour never runs here; other keys keep theirs.
		if ((keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)) {
			Intent msgIntent = new Intent("BROADCAST_EXIT");
			sendBroadcast(msgIntent);
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	TextView emptyTv = null;

	/**
	 * Opened both by tapping the search field and by the field gaining focus.
	 */
	public void jumpToSearchPage()
	{
		Intent intent = new Intent();
		intent.setClass(this,SearchHallActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}
	
	@Override
	protected void initCreate() {
		setContentView(R.layout.ui_tab_hall);
		// Fills the @ViewInject toggle fields and binds the @OnClick back handler; the toggle
		// listeners below need the fields set first.
		ViewUtils.inject(this);
		
		
		EditText search_input = (EditText) findViewById(R.id.search_input);
		search_input.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
			
				jumpToSearchPage();
			}
		});
		search_input.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
			
				if(hasFocus){jumpToSearchPage();}
			}
		});
		
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid_hall);
		
		gridview = mPullRefreshGridView.getRefreshableView();
		
		gridview.setOnItemClickListener(new OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View v,
	                int position, long id) {

		            Intent intent = new Intent();
					// The long id goes through a string to an Integer, which throws
					// NumberFormatException for an id outside int range.
					intent.putExtra("proid", Integer.valueOf(String.valueOf(adapter.getItemId(position))));
					intent.setClass(TabHallActivityBackup.this, ProductActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);

	            }
	    });
		
		// 设置拉动刷新
	    mPullRefreshGridView.setMode(Mode.PULL_FROM_START);
	    mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {
	    	
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				
				initGridView();

			}

			@Override
			public void onPullUpToRefresh(	//上拉加载
					PullToRefreshBase<GridView> refreshView) {
				// Status 1 means more pages remain; otherwise the refresh indicator is cleared at
				// once so it does not stay spinning.
				if (footer.getStatus() == 1) {
		            loadMoreData();
		        } else {
		        	mPullRefreshGridView.onRefreshComplete();
		        }
				
			}
     
			
        });
	    
	    mPullRefreshGridView.setOnLastItemVisibleListener(new OnLastItemVisibleListener(){	//滑至底部加载

			@Override
			public void onLastItemVisible() {
				
				// Reaching the bottom follows the same rule as pulling up.
				if (footer.getStatus() == 1) {
		            loadMoreData();
		        } else {
		        	mPullRefreshGridView.onRefreshComplete();
		        }
				
			}
	    	
	    	
        });
	    
	    leftToggleButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Makes this the only checked toggle and colours both by hand, then reloads from
				// page 1, so the task reads the latest list.
				leftToggleButton.setChecked(true);
				leftToggleButton.setTextColor(getResources().getColor(R.color.ToggleButton));
				rightToggleButton.setChecked(false);
				rightToggleButton.setTextColor(getResources().getColor(R.color.white));
					
				pageIndex = 1;
				initGridView();
			}
			
		});
	    
	    rightToggleButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Same as the left toggle, but leaves the right one checked, so the reload fetches
				// the recommended list.
				rightToggleButton.setChecked(true);
				rightToggleButton.setTextColor(getResources().getColor(R.color.ToggleButton));
				leftToggleButton.setChecked(false);
				leftToggleButton.setTextColor(getResources().getColor(R.color.white));
					
				pageIndex = 1;
				initGridView();
			}
			
		});
		// A grid view holds one item click listener, so this hall handler is the one in effect for
		// taps from here on.
		gridview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
                    
                    Intent intent = new Intent();
					// For example, a supplier id of 3000000000 exceeds int range and would throw
					// here instead of opening the hall page.
					intent.putExtra("hallId", Integer.valueOf(String.valueOf(adapter.getItemId(position))));
					intent.setClass(TabHallActivityBackup.this, HallActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
                    
               }
       });
    	
        emptyTv = new TextView(this);
        emptyTv.setGravity(Gravity.CENTER);
        emptyTv.setText("加载中...");
        // The grid shows this view whenever the adapter is empty, so its text tells loading apart
        // from no results.
        mPullRefreshGridView.setEmptyView(emptyTv);
        
        // emptyTv must exist before this call, since initGridView sets its text.
        initGridView();
	}

	

	


}
