/*
 * Shows the chat sessions for user in a grid, each row with a nickname, the last message and an
 * unread badge, and lets the user open or delete a session. Each resume rebuilds the adapter over
 * sessionList and asks ChatEngine for the list through Volley. The reply comes back on handler and
 * lands in onCompletedSucceed, which fills sessionList and merges in unread counts read through
 * ChatUtils. A broadcast receiver, registered in initCreate and unregistered in onDestroy, merges
 * those counts again whenever an unread change is announced. Every request is tagged with TAG so
 * onStop can cancel whatever is still pending.
 */
package com.lorvetix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lorvetix.R;
import com.lorvetix.bean.ChatSession;
import com.lorvetix.engine.ChatEngine;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.ChatUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatSessionActivity extends BaseActivity {

    @ViewInject(R.id.emptyView)
    public TextView emptyView;

    private GridView gridview;

    private ItemAdapter adapter;
    @ViewInject(R.id.backBtn)
    private ImageButton backBtn;

    /**
     * Hides the soft keyboard tied to the button's window before finishing, then plays the
     * backward slide transition.
     */
    @OnClick(R.id.backBtn)
    public void backBtnClick(View v) {
        // 关闭软键盘
        InputMethodManager imm = (InputMethodManager) ChatSessionActivity.this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
        finish();
        overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
    }

    static final String TAG = ChatSessionActivity.class
            .getSimpleName();

    /**
     * Backing list shared by ItemAdapter, the reply callbacks, the unread merge and the trash
     * handler; all of these run on the main thread.
     */
    List<ChatSession> sessionList = new ArrayList<>();
    /**
     * Dispatches replies by msg.what: 3 goes to callback to read a session list, and 2 only
     * redraws the adapter; any other code is ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    callback(msg);
                    break;
                case 2:
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };
    /**
     * Merges unread counts again only for the BROADCAST_UNREAD_CHANGE action; other actions are
     * ignored.
     */
    public BroadcastReceiver Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 拦截广播
            String action = intent.getAction();
            if ("BROADCAST_UNREAD_CHANGE".equals(action)) {
                updateUnReadList();
            }
        }

    };

    /**
     * Runs on every resume, so the list is emptied and a fresh adapter is bound before refetching;
     * without the clear, each return to the screen would append the server list again.
     */
    private void initGridView() {

        sessionList.clear();
        adapter = new ItemAdapter(this, sessionList);
        gridview.setAdapter(adapter);

        getMsgSessionList();

    }

    /**
     * Reads the list stored under "response"; a null list counts as a failed load and only shows
     * the network toast, leaving sessionList empty.
     */
    public void callback(Message msg) {
        List<ChatSession> list = (List<ChatSession>) msg.getData().getSerializable(
                "response");
        if (list == null) {
            onCompletedFailed("faild");
        } else {
            onCompletedSucceed(list);
        }
    }

    /**
     * Queues the request under TAG; the result reaches handler, not this method.
     */
    private void getMsgSessionList() {

        ChatEngine engine = new ChatEngine();
        JsonObjectRequest request =
                engine.getMsgSessionList(handler, user);

        AppController.getInstance().addToRequestQueue(request, TAG);

    }

    /**
     * The maximum priority only matters for ordered broadcasts, where it puts this receiver first.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction("BROADCAST_UNREAD_CHANGE");
        this.registerReceiver(Receiver, filter);
    }

    /**
     * Pairs with the registration made in initCreate, so the receiver does not outlive the
     * activity.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(Receiver);
        super.onDestroy();
    }

    /**
     * Appends the reply to sessionList, which initGridView has just cleared; with rows, the empty
     * view is hidden and unread counts are merged before redrawing, and with none, the empty-state
     * text replaces the loading text.
     */
    public void onCompletedSucceed(List<ChatSession> list) {
        // 数据集添加到原始适配器中

        sessionList.addAll(list);
        if (sessionList.size() > 0) {
            emptyView.setVisibility(View.GONE);

            updateUnReadList();

            adapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText("没有聊天记录？快找藏友聊起来");
        }
    }

    public void onCompletedFailed(String text) {
        Toast.makeText(ChatSessionActivity.this, "您的网络不稳定！",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Sends only the server-side delete; the trash handler has already removed the row locally
     * without waiting for this reply.
     */
    public void delete(int sessionId) {
        ChatEngine engine = new ChatEngine();
        JsonObjectRequest request =
                engine.delSession(handler, user,
                        sessionId);
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    /**
     * Cancelling by TAG drops any reply still in flight, which is why onResume always fetches
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AppController.getInstance().cancelRequests(TAG);
    }

    @Override
    protected void initCreate() {
        setContentView(R.layout.ui_chat_session);
        ViewUtils.inject(this);

        gridview = (GridView) this
                .findViewById(R.id.pull_refresh_grid_session);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int idx,
                                    long id) {
                // getItem indexes sessionList, so idx matches the tapped row; ChatUI receives that
                // row's nickname and userId.
                ChatSession chats = (ChatSession) adapter.getItem(idx);

                Intent intent = new Intent();
                intent.setClass(ChatSessionActivity.this, ChatUI.class);
                intent.putExtra("nickname", chats.getNickname());
                intent.putExtra("userId", chats.getUserid());

                ChatSessionActivity.this.startActivity(intent);
                ChatSessionActivity.this
                        .overridePendingTransition(R.anim.tran_next_in,
                                R.anim.tran_next_out);
            }
        });

        // Placeholder until the first reply either hides this view or replaces the text with the
        // empty message.
        emptyView.setText("加载中...");

        registerReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        initGridView();
    }

    /**
     * For every session, copies the count from each stored unread entry with the same user id;
     * sessions with no matching entry keep the count they already had. For example, sessions for
     * users 5 and 9 with one stored entry for user 9 holding 3 give user 9 a badge of 3 and leave
     * user 5 unchanged.
     */
    public void updateUnReadList() {
        List<ChatSession> unReadlist = ChatUtils.getUnredList(this);
        for (ChatSession item : sessionList) {
            for (ChatSession unread : unReadlist) {
                if (item.getUserid() == unread.getUserid()) {
                    item.setUnread(unread.getUnread());
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Every override reads the activity's sessionList directly, so changes to that list appear
     * after notifyDataSetChanged.
     */
    public class ItemAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<ChatSession> mList = new ArrayList<ChatSession>();

        public ItemAdapter(Context context, List<ChatSession> list) {
            this.mInflater = LayoutInflater.from(context);
            if (list != null)
                this.mList = list;
            this.mContext = context;
        }

        @Override
        public int getCount() {
            return sessionList.size();
        }

        @Override
        public Object getItem(int position) {
            return sessionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return sessionList.get(position).getUserid();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ChatSession chatSession = sessionList.get(position);
            ViewHolder holder;
            // Only a new row inflates item_chat_session and looks up its child views; a recycled
            // row reuses the ViewHolder stored in its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_chat_session, null);
                holder = new ViewHolder();
                holder.userLogo = (ImageView) convertView.findViewById(R.id.userLogo);
                holder.userName = (TextView) convertView.findViewById(R.id.userName);
                holder.lastMsg = (TextView) convertView.findViewById(R.id.lastMsg);
                holder.trash = (ImageView) convertView.findViewById(R.id.trash);
                holder.unReadTV = (TextView) convertView.findViewById(R.id.unReadTV);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.userName.setText(chatSession.getNickname());
            holder.lastMsg.setText(chatSession.getContent());

            // A count of zero or less hides the badge with INVISIBLE, which keeps its space in the
            // layout.
            if (chatSession.getUnread() > 0) {
                holder.unReadTV.setText(String.valueOf(chatSession.getUnread()));
                holder.unReadTV.setVisibility(View.VISIBLE);
            } else {
                holder.unReadTV.setVisibility(View.INVISIBLE);
            }

            // A new listener is set on each bind, so a recycled row deletes the session it
            // currently shows.
            holder.trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Passes the row's user id as delete's argument, then removes the first
                    // session with that id from the list and clears its stored unread count.
                    delete(chatSession.getUserid());

                    for (ChatSession chats : sessionList) {
                        if (chats.getUserid() == chatSession.getUserid()) {
                            sessionList.remove(chats);
                            ChatUtils.clearUnred(ChatSessionActivity.this,
                                    chats.getUserid());
                            // Stopping right after remove is required, because continuing a
                            // for-each over a modified ArrayList throws
                            // ConcurrentModificationException.
                            break;
                        }
                    }

                    adapter.notifyDataSetChanged();

                }
            });
            return convertView;
        }

        public class ViewHolder {
            public ImageView userLogo;
            public TextView userName;
            public TextView lastMsg;
            public ImageView trash;
            public TextView unReadTV;
        }
    }
}
