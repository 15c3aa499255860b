/*
 * Shows the user's favourite suppliers in a pull-to-refresh grid that loads page by page in the
 * background, and lets the user tick some of them and remove them. initCreate wires the views and
 * listeners, then initGridView resets the page, list, footer and loader and starts page 1. Each
 * DataLoader task calls SupplierEngine with the current pageIndex and hands the rows to
 * onCompletedSucceed or onCompletedFailed. The list field is shared by the activity and
 * ItemAdapter, and the footer status decides whether reaching the last item asks for another page.
 * In edit mode ItemAdapter shows check boxes that fill deleteSet; deleteBtn queues one Volley
 * request per ticked id, drops those rows and leaves edit mode.
 */
package com.lorvetix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.toolbox.JsonObjectRequest;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorvetix.R;
import com.lorvetix.bean.SupplierList;
import com.lorvetix.engine.SupplierEngine;
import com.lorvetix.utils.AppController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MyFaveHallActivity extends BaseActivity {

    /**
     * Tag given to the Volley requests this screen queues, so onStop can cancel them as one group.
     */
    static final String TAG = MyFaveHallActivity.class.getSimpleName();

    private GridView gridview;

    @ViewInject(R.id.backBtn)
    private ImageButton backBtn;

    @ViewInject(R.id.editBtn)
    public ToggleButton editBtn;

    @ViewInject(R.id.deleteBtn)
    public Button deleteBtn;

    /**
     * Wrapper that handles the pull gestures; gridview is the GridView inside it.
     */
    private PullToRefreshGridView mPullRefreshGridView;

    // 适配器
    private ItemAdapter adapter;

    /**
     * Paging state: status 1 after a full page, 0 after a short one; a new one is made on each
     * pull-down.
     */
    private FooterView footer = null;

    /**
     * Page number starting at 1, read by the load task when it runs; loadMoreData raises it and a
     * failed later page lowers it back.
     */
    private int pageIndex = 1;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Rows shown in the grid. The same list object is handed to ItemAdapter, so the grid changes
     * by editing this list and then calling notifyDataSetChanged.
     */
    List<SupplierList> list = new ArrayList<SupplierList>();

    /**
     * True while check boxes are shown; getView reads it on each redraw.
     */
    public boolean isEdit = false;

    /**
     * Supplier ids ticked for removal. It is null until edit mode is first entered and is made
     * anew each time, so it is only read while isEdit is true.
     */
    public HashSet<Integer> deleteSet = null;


    /**
     * For each ticked id, queues a SupplierEngine request tagged TAG and removes the first row
     * with that supplier id. The break leaves the inner loop right after the removal, so that loop
     * never iterates over a changed list. It then redraws and calls editBtn to leave edit mode;
     * rows vanish without waiting for the server's answer.
     */
    @OnClick(R.id.deleteBtn)
    public void deleteBtn(View v) {
        for (Integer id : deleteSet) {
            SupplierEngine engine = new SupplierEngine();
            JsonObjectRequest request = engine.doSupplierFav(new Handler(), user, id);
            AppController.getInstance().addToRequestQueue(request, TAG);
            for (SupplierList p : list) {
                if (p.getSupplierId() == id) {
                    list.remove(p);
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
        editBtn(v);
    }

    /**
     * Any Volley request still queued under TAG is cancelled once the screen stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AppController.getInstance().cancelRequests(TAG);
    }

    // 编辑
    @OnClick(R.id.editBtn)
    public void editBtn(View v) {
        // Flips edit mode and redraws so every row shows or hides its check box. deleteBtn calls
        // this while isEdit is true, so that call always leaves edit mode; unchecking the toggle
        // keeps it in step when the switch did not come from tapping it.
        isEdit = !isEdit;
        adapter.notifyDataSetChanged();
        if (isEdit) {
            // A fresh empty set each time edit mode starts, so ticks from an earlier session are
            // not kept.
            deleteSet = new HashSet<Integer>();
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setText("删除");
        } else {
            editBtn.setChecked(false);
            deleteBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the soft keyboard using this view's window token, then finishes with the back
     * transition.
     */
    @OnClick(R.id.backBtn)
    public void backBtnClick(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        imm.hideSoftInputFromWindow(view.getWindowToken(),0);
        finish();
        overridePendingTransition(R.anim.tran_pre_in,R.anim.tran_pre_out);
    }

    /**
     * Null until initGridView first runs, which loadMoreData checks; each pull-down puts a new one
     * here.
     */
    private DataLoader loader;

    /**
     * Asks for the next page only after a first load has created the loader; pageIndex is read by
     * the task when it runs. The footer shows LOADING until the page answers, so no second page is
     * asked meanwhile.
     */
    private void loadMoreData() {
        if (loader != null) {
            footer.setStatus(FooterView.LOADING);
            pageIndex++;
            loader.startLoading();
        }
    }

    /**
     * Rows asked per page; a page shorter than this marks the end of the list.
     */
    public static final int PAGE_SIZE = 60;


    /**
     * Starts the list over from page 1. It clears the rows, makes a new footer and loader, and
     * binds a new adapter before loading. Because the loader is new, tasks started by the old one
     * find themselves stale and drop their results.
     */
    private void initGridView() {
        pageIndex = 1;
        list.clear();
        footer = new FooterView();
        loader = new DataLoader(this);
        adapter = new ItemAdapter(MyFaveHallActivity.this, list);
        gridview.setAdapter(adapter);
        loader.startLoading();
    }

    /**
     * Appends a page and sets the footer. Fewer than PAGE_SIZE rows ends paging with status 0; a
     * full page sets 1, so the next last-item event loads more. Example: a first page of 60 rows
     * sets 1 and the next request is page 2; 45 rows, or an empty page, sets 0.
     */
    public void onCompletedSucceed(List<SupplierList> items) {
        if (items.size() < PAGE_SIZE) {
            list.addAll(items);
            footer.setStatus(0);
            adapter.notifyDataSetChanged();
        } else {
            list.addAll(items);
            footer.setStatus(1);
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Shows a long toast about an unstable network.
     */
    public void onCompletedFailed(String errormessage) {
        Toast.makeText(this, "您的网络不稳定！", Toast.LENGTH_LONG).show();
    }


    /**
     * Starts background loads of the page named by pageIndex. The object's identity tells a
     * finished task whether it still belongs to the current list.
     */
    public class DataLoader {
        private Context context;

        public DataLoader(Context mContext) {
            context = mContext;
        }

        /**
         * A new LoadTask is made on every call, as an AsyncTask can be executed only once; the
         * empty array passes no parameters.
         */
        public void startLoading() {
            LoadTask task = new LoadTask();
            task.execute(new HashMap[0]);
        }

        private class LoadTask extends
                AsyncTask<HashMap<String, String>, Void, List<SupplierList>> {

            @Override
            protected List<SupplierList> doInBackground(
                    HashMap<String, String>... params) {
                SupplierEngine engine = new SupplierEngine();
                // Runs off the main thread with the current user, the page number at run time and
                // PAGE_SIZE.
                return engine.getMyFavoriteSupplier(user, MyFaveHallActivity.this.pageIndex, PAGE_SIZE);
            }

            @Override
            protected void onPostExecute(List<SupplierList> ret) {
                // A task of the list before a pull-down is dropped.
                if (loader != DataLoader.this) return;

                // The refresh indicator is stopped for both outcomes.
                mPullRefreshGridView.onRefreshComplete();

                // A null result is treated as a failed load; a failed later page is asked again.
                if (ret == null) {
                    footer.setStatus(FooterView.MORE);
                    if (pageIndex > 1) pageIndex--;
                    onCompletedFailed("------------------faild");
                } else {
                    onCompletedSucceed(ret);
                }
            }
        }
    }

    /**
     * Builds the screen. It injects the annotated views and click handlers, sets the grid's tap,
     * pull and last-item listeners and the empty view, then loads page 1.
     */
    @Override
    protected void initCreate() {
        setContentView(R.layout.ui_my_fave_hall);
        ViewUtils.inject(this);
        mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid_fave_hall);
        gridview = mPullRefreshGridView.getRefreshableView();
        // Sends the tapped row's id as proid; the long id goes through a String to an Integer,
        // which throws if it does not fit in an int.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                intent.putExtra("proid", Integer.valueOf(String.valueOf(adapter.getItemId(i))));
                intent.setClass(MyFaveHallActivity.this, ProductActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.tran_next_in,R.anim.tran_next_out);
            }
        });

        // Only a pull from the top refreshes; later pages come from the last-item listener below.
        mPullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                initGridView();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Another page is asked for only when the last page was full (status 1); otherwise
                // the pull indicator is closed.
                if (footer.getStatus() == 1)
                    loadMoreData();
                else {
                    mPullRefreshGridView.onRefreshComplete();
                }
            }
        });
        mPullRefreshGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // Reaching the end of the grid after a full page loads the next one.
                if (footer.getStatus() == 1)
                    loadMoreData();
                else {
                    mPullRefreshGridView.onRefreshComplete();
                }
            }
        });

        // Centered notice the pull-to-refresh view shows whenever the grid has no rows, such as
        // before the first page arrives or after every row is removed.
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setText("对不起，啥都没有");
        mPullRefreshGridView.setEmptyView(tv);

        // Takes the place of the listener set above, since an AdapterView keeps a single
        // item-click listener, so a tap opens HallActivity with the supplier id as hallId.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                intent.putExtra("hallId", Integer.valueOf(String.valueOf(adapter.getItemId(i))));
                intent.setClass(MyFaveHallActivity.this, HallActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
            }
        });
        // Loads page 1 only after every listener is set.
        initGridView();
    }

    /**
     * Binds each SupplierList to a hall_item row. Counts and items come from the activity's list,
     * which is the same object held as mList.
     */
    public class ItemAdapter extends BaseAdapter {

        private List<SupplierList> mList = new ArrayList<SupplierList>();
        private LayoutInflater mInflater; // 填充视图
        private Context mContext;

        public ItemAdapter(Context context, List<SupplierList> list) {
            mInflater = LayoutInflater.from(context);
            if (list != null) {
                mList = list;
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
            // Row id is the supplier id, which the grid tap puts into the intent.
            return list.get(position).getSupplierId();
        }

        /**
         * Reuses a recycled row through its ViewHolder tag, or inflates a new one, then fills in
         * the logo and name. In edit mode the check box shows and updates this row's entry in
         * deleteSet.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.hall_item, null);
                holder.hall_logo = (ImageView) convertView.findViewById(R.id.hall_logo);
                holder.hall_name = (TextView) convertView.findViewById(R.id.hall_name);
                holder.deleteCheck = (CheckBox) convertView.findViewById(R.id.deleteCheck);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            imageLoader.displayImage(list.get(position).getLogo(), holder.hall_logo, imgOptions, null);
            holder.hall_name.setText(list.get(position).getShopName());
            if (isEdit) {
                holder.deleteCheck.setVisibility(View.VISIBLE);
                // Final copy so the listener below adds or removes this row's supplier id.
                final int ID = mList.get(position).getSupplierId();
                // The tick is set from deleteSet, with no listener, so a recycled row shows its own.
                holder.deleteCheck.setOnCheckedChangeListener(null);
                holder.deleteCheck.setChecked(deleteSet.contains(ID));
                holder.deleteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (compoundButton.isChecked()) {
                            deleteSet.add(ID);
                        } else {
                            deleteSet.remove(ID);
                        }
                        // The label shows the count; for example, two ticked rows give 删除（2）.
                        deleteBtn.setText("删除（" + deleteSet.size() + "）");
                    }
                });

            } else {
                // Outside edit mode the box is only hidden; its tick and listener are set again
                // when edit mode redraws the row.
                holder.deleteCheck.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Holds the row's child views so findViewById runs only when a row is inflated.
         */
        public class ViewHolder {
            public ImageView hall_logo;
            public TextView hall_name;
            public CheckBox deleteCheck;
        }

    }

}
