/*
 * Shows a two-tab list of lease items in one pull-to-refresh grid: the left toggle lists items
 * offered for lease, the right lists lease requests. Which toggle is checked decides the list,
 * adapter, loader, column count, publish screen and detail screen used. Pages of 60 rows come from
 * SupplierEngine on AsyncTasks, which read the shared pageIndex and append to list1 or list2
 * through the success callbacks. The isLoading flag, the footer status and the identity of
 * loader1/loader2 together decide whether a load may start and whether a finished result is
 * applied. initCreate must build gridview1 and emptyTv before the first initGridView call.
 */
package com.lorvetix.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lorvetix.R;
import com.lorvetix.bean.DemandLease;
import com.lorvetix.bean.Lease;
import com.lorvetix.bean.ProductCategories;
import com.lorvetix.engine.ProductCategoriesEngine;
import com.lorvetix.engine.SupplierEngine;
import com.lorvetix.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/***
 * 产品租赁
 */

public class Cpzl_Activity extends BaseActivity {
    public final static String TAG = Cpzl_Activity.class.getSimpleName();

    /**
     * Set in initCreate to the most recently created instance, so it keeps a static reference to
     * that activity.
     */
    public static Cpzl_Activity activity;

    String typeNameText = "";
    int categoryId = 0;

    List<ProductCategories> categoriesRoot = new ArrayList<ProductCategories>();
    List<ProductCategories> categoriesAll = new ArrayList<ProductCategories>();

    @ViewInject(R.id.typeName)
    private TextView typeName;
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Used both as the page size sent to the server and as the end test: a page shorter than 60
     * rows marks the last page.
     */
    public static final int PAGE_SIZE = 60;
    private ItemAdapter1 adapter1;
    private ItemAdapter2 adapter2;
    /**
     * Stops loadMoreData from starting a second page request while one is running; it is set
     * before a load starts and cleared in onPostExecute of the current loader.
     */
    boolean isLoading = false;
    private GridView gridview1;
    private PullToRefreshGridView mPullRefreshGridView1, mPullRefreshGridView2;
    private FooterView footer = null;
    /**
     * The adapters read these outer lists directly, so appending here and calling
     * notifyDataSetChanged is how new rows appear.
     */
    List<Lease> list1 = new ArrayList<Lease>();
    List<DemandLease> list2 = new ArrayList<DemandLease>();
    /**
     * Replaced on every refresh or tab switch; onPostExecute compares its own loader with these
     * fields to drop results from an older loader.
     */
    private DataLoader1 loader1;
    private DataLoader2 loader2;
    /**
     * Uses the product placeholder while loading, for an empty URI and on failure. Images are
     * cached in memory and on disk and decoded as RGB_565, which takes two bytes per pixel instead
     * of four.
     */
    DisplayImageOptions imgOptions_head = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.product_default)
            .showImageOnFail(R.drawable.product_default)
            .showImageOnLoading(R.drawable.product_default)
            .resetViewBeforeLoading(true).cacheInMemory(true)
            .cacheOnDisc(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565).build();

    /**
     * One-based page number shared by both tabs: reset to 1 by initGridView, raised before each
     * load-more, and lowered again when a load fails.
     */
    private int pageIndex = 1;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Any exception thrown while restoring saved view state is caught and ignored, so the
        // activity still starts.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The message argument is not shown; the toast always shows the same fixed network warning.
     */
    public void onCompletedFailed(String message) {
        Toast.makeText(this, "您的网络不稳定！", Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the loader of the checked tab and does nothing while a load is running or before
     * initGridView has created that loader. pageIndex is raised before the task starts, so after
     * page 1 the next request asks for page 2.
     */
    private void loadMoreData() {
        if (leftToggleButton.isChecked()) {
            if (loader1 != null && !isLoading) {
                isLoading = true;
                pageIndex++;
                loader1.startLoading();
            }
        } else {
            if (loader2 != null && !isLoading) {
                isLoading = true;
                pageIndex++;
                loader2.startLoading();
            }
        }
    }

    /**
     * A page of 45 rows sets footer status 0 (last page); a page of exactly 60 sets status 1, so
     * scrolling to the end loads more. Three columns are set every time because the same grid
     * shows the request tab with one column.
     */
    public void onCompletedSucceed1(List<Lease> datas) {
        if (datas.size() < PAGE_SIZE) {
            list1.addAll(datas);
            footer.setStatus(0);
            gridview1.setNumColumns(3);
            adapter1.notifyDataSetChanged();
        } else {
            list1.addAll(datas);
            footer.setStatus(1);
            gridview1.setNumColumns(3);
            adapter1.notifyDataSetChanged();
        }
        // The empty view starts with the loading text; it is replaced with the no-results text
        // only when the list is still empty after a successful load.
        if (list1.size() == 0) {
            emptyTv.setText("对不起，啥都没有");
        }
    }

    /**
     * Same flow as onCompletedSucceed1 for the request tab, with one row per line.
     */
    public void onCompletedSucceed2(List<DemandLease> datas) {
        if (datas.size() < PAGE_SIZE) {
            list2.addAll(datas);
            footer.setStatus(0);
            gridview1.setNumColumns(1);
            adapter2.notifyDataSetChanged();
        } else {
            list2.addAll(datas);
            footer.setStatus(1);
            gridview1.setNumColumns(1);
            adapter2.notifyDataSetChanged();
        }
        if (list2.size() == 0) {
            emptyTv.setText("对不起，啥都没有");
        }
    }

    /**
     * Every method reads the outer list1 rather than the list passed in, so it follows list1 as it
     * is cleared and appended.
     */
    public class ItemAdapter1 extends BaseAdapter {
        private List<Lease> mList = new ArrayList<Lease>();
        private LayoutInflater mInflater;
        private Context mContext;

        public ItemAdapter1(Context context, List<Lease> list) {
            mInflater = LayoutInflater.from(context);
            if (list != null)
                mList = list;
            mContext = context;
        }

        @Override
        public int getCount() {
            return list1.size();
        }

        @Override
        public Object getItem(int position) {
            return list1.get(position);
        }

        @Override
        public long getItemId(int position) {
            return list1.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A row is inflated only when no recycled view is given; its child views are stored in
            // the tag so reused rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_search_prd, null);

                holder.prod_img = (ImageView) convertView
                        .findViewById(R.id.prod_img);
                holder.prod_title = (TextView) convertView
                        .findViewById(R.id.prod_title);
                holder.prod_price = (TextView) convertView
                        .findViewById(R.id.prod_price);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The image loads asynchronously; resetViewBeforeLoading shows the placeholder first,
            // so a recycled cell does not briefly show the previous item's image.
            imageLoader.displayImage(list1.get(position).getImg(),
                    holder.prod_img, imgOptions_head, null);
            holder.prod_title.setText(list1.get(position).getName());
            // The price is followed by a per-day unit suffix.
            holder.prod_price.setText(list1.get(position).getPrice() + "元/天");

            return convertView;
        }

        public class ViewHolder {
            public ImageView prod_img;
            public TextView prod_title;
            public TextView prod_price;
        }
    }

    /**
     * Backed by the outer list2; each row shows term, title, price, description, supplier count
     * and publish time as text only, with no image.
     */
    public class ItemAdapter2 extends BaseAdapter {
        private LayoutInflater mInflater;

        public ItemAdapter2(Context context, List<DemandLease> list) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list2.size();
        }

        @Override
        public Object getItem(int position) {
            return list2.get(position);
        }

        @Override
        public long getItemId(int position) {
            return list2.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_demand_lease,
                        null);
                holder.timeLimit = (TextView) convertView
                        .findViewById(R.id.prod_time);
                holder.prod_title = (TextView) convertView
                        .findViewById(R.id.prod_title);
                holder.prod_price = (TextView) convertView
                        .findViewById(R.id.prod_price);
                holder.prod_info = (TextView) convertView
                        .findViewById(R.id.prod_info);
                holder.prod_count = (TextView) convertView
                        .findViewById(R.id.prod_count);
                holder.publis_date = (TextView) convertView
                        .findViewById(R.id.publis_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Fixed label prefixes are added before the term and the price, and a suffix after the
            // supplier count.
            holder.timeLimit.setText("租期：" + list2.get(position).getTimeLimit());
            holder.prod_title.setText(list2.get(position).getTitle());
            holder.prod_price.setText("租金：" + list2.get(position).getPrice()
                    + "元/天");
            holder.prod_info.setText(list2.get(position).getContentText());
            holder.prod_count.setText(list2.get(position).getCount() + "位藏家供货");
            holder.publis_date.setText(list2.get(position).getTime());

            return convertView;
        }

        public class ViewHolder {
            public TextView timeLimit;
            public TextView prod_title;
            public TextView prod_price;
            public TextView prod_info;
            public TextView prod_count;
            public TextView publis_date;
        }
    }

    @ViewInject(R.id.backTop)
    private ImageButton backTop;

    @OnClick(R.id.backTop)
    public void onclickBackTop(View view) {
        // Scrolls the shared grid back to the first row of whichever tab is shown.
        gridview1.smoothScrollToPosition(0);
    }

    /**
     * The two toggles work as tabs; the left one being checked is what every branch tests to
     * choose the lease-offer tab.
     */
    @ViewInject(R.id.leftToggleButton)
    public ToggleButton leftToggleButton;
    @ViewInject(R.id.rightToggleButton)
    public ToggleButton rightToggleButton;

    @ViewInject(R.id.typeCell)
    public LinearLayout typeCell;

    @ViewInject(R.id.btnPublish)
    private Button btnPublish;

    @OnClick(R.id.btnPublish)
    public void onclickPublish(View view) {
        // The publish screen follows the tab: the offer form for the left tab, the request form
        // for the right.
        if (leftToggleButton.isChecked()) {
            Intent intent = new Intent();
            intent.setClass(Cpzl_Activity.this, PublishChuZuActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(Cpzl_Activity.this, PublishQiuZuActivity.class);
            startActivity(intent);
        }
    }

    @OnClick(R.id.help)
    public void onclickHelp(View v) {
        // Opens the rental rules page through jumpToWebView, which ignores a null or empty URL.
        jumpToWebView(Constants.CPZL_URL, "藏品租赁规则");
    }

    @OnClick(R.id.backBtn)
    public void backBtnClick(View v) {
        // The reverse slide animation is set after finish so it applies to leaving this screen.
        this.finish();
        this.overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }

    /**
     * Sets a toggle's text color from its checked state, the same colors that the click handlers
     * set directly.
     */
    CompoundButton.OnCheckedChangeListener toggleChange = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton view, boolean isChecked) {
            if (isChecked) {
                view.setTextColor(getResources().getColor(R.color.ToggleButton));
            } else {
                view.setTextColor(getResources().getColor(R.color.white));
            }
        }
    };
    /**
     * Created in initCreate and used as the grid's empty view; initGridView and both success
     * callbacks set its text, so it must exist before they run.
     */
    TextView emptyTv = null;

    /***
     * 初始化/重置列表
     */
    private void initGridView() {
        // Resets the page and list of the checked tab and installs a new footer, adapter and
        // loader. Because the loader object is new, a task still running for the old one drops its
        // result in onPostExecute.
        if (leftToggleButton.isChecked()) {
            pageIndex = 1;
            list1.clear();
            emptyTv.setText("加载中...");
            footer = new FooterView();
            adapter1 = new ItemAdapter1(this, list1);
            gridview1.setAdapter(adapter1);
            loader1 = new DataLoader1(Cpzl_Activity.this);
            loader1.startLoading();
        } else {
            pageIndex = 1;
            list2.clear();
            emptyTv.setText("加载中...");
            footer = new FooterView();
            adapter2 = new ItemAdapter2(this, list2);
            gridview1.setAdapter(adapter2);
            loader2 = new DataLoader2(Cpzl_Activity.this);
            loader2.startLoading();
        }
    }

    @Override
    protected void initCreate() {
        // The layout has to be set before ViewUtils.inject so the annotated view ids can be found.
        this.setContentView(R.layout.ui_zulin);
        ViewUtils.inject(this);
        activity = this;

        ProductCategoriesEngine pce = new ProductCategoriesEngine();
        categoriesRoot = pce.getProductCategoriesRootOnDesk(this);

        mPullRefreshGridView1 = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid_hall1);
        // gridview1 is the inner GridView of the pull-to-refresh wrapper and is shared by both
        // tabs.
        gridview1 = mPullRefreshGridView1.getRefreshableView();
        // Only pull-down is enabled, so loading more pages depends on the last-item-visible
        // listener below.
        mPullRefreshGridView1.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshGridView1
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<GridView> refreshView) {
                        // Pulling down reloads the current tab from page 1.
                        initGridView();
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<GridView> refreshView) {
                        if (footer.getStatus() == 1) {
                            loadMoreData();
                        } else {
                            mPullRefreshGridView1.onRefreshComplete();
                        }
                    }
                });

        mPullRefreshGridView1
                .setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
                    @Override
                    public void onLastItemVisible() {
                        // When the last row becomes visible, the next page is loaded only if the
                        // last page was full; otherwise only the refresh indicator is stopped.
                        if (footer.getStatus() == 1) {
                            loadMoreData();
                        } else {
                            mPullRefreshGridView1.onRefreshComplete();
                        }
                    }
                });
        // The click handler forces the checked state, so clicking the already checked toggle keeps
        // it checked and reloads the tab instead of unchecking it.
        leftToggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                leftToggleButton.setChecked(true);
                leftToggleButton.setTextColor(getResources().getColor(
                        R.color.ToggleButton));
                rightToggleButton.setChecked(false);
                rightToggleButton.setTextColor(getResources().getColor(
                        R.color.white));
                pageIndex = 1;
                initGridView();
                // The publish button label follows the tab that is shown.
                btnPublish.setText("我要出租");
            }
        });
        rightToggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switchRightToggle();
            }
        });
        // The position indexes the list of the tab that is shown: offers pass their ieid value,
        // requests pass their id under the key inid.
        gridview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if (leftToggleButton.isChecked()) {
                    Intent intent = new Intent();
                    intent.putExtra("ieid", list1.get(position).getIeid());
                    intent.setClass(Cpzl_Activity.this,
                            ProductChuZuActivity.class);
                    Cpzl_Activity.this.startActivity(intent);
                    Cpzl_Activity.this.overridePendingTransition(
                            R.anim.tran_next_in, R.anim.tran_next_out);
                } else {
                    // Any exception while opening a request's detail screen is printed and the
                    // click is ignored.
                    try {
                        Intent intent = new Intent();
                        intent.putExtra("inid", list2.get(position).getId());
                        intent.setClass(Cpzl_Activity.this,
                                ProductQiuZuActivity.class);
                        Cpzl_Activity.this.startActivity(intent);
                        Cpzl_Activity.this.overridePendingTransition(
                                R.anim.tran_next_in, R.anim.tran_next_out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The empty view is built in code, centered, and starts with the loading text until the
        // first result arrives.
        emptyTv = new TextView(Cpzl_Activity.this);
        emptyTv.setGravity(Gravity.CENTER);

        emptyTv.setText("加载中...");
        mPullRefreshGridView1.setEmptyView(emptyTv);

        // The first load uses whichever toggle the inflated layout left checked.
        initGridView();
    }

    /**
     * Each startLoading call runs a new AsyncTask; the context argument is not kept.
     */
    public class DataLoader1 {
        public DataLoader1(Context context) {
        }

        public void startLoading() {
            LoadTask task = new LoadTask();
            // The task ignores its parameters, so an empty array satisfies the varargs execute
            // call.
            task.execute(new HashMap[0]);
        }

        private class LoadTask extends AsyncTask<HashMap<String, String>, Void, List<Lease>> {
            @Override
            protected List<Lease> doInBackground(HashMap<String, String>... params) {
                SupplierEngine engine = new SupplierEngine();
                // pageIndex is read on the background thread when the task runs, not when
                // startLoading is called.
                return engine.getProductListByLease(pageIndex, PAGE_SIZE);
            }

            /**
             * Runs on the UI thread. A task of the list before a refresh or tab switch is dropped.
             * The spinner stops and isLoading clears on both success and failure. A null result
             * counts as failure and adds nothing, and pageIndex goes back, so the next attempt asks
             * for the failed page again.
             */
            @Override
            protected void onPostExecute(List<Lease> result) {
                if (loader1 != DataLoader1.this || !leftToggleButton.isChecked()) return;
                mPullRefreshGridView1.onRefreshComplete();
                isLoading = false;
                if (result == null) {
                    if (pageIndex > 1) pageIndex--;
                    onCompletedFailed("------------------faild");
                } else {
                    onCompletedSucceed1(result);
                }
            }
        }
    }

    /**
     * Same as DataLoader1, fetching lease requests through getProductListByInquiry.
     */
    public class DataLoader2 {
        public DataLoader2(Context context) {
        }

        public void startLoading() {
            LoadTask task = new LoadTask();
            task.execute(new HashMap[0]);
        }

        private class LoadTask extends AsyncTask<HashMap<String, String>, Void, List<DemandLease>> {
            @Override
            protected List<DemandLease> doInBackground(HashMap<String, String>... params) {
                SupplierEngine engine = new SupplierEngine();
                return engine.getProductListByInquiry(pageIndex, PAGE_SIZE);
            }

            @Override
            protected void onPostExecute(List<DemandLease> result) {
                // The result is dropped if this loader has been replaced or if the offer tab is
                // now checked.
                if (loader2 != DataLoader2.this || leftToggleButton.isChecked()) return;
                mPullRefreshGridView1.onRefreshComplete();
                isLoading = false;
                if (result == null) {
                    // A failed page lowers pageIndex again, so the next load-more asks for the
                    // same page; page 1 is never lowered.
                    if (pageIndex > 1) pageIndex--;
                    onCompletedFailed("------------------faild");
                } else {
                    onCompletedSucceed2(result);
                }
            }
        }
    }

    /**
     * Opens the search screen with the forward slide animation.
     */
    public void jumpToSearchPage() {
        Intent intent = new Intent();
        intent.setClass(this, SearchHallActivity.class);
        startActivity(intent);
        this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @Override
    public void jumpToWebView(String jump_url, String title) {
        // A null or empty URL is ignored without any message.
        if (jump_url == null || jump_url.equals(""))
            return;
        Intent intent = new Intent();
        intent.putExtra("url", jump_url);
        intent.putExtra("title", title);
        intent.putExtra("otherBrowser", true);
        intent.setClass(Cpzl_Activity.this, WebViewActivity.class);
        Cpzl_Activity.this.startActivity(intent);
        Cpzl_Activity.this.overridePendingTransition(R.anim.tran_next_in,
                R.anim.tran_next_out);
        return;
    }

    /**
     * Used by the right toggle's click handler: checks the request tab, recolors both toggles,
     * reloads from page 1 and relabels the publish button.
     */
    public void switchRightToggle() {
        rightToggleButton.setChecked(true);
        rightToggleButton.setTextColor(getResources().getColor(
                R.color.ToggleButton));
        leftToggleButton.setChecked(false);
        leftToggleButton.setTextColor(getResources().getColor(R.color.white));
        pageIndex = 1;
        initGridView();
        btnPublish.setText("我要求租");
    }

    @Override
    public void openUrl(String jump_url) {
        // A null or empty URL is ignored; any other value goes to whichever app handles
        // ACTION_VIEW, and startActivity throws if none can.
        if (jump_url == null || jump_url.equals(""))
            return;
        Uri uri = Uri.parse(jump_url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(it);
        this.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }
}
