/*
 * Shows the user's products in a pull-to-refresh grid, loaded PAGE_SIZE at a time on background
 * tasks, and lets the user tick products and delete them. initGridView resets the page, the list
 * and the loader on each resume or pull-down. LoadTask fetches the page in pageIndex and hands it
 * to onCompletedSucceed or onCompletedFailed, which append to the shared list and set the footer
 * status that allows the next page. The adapter reads that same list and, in edit mode, keeps
 * ticked ids in deleteSet; deleteBtn starts one DeletTask per id and drops those rows at once.
 */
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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
import com.lorvetix.R;
import com.lorvetix.bean.ProductSupplier;
import com.lorvetix.engine.ProductsEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MyProductActivity extends BaseActivity {

    /**
     * Page length asked of the server; a reply shorter than this marks the last page.
     */
    public static final int PAGE_SIZE = 60;
    private ItemAdapter adapter;
    private GridView gridview;
    private DataLoader loader;
    private FooterView footer = null;
    /**
     * One-based page number, read by LoadTask when it runs and reset to 1 by initGridView.
     */
    private int pageIndex = 1;
    /**
     * The adapter, the delete loop and the loaders all read or change this one instance, so it is
     * cleared rather than replaced.
     */
    private List<ProductSupplier> list = new ArrayList<ProductSupplier>();
    @ViewInject(R.id.editBtn)
    public ToggleButton editBtn;
    @ViewInject(R.id.deleteBtn)
    private TextView proTitle;
    @ViewInject(R.id.deleteBtn)
    public Button deleteBtn;
    private PullToRefreshGridView mPullRefreshGridView;
    public boolean isEdit = false;
    /**
     * Null until edit mode is first entered, and replaced by an empty set each time it is entered,
     * so ticks never carry over from one edit session to the next.
     */
    public HashSet<Integer> deleteSet = null;
    TextView emptyTv = null;

    /**
     * 删除按钮
     */
    @OnClick(R.id.deleteBtn)
    public void deleteBtn(View view) {
        // Each ticked id gets its own DeletTask, and its row is removed locally right away,
        // without waiting for the task's Boolean result.
        Iterator<Integer> idIterator = deleteSet.iterator();
        while (idIterator.hasNext()) {
            int id = idIterator.next();
            DeletTask task = new DeletTask();
            task.execute(id);
            Iterator<ProductSupplier> productIterator = list.iterator();
            while (productIterator.hasNext()) {
                ProductSupplier p = productIterator.next();
                // Removing from the list mid-iteration is only allowed because the loop breaks
                // right after. Continuing to iterate would throw ConcurrentModificationException.
                // Only the first product with this id is removed.
                if (p.getId() == id) {
                    list.remove(p);
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
        // Since isEdit is still true here, this call flips it to false, unchecks the toggle and
        // hides the delete button.
        editBtn(view);
    }

    /**
     * 编辑按钮
     */
    @OnClick(R.id.editBtn)
    public void editBtn(View view) {
        isEdit = !isEdit;
        // Notifying after the flip makes every visible row redraw with or without its checkbox.
        adapter.notifyDataSetChanged();
        if (isEdit) {
            deleteSet = new HashSet<Integer>();
            deleteBtn.setVisibility(View.VISIBLE);
            deleteBtn.setText("删除");
        } else {
            // The toggle is unchecked in code because edit mode is also left from deleteBtn, not
            // only by a tap on the toggle.
            editBtn.setChecked(false);
            deleteBtn.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.backBtn)
    public void backBtnClick(View v) {
        finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initGridView();
    }

    private void initGridView() {
        // Needs emptyTv and gridview from initCreate. Runs on every resume and on pull-down, so
        // the grid always restarts from page 1 with a fresh loader.
        emptyTv.setText("加载中...");
        pageIndex = 1;
        list.clear();
        footer = new FooterView();
        loader = new DataLoader(this);
        // Starting the load before the adapter is set works because onPostExecute runs later on
        // the main thread, after this method returns.
        loader.startLoading();
        adapter = new ItemAdapter(this,list);
        gridview.setAdapter(adapter);
    }

    public void onCompletedSucceed(List<ProductSupplier> products) {
        // 取得商品列表
        if (products.size() < PAGE_SIZE) {
            list.addAll(products);
            footer.setStatus(0);
            adapter.notifyDataSetChanged();
        } else {
            list.addAll(products);
            footer.setStatus(1);
            // 刷新列表
            adapter.notifyDataSetChanged();
        }

        // Checked after appending, so the empty message shows only when nothing at all has been
        // loaded.
        if (list.size() == 0) {
            emptyTv.setText("您还没有藏品，快去发布");
        }
    }

    public void onCompletedFailed(String message) {
        // The message argument is not shown; every failure shows the same fixed toast.
        Toast.makeText(this, "您的网络不稳定！", Toast.LENGTH_LONG).show();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Any exception from restoring the saved state is swallowed; the data is loaded again in
        // onResume anyway.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
        }
    }

    @Override
    protected void initCreate() {
        setContentView(R.layout.ui_my_product);
        // Fills the annotated fields and binds the @OnClick methods, so it must come before any
        // use of editBtn or deleteBtn.
        ViewUtils.inject(this);
        mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid_my_prod);
        gridview = mPullRefreshGridView.getRefreshableView();
        gridview.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(MyProductActivity.this, EditProductActivity.class);
                // The long id goes through a String to become an Integer extra, e.g. 42L becomes
                // "42" and then 42.
                intent.putExtra("id", Integer.valueOf(String.valueOf(adapter.getItemId(position))));
                startActivity(intent);
                overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
            }
        });
        // Only pulling from the start is enabled, so further pages come mainly from the last-item
        // listener, which makes the same status check as onPullUpToRefresh.
        mPullRefreshGridView.setMode(Mode.PULL_FROM_START);
        mPullRefreshGridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                initGridView();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                if (footer.getStatus() == 1)
                    loadMoreData();
                else
                    mPullRefreshGridView.onRefreshComplete();
            }
        });

        mPullRefreshGridView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if (footer.getStatus() == 1)
                    loadMoreData();
                else
                    mPullRefreshGridView.onRefreshComplete();
            }
        });

        // The empty view is built here; initGridView writes its text, so it must exist before the
        // first onResume.
        emptyTv = new TextView(this);
        emptyTv.setGravity(Gravity.CENTER);
        mPullRefreshGridView.setEmptyView(emptyTv);
    }

    private void loadMoreData() {
        if (loader != null) {
            // The page number is bumped before the task starts, because LoadTask reads pageIndex
            // when it runs. The footer shows LOADING until the page answers, so no second page is
            // asked meanwhile.
            footer.setStatus(FooterView.LOADING);
            pageIndex++;
            loader.startLoading();
        }
    }

    public class DataLoader {
        private Context context;

        public DataLoader(Context mContext) {
            this.context = mContext;
        }

        public void startLoading() {
            LoadTask task = new LoadTask();
            // The params array is empty; LoadTask takes pageIndex and PAGE_SIZE from the activity
            // instead.
            task.execute(new HashMap[0]);

        }

        /**
         * 异步获取数据的task
         *
         */
        private class LoadTask extends AsyncTask<HashMap<String, String>, Void, List<ProductSupplier>> {

            @Override
            protected List<ProductSupplier> doInBackground(HashMap<String, String>... params) {
                ProductsEngine engine = new ProductsEngine();
                // pageIndex is read here on the worker thread, so its value when the task runs,
                // not when startLoading was called, picks the page.
                return engine.getProductsByUId(user, pageIndex, PAGE_SIZE);
            }

            @Override
            protected void onPostExecute(List<ProductSupplier> ret) {
                // A task of the list before a reload is dropped.
                if (loader != DataLoader.this) return;
                mPullRefreshGridView.onRefreshComplete();
                // A null result is treated as a network failure, and a failed later page is asked
                // again. An empty list counts as success and ends paging.
                if (ret == null) {
                    footer.setStatus(FooterView.MORE);
                    // Example: page 3 fails, pageIndex goes back to 2, and a later loadMoreData
                    // asks page 3 again. A failed first page stays at 1.
                    if (pageIndex > 1) pageIndex--;
                    onCompletedFailed("------------------faild");
                } else {
                    onCompletedSucceed(ret);
                }
            }
        }
    }

    public class ItemAdapter extends BaseAdapter {
        /**
         * getView reads mList while getCount, getItem and getItemId read the activity's list;
         * built with that list, both name the same object.
         */
        private List<ProductSupplier> mList = new ArrayList<ProductSupplier>();
        private LayoutInflater mInflater;
        private Context mContext;

        public ItemAdapter(Context context,List<ProductSupplier> list) {
            this.mInflater = LayoutInflater.from(context);
            if (list != null)
                this.mList = list;
            this.mContext = context;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return list.get(position).getId();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in the tag, so findViewById runs only when
            // a new row is inflated.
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
            // The "{0}" placeholder in the stored image address is filled with the size prefix
            // before the image is loaded.
            img = img.replace("{0}", "T350X350_");
            imageLoader.displayImage(img, holder.img, imgOptions, null);
            holder.title.setText(mList.get(position).getSalestatusText() + mList.get(position).getName());
            holder.price.setText(mList.get(position).getLowestsalepriceText());

            if (isEdit) {
                holder.deleteCheck.setVisibility(View.VISIBLE);
                // ID is captured for this binding, so the listener set below adds or removes this
                // row's product even though the view is reused for other rows.
                final int ID = mList.get(position).getId();
                // The tick is set from deleteSet, with no listener, so a recycled row shows its own.
                holder.deleteCheck.setOnCheckedChangeListener(null);
                holder.deleteCheck.setChecked(deleteSet.contains(ID));
                holder.deleteCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        if (compoundButton.isChecked()) {
                            deleteSet.add(ID);
                        } else {
                            deleteSet.remove(ID);
                        }
                        // The label counts the ticked products, e.g. three ticks show 删除（3）.
                        deleteBtn.setText("删除（" + deleteSet.size() + "）");
                    }
                });
            } else {
                // Outside edit mode the checkbox is only hidden; deleteSet is not read, so it may
                // be null here.
                holder.deleteCheck.setVisibility(View.GONE);
            }
            return convertView;
        }

        public class ViewHolder {
            public ImageView img;
            public TextView title;
            public TextView price;
            public CheckBox deleteCheck;
        }
    }

    /**
     * Each run deletes one product, the first argument, for the activity's user field.
     */
    private class DeletTask extends AsyncTask<Integer, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Integer... integers) {
            ProductsEngine engine = new ProductsEngine();
            return engine.delProduct(user, integers[0]);
        }

    }
}
