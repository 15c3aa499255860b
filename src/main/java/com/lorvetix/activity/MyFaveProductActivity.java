/*
 * Shows the user's favourite products in a pull-to-refresh grid that loads page by page in the
 * background, and lets the user tick some of them and remove them. initCreate wires the views and
 * listeners and calls initGridView, which resets the page, list, footer and loader and starts page
 * 1. Each LoadTask asks ProductsEngine for the current pageIndex and passes the rows to
 * onCompletedSucceed or onCompletedFailed. The activity's list is shared with ItemAdapter, and the
 * footer status decides whether reaching the last item fetches another page. In edit mode the
 * adapter's check boxes fill deleteSet, and deleteBtn starts one DeletTask per ticked id, removes
 * those rows and leaves edit mode.
 */
package com.lorvetix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lorvetix.R;
import com.lorvetix.bean.ProductSupplier;
import com.lorvetix.engine.ProductsEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class MyFaveProductActivity extends BaseActivity {

    @ViewInject(R.id.editBtn)
    public ToggleButton editBtn;

    @ViewInject(R.id.deleteBtn)
    public Button deleteBtn;

    private GridView gridview;

    private PullToRefreshGridView mPullRefreshGridView;

    // 适配器
    private ItemAdapter adapter;

    /**
     * Paging state: status 1 after a full page, 0 after a short one; each pull-down makes a new
     * one.
     */
    private FooterView footer = null;

    /**
     * Page number starting at 1, read by the load task when it runs; loadMoreData raises it and a
     * failed later page lowers it back.
     */
    private int pageIndex = 1;

    /**
     * Same object the adapter reads, so rows change by editing this list and calling
     * notifyDataSetChanged.
     */
    private List<ProductSupplier> list = new ArrayList<ProductSupplier>();

    public boolean isEdit = false;

    /**
     * Product ids ticked for removal; null until edit mode is first entered, then made empty each
     * time edit mode starts.
     */
    public HashSet<Integer> deleteSet = null;

    /**
     * Starts a DeletTask per ticked id and removes the first row with that id; the break stops the
     * inner loop right after the removal. It then redraws and calls editBtn, which leaves edit
     * mode because isEdit is true here. Rows are removed without waiting for the tasks.
     */
    @OnClick(R.id.deleteBtn)
    public void deleteBtn(View v) {
        for (Integer id : deleteSet) {
            DeletTask task = new DeletTask();
            task.execute(id);
            for (ProductSupplier p : list) {
               if (p.getId() == id) {
                   list.remove(p);
                   break;
               }
            }
        }
        adapter.notifyDataSetChanged();
        editBtn(v);
    }

    // 编辑
    @OnClick(R.id.editBtn)
    public void editBtn(View v) {
        // Flips edit mode and redraws every row so its check box shows or hides; unchecking the
        // toggle keeps it in step when the call comes from deleteBtn.
        isEdit = !isEdit;
        adapter.notifyDataSetChanged();
        if (isEdit) {
            deleteSet = new HashSet<Integer>();
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setText("删除");
        } else {
            editBtn.setChecked(false);
            deleteBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Finishes with the back transition.
     */
    @OnClick(R.id.backBtn)
    public void backBtnClick(View view) {
        finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }

    /**
     * Null until initGridView first runs, which loadMoreData checks.
     */
    private DataLoader loader;

    /**
     * Asks for the next page only after a first load has created the loader; the task reads
     * pageIndex when it runs. The footer shows LOADING until the page answers, so no second page
     * is asked meanwhile.
     */
    private void loadMoreData() {
        if (loader != null) {
            footer.setStatus(FooterView.LOADING);
            pageIndex++;
            loader.startLoading();
        }
    }

    /**
     * Rows per page; a shorter page ends paging.
     */
    public static final int PAGE_SIZE = 60;


    /**
     * Starts over from page 1 with a new footer, loader and adapter. The load may start before the
     * adapter is bound, since its result arrives later on the main thread.
     */
    private void initGridView() {
        pageIndex = 1;
        list.clear();
        footer = new FooterView();
        loader = new DataLoader(this);
        loader.startLoading();
        adapter = new ItemAdapter(MyFaveProductActivity.this, list);
        gridview.setAdapter(adapter);
    }

    /**
     * Appends a page. Fewer than PAGE_SIZE rows sets footer status 0 and stops paging; exactly 60
     * sets 1 so the next last-item event asks for the following page.
     */
    public void onCompletedSucceed(List<ProductSupplier> items) {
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


    public void onCompletedFailed(String errormessage) {
        Toast.makeText(this, "您的网络不稳定！", Toast.LENGTH_LONG).show();
    }


    /**
     * Its identity tells a finished task whether a pull-down has since replaced the list.
     */
    public class DataLoader {
        private Context context;

        public DataLoader(Context mContext) {
            context = mContext;
        }

        /**
         * A new task per call, as an AsyncTask runs only once.
         */
        public void startLoading() {
            LoadTask task = new LoadTask();
            task.execute(new HashMap[0]);
        }

        private class LoadTask extends
                AsyncTask<HashMap<String, String>, Void, List<ProductSupplier>> {

            @Override
            protected List<ProductSupplier> doInBackground(
                    HashMap<String, String>... params) {
                ProductsEngine engine = new ProductsEngine();
                // Runs off the main thread with the user, the page number at run time and
                // PAGE_SIZE.
                return engine.getMyFavoriteProduct(user, MyFaveProductActivity.this.pageIndex, PAGE_SIZE);
            }

            @Override
            protected void onPostExecute(List<ProductSupplier> ret) {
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
     * Binds each ProductSupplier to an item_search_prd row; mList and the activity's list are the
     * same object.
     */
    public class ItemAdapter extends BaseAdapter {

        private List<ProductSupplier> mList = new ArrayList<ProductSupplier>();
        private LayoutInflater mInflater; // 填充视图
        private Context mContext;

        public ItemAdapter(Context context, List<ProductSupplier> list) {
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
            // Row id is the product id, which the grid tap sends as proid.
            return list.get(position).getId();
        }

        /**
         * Reuses a recycled row through its ViewHolder tag or inflates one. It then fills in the
         * image, name and price text, and in edit mode syncs the check box with deleteSet.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_search_prd, null);
                holder.img = (ImageView) convertView.findViewById(R.id.prod_img);
                holder.title = (TextView) convertView.findViewById(R.id.prod_title);
                holder.price = (TextView) convertView.findViewById(R.id.prod_price);
                holder.deleteCheck = (CheckBox) convertView.findViewById(R.id.deleteCheck);
                convertView.setTag(holder);
            }
            String img = mList.get(position).getImg();
            // The image path holds a "{0}" placeholder that is filled with a fixed token before
            // loading.
            img = img.replace("{0}", "T350X350_");
            imageLoader.displayImage(img, holder.img, imgOptions, null);
            holder.title.setText(mList.get(position).getName());
            holder.price.setText(mList.get(position).getLowestsalepriceText());
            if (isEdit) {
                holder.deleteCheck.setVisibility(View.VISIBLE);
                // Final copy so the listener below adds or removes this row's product id.
                final int ID = mList.get(position).getId();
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
                        // The label counts ticks; for example, three ticked rows give 删除（3）.
                        deleteBtn.setText("删除（" + deleteSet.size() + "）");
                    }
                });

            } else {
                // Outside edit mode the box is only hidden; its tick is set again from deleteSet
                // when edit mode redraws.
                holder.deleteCheck.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Child views kept so findViewById runs only on inflation.
         */
        public class ViewHolder {
            public ImageView img;
            public TextView title;
            public TextView price;
            public CheckBox deleteCheck;
        }

    }

    /**
     * Calls ProductsEngine.doProductFav for one product id in the background. deleteBtn has
     * already removed the row from the list and does not wait for the Boolean result.
     */
    private class DeletTask extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... integers) {
            ProductsEngine engine = new ProductsEngine();
            return engine.doProductFav(user, integers[0]);
        }
    }

    /**
     * Injects the views, sets the grid's tap, pull and last-item listeners and the empty view,
     * then loads page 1.
     */
    @Override
    protected void initCreate() {
        setContentView(R.layout.ui_my_fave_product);
        ViewUtils.inject(this);
        mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid_product);
        gridview = mPullRefreshGridView.getRefreshableView();
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                // The long row id goes through a String to an Integer, which throws if it does not
                // fit in an int.
                intent.putExtra("proid", Integer.valueOf(String.valueOf(adapter.getItemId(i))));
                intent.setClass(MyFaveProductActivity.this, ProductActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
            }
        });

        // Only a pull from the top refreshes; later pages come from the last-item listener.
        mPullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                initGridView();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Another page is asked for only when the last page was full (status 1); otherwise
                // the indicator is closed.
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
                // Reaching the end after a full page loads the next one.
                if (footer.getStatus() == 1)
                    loadMoreData();
                else {
                    mPullRefreshGridView.onRefreshComplete();
                }
            }
        });

        // Centered notice shown while the grid has no rows.
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setText("对不起，啥都没有");
        mPullRefreshGridView.setEmptyView(tv);
        // Loads page 1 only after every listener is set.
        initGridView();

    }
}
