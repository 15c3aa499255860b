/*
 * Lists the reviews for one product, paging through them with a load-more footer, and lets a
 * logged-in user post a new review. initCreate reads the product id from the intent, installs the
 * footer and adapter, and requests the first page. Each reply comes back on handler, is parsed
 * from JSON into ProductReview objects and appended to list, which MyAdapter draws. A successful
 * post goes through reloadList, which empties list and fetches the first page again. Requests
 * carry TAG so onStop can cancel the ones still pending.
 */
package com.lorvetix.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorvetix.R;
import com.lorvetix.bean.ProductReview;
import com.lorvetix.engine.ProductReviewEngine;
import com.lorvetix.utils.AppController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity {

    @ViewInject(R.id.backBtn)
    private ImageButton backBtn;

    @ViewInject(R.id.commentBtn)
    private Button commentBtn;

    @OnClick(R.id.backBtn)
    public void backBtnClick(View v) {
        finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }

    /**
     * Stops with a toast when not logged in or when the trimmed text is empty; otherwise it hides
     * the keyboard and sends a review for proid, and the result arrives on handler.
     */
    @OnClick(R.id.commentBtn)
    public void publisComment(View v) {
        if (!isLogin()) {
            showToast(getString(R.string.login_hint));
            hideKeyboard(v);
            return;
        }

        String commentString = commentText.getText().toString().trim();

        if (commentString.equals("")) {
            showToast("请填入评论");
            return;
        }

        hideKeyboard(v);
        InputMethodManager imm = (InputMethodManager) CommentActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘

        ProductReviewEngine engine = new ProductReviewEngine();
        ProductReview model = new ProductReview();
        model.setPeviewText(commentString);
        model.setProductId(proid);

        JsonObjectRequest request =
                engine.productReviewPublish(handler, model, user);
        AppController.getInstance().addToRequestQueue(request, TAG);

    }

    @ViewInject(R.id.commentText)
    private EditText commentText;

    @ViewInject(R.id.listview)
    private ListView listview;
    Button list_more_btn;
    ProgressBar list_progress;
    private View moreView;
    /**
     * Product whose reviews are shown; it is 0 when the intent has no proid extra.
     */
    int proid;

    /**
     * pageIndex counts the pages already requested and is raised before each request, so it is 1
     * while the first reply is handled; pageSize is how many reviews each request asks for.
     */
    private int pageIndex = 0;
    private int pageSize = 60;

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    MyAdapter adapter;

    static final String TAG = CommentActivity.class
            .getSimpleName();

    List<ProductReview> list = new ArrayList<>();

    /**
     * Routes replies by msg.what: 7 carries a page of reviews and 8 the outcome of a post; other
     * codes are dropped.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 7:
                    callbackGetProductReviewsByPId(msg);
                    break;
                case 8:
                    callbackProductReviewPublish(msg);
                    break;
            }
        }
    };

    /**
     * Resets paging so the next getData asks for page 1 again, and clears the input box after the
     * post.
     */
    public void reloadList() {
        pageIndex = 0;
        list.clear();
        getData();

        commentText.setText("");
    }

    /**
     * A null or empty response returns early and leaves list and footer unchanged; a parse failure
     * is only logged, and the footer check below still runs on the unchanged list.
     */
    public void callbackGetProductReviewsByPId(Message msg) {
        String pdtstring = msg.getData().getString("response");

        if (pdtstring == null) {
            return;
        }
        if (pdtstring.equals("")) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(pdtstring);
            if (jsonObject == null) {
                return;
            }
            // Only the array under "commonlist" is used; fastjson maps each element to a
            // ProductReview.
            JSONArray jsonArray = jsonObject.getJSONArray("commonlist");// 从服务器获取数据
            String resultContent = jsonArray.toString();
            list.addAll(JSON.parseArray(resultContent, ProductReview.class));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Fewer items than pageIndex * pageSize means the last page came back short, so the footer
        // is removed. For example, after page 2 with 60 per page, 110 reviews is below 120 and
        // ends paging, while exactly 120 keeps the button.
        if (list.size() < pageIndex * pageSize) {
            listview.removeFooterView(moreView);
        } else {
            list_more_btn.setVisibility(View.VISIBLE); // 显示加载更多按钮
            list_progress.setVisibility(View.GONE); // 隐藏加载提示
        }

        adapter.notifyDataSetChanged();

        promptManager.closeProgressDialog();

    }

    /**
     * Only a true result reloads; on false the typed text stays in the box.
     */
    public void callbackProductReviewPublish(Message msg) {
        boolean result = msg.getData().getBoolean("result");
        if (result) {
            reloadList();
        }
    }

    /**
     * The counter moves before the request, so a call from the footer button asks for the page
     * after the last one fetched.
     */
    private void getData() {

        pageIndex++;

        ProductReviewEngine engine = new ProductReviewEngine();
        JsonObjectRequest request =
                engine.getProductReviewsByPId(handler, proid, pageIndex, pageSize);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    public final class ViewHolder {
        public ImageView user_logo;
        public TextView user_name;
        public TextView commentDate;
        public TextView commentText;
    }

    /**
     * Binds list entries to item_comment rows, loading each avatar through the shared ImageLoader
     * with imgOptions.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        /**
         * Row ids are the review ids.
         */
        @Override
        public long getItemId(int position) {
            return list.get(position).getPeviewId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // New rows inflate item_comment and cache their views in a ViewHolder tag; recycled
            // rows take the holder back from the tag.
            if (convertView == null) {

                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.item_comment, null);
                holder.user_logo = (ImageView) convertView
                        .findViewById(R.id.user_logo);
                holder.user_name = (TextView) convertView
                        .findViewById(R.id.user_name);
                holder.commentDate = (TextView) convertView
                        .findViewById(R.id.commentDate);
                holder.commentText = (TextView) convertView
                        .findViewById(R.id.commentText);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String img = list.get(position).getUserLogo();
            imageLoader.displayImage(img, holder.user_logo, imgOptions, null);
            holder.user_name.setText(list.get(position).getUserNickName());
            holder.commentDate.setText(list.get(position).getCreatedDate());
            holder.commentText.setText(list.get(position).getPeviewText());

            return convertView;
        }
    }

    /**
     * Cancelling by TAG drops a page or post reply that is still in flight.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AppController.getInstance().cancelRequests(TAG);
    }

    @Override
    protected void initCreate() {
        setContentView(R.layout.ui_comment);
        ViewUtils.inject(this);

        proid = getIntent().getIntExtra("proid", 0);

        moreView = getLayoutInflater().inflate(R.layout.moredata, null);
        list_more_btn = (Button) moreView.findViewById(R.id.bt_load);
        list_progress = (ProgressBar) moreView.findViewById(R.id.pg);

        // The footer is added before setAdapter, which older ListView versions require for
        // footers.
        listview.addFooterView(moreView);

        adapter = new MyAdapter(this);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

            }
        });

        //加载更多
        list_more_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Keeps the button shown and the progress bar hidden, then asks for the next page.
                list_more_btn.setVisibility(View.VISIBLE); // 显示加载更多按钮
                list_progress.setVisibility(View.GONE); // 隐藏加载提示

                getData();
            }
        });

        // First page request; list stays empty until its reply reaches handler.
        getData();
    }

}
