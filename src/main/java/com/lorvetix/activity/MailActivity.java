/*
 * Shows the logged-in user's messages in a paged list with a "load more" footer. getData fetches
 * the next page on a background task and appends it to the shared list that MyAdapter reads. A
 * page shorter than pageSize removes the footer, since no more pages are expected. The list height
 * is set from the screen height so the list fills the space under the status and title bars.
 */
package com.lorvetix.activity;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lorvetix.R;
import com.lorvetix.bean.Message;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.engine.MessageEngine;
import com.lorvetix.net.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class MailActivity extends BaseActivity {

    /**
     * Holds the last page requested; it starts at 0 and getData increments it before fetching, so
     * the first request asks for page 1.
     */
    private int pageIndex = 0;
    private int pageSize = 5;

    @ViewInject(R.id.backBtn)
    private ImageButton backBtn;
    @ViewInject(R.id.listview)
    private ListView listview;

    /**
     * Collects every loaded page in order; the adapter reads it directly, so each change must be
     * followed by notifyDataSetChanged.
     */
    List<Message> list = new ArrayList<Message>();
    private View moreView;
    Button bt;
    ProgressBar pg;
    MyAdapter adapter;


    @OnClick(R.id.backBtn)
    public void backBtnClick(View v) {
        finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }

    private void getData() {
        // Nothing is fetched and pageIndex is left unchanged when the login user's auth key equals
        // "0".
        if (!getLoginUser().getAuthKey().equals("0")) {
            pageIndex++;
            new MyHttpTask<UserInfo>() {
                protected void onPreExecute() {
                    promptManager.showCommonProgressDialog();
                    super.onPreExecute();
                }

                @Override
                protected Object doInBackground(UserInfo... params) {
                    MessageEngine engine = new MessageEngine();
                    // Runs off the main thread and reads the auth key again at the moment of the
                    // call.
                    return engine.getMessageList(pageIndex, pageSize, getLoginUser().getAuthKey());
                }

                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);
                    promptManager.closeProgressDialog();
                    if (result != null) {
                        // The result is cast without a check, so the engine must return a
                        // List<Message> here.
                        list.addAll((List<Message>) result);
                        // With pageSize 5, after page 2 the list should hold 10; if it holds 8, 8
                        // < 10 and the footer is removed, while 10 or more keeps the load button
                        // shown.
                        if (list.size() < pageIndex * pageSize) {
                            //去除更多选项
                            listview.removeFooterView(moreView);
                        } else {
                            bt.setVisibility(View.VISIBLE);
                            pg.setVisibility(View.GONE);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        showToast("服务器忙，请稍后重试！！！");
                    }
                }

            }.executeProxy();
        }

    }

    @Override
    protected void initCreate() {
        setContentView(R.layout.mail_activity);
        ViewUtils.inject(this);
        ViewGroup.LayoutParams params = listview.getLayoutParams();
        // For example, a 1920 px screen, a 60 px status bar and 135 px from dip2px(this, 45) give
        // a list height of 1725 px.
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        //屏幕高度减去状态栏和标题栏高度
        params.height = screenHeight - getStatusBarHeight() - DisplayUtil.dip2px(this, 45);
        listview.setLayoutParams(params);

        //添加更多数据
        moreView = getLayoutInflater().inflate(R.layout.moredata, null);
        bt = (Button) moreView.findViewById(R.id.bt_load);
        pg = (ProgressBar) moreView.findViewById(R.id.pg);

        // The footer is added before setAdapter, which keeps it working on platform versions that
        // require that order.
        listview.addFooterView(moreView);
        adapter = new MyAdapter(this);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            }
        });
        // The button is swapped for the progress bar during a load; onPostExecute swaps them back
        // only when another page may follow.
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pg.setVisibility(View.VISIBLE);
                bt.setVisibility(View.GONE);
                getData();
            }
        });

        // Loads the first page as soon as the screen is built.
        getData();
    }

    //得到状态栏高度
    public static int getStatusBarHeight() {
        // Reads the system "status_bar_height" dimension; if the identifier is not found,
        // getIdentifier returns 0 and getDimensionPixelSize throws Resources.NotFoundException.
        Resources resources = Resources.getSystem();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = resources.getDimensionPixelSize(resourceId);
        return statusBarHeight;
    }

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

        @Override
        public long getItemId(int position) {
            // Uses the message's own id rather than its position as the row id.
            return list.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are reused: a new row inflates item_msg and stores its views in a
            // ViewHolder tag, and a recycled row gets its holder back, so findViewById runs only
            // once per row view.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_msg, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.dataString = (TextView) convertView.findViewById(R.id.dataString);
                holder.content = (TextView) convertView.findViewById(R.id.content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.title.setText(list.get(position).getTitle());
            holder.content.setText(list.get(position).getContent());
            holder.dataString.setText(list.get(position).getDate());

            return convertView;
        }
    }

    /**
     * Caches one row's three TextViews so getView can refill them without looking them up again.
     */
    public final class ViewHolder {
        public TextView title;
        public TextView dataString;
        public TextView content;
    }
}
