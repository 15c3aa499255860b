/*
 * Runs a one-to-one chat screen with the user whose id and nickname arrive in the launching
 * intent. History is fetched from ChatEngine in pages of PAGE_SIZE on a background task, and each
 * page is put at the front of chatList, which the adapter renders. Messages the user sends are
 * added to chatList at once and then posted to the server. Incoming messages for this conversation
 * arrive through the BROADCAST_UNREAD_CHANGE receiver and are appended the same way. initCreate
 * injects the views before anything touches them and registers the receiver, which onDestroy
 * unregisters.
 */
package com.lorvetix.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.lorvetix.Manifest;
import com.lorvetix.R;
import com.lorvetix.bean.Chat;
import com.lorvetix.engine.ChatEngine;
import com.lorvetix.utils.ChatUtils;
import com.lorvetix.utils.DateUtil;
import com.lorvetix.utils.DirectoryManager;
import com.lorvetix.utils.Hint;
import com.lorvetix.utils.RecordManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatUI extends BaseActivity {

	@ViewInject(R.id.userName_r)
	private TextView userName_r;
	@ViewInject(R.id.sendMessageBtn)
	Button sendMessageBtn;

	@ViewInject(R.id.rcdVoiceBtn)
	Button rcdVoiceBtn;

	@ViewInject(R.id.showSendVoiceButton)
	Button showSendVoiceButton;

	@ViewInject(R.id.showTextButton)
	Button showTextButton;

	@ViewInject(R.id.amp)
	ImageView amp;

	@ViewInject(R.id.msgEditText)
	EditText msgEditText;

	@ViewInject(R.id.pickPhotoButton)
	Button pickPhotoButton;

	@ViewInject(R.id.rcdBar)
	RelativeLayout rcdBar;

	@ViewInject(R.id.recording)
	LinearLayout recording;

	@ViewInject(R.id.recording_cancel)
	LinearLayout recording_cancel;

	MediaPlayer mediaPlayer;

	PopupWindow pop;

	private int reciver_id;
	private String reciver_userNameText;
	/**
	 * Cap on history: more pages are offered only while the list size after a load differs from
	 * this value.
	 */
	private final static int COUNT = 400;// 最大数据量
	public static final int PAGE_SIZE = 5;// 加载更多每页显示数据数量

	public static String KEY_MESSAGE = "KEY_MESSAGE";

	private Uri photoUri;

	String TAG = "ChatUI";

	private final int REQUEST_CODE_CHOOSE_PHOTO = 0; // 选择照片
	private final int REQUEST_CODE_TAKE_PHOTO = 1; // 照相

	final int MESSAGE_SEND = 0;
	final int MESSAGE_RECIVE = 1;

	/**
	 * Renders chatList as chat bubbles; it counts and looks up items in the activity's chatList,
	 * while getView reads the list handed to the constructor, which initGridView passes as that
	 * same chatList.
	 */
	public class ItemAdapter extends BaseAdapter {
		private List<Chat> mList = new ArrayList<Chat>();
		private LayoutInflater mInflater;
		private Context mContext;

		public ItemAdapter(Context context, List<Chat> list) {
			mInflater = LayoutInflater.from(context);
			if (list != null) {
				mList = list;
			}
			mContext = context;
		}

		@Override
		public int getCount() {
			return chatList.size();
		}

		@Override
		public Object getItem(int position) {
			return chatList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return chatList.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Chat chat = mList.get(position);
			ViewHolder holder = null;
			// 发送与接收使用不同布局，每次都重新创建视图
			if (convertView != null && convertView == null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				// The sender check comes first, so a message sent by this user picks the outgoing
				// layout even though showMessageText also sets its receiver to this user.
				if (chat.getSenderId() == user.getUserId()) {
					convertView = mInflater.inflate(R.layout.module_chat_text_to,
							null);
				} else if (chat.getReceiverId() == user.getUserId()) {
					convertView = mInflater.inflate(
							R.layout.module_chat_text_from, null);
				}
				holder.chatLogo = (ImageView) convertView
						.findViewById(R.id.chatLogo);
				holder.chatTime = (TextView) convertView
						.findViewById(R.id.chatTime);
				holder.chatText = (TextView) convertView
						.findViewById(R.id.chatText);

				convertView.setTag(holder);
			}
			holder.chatTime.setText(chat.getDate());
			holder.chatText.setText(chat.getContent());

			imageLoader.displayImage(chat.getSenderIco(), holder.chatLogo,
					imgOptions_Rounded, null);

			// A long press records which message was pressed in currentChat, then opens the
			// copy/delete popup; returning false leaves the long click unconsumed.
			holder.chatText
					.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View view) {
							currentChat = chat;
							showOptions();
							return false;
						}
					});
			return convertView;
		}

		public class ViewHolder {
			public TextView chatTime;
			public ImageView chatLogo;
			public TextView chatText;
		}
	}

	public void goBack(View v) {
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}

	/**
	 * Resets paging to the first page and empties the list before the first load starts, so a
	 * repeated call reloads from scratch.
	 */
	private void initGridView() {
		pageIndex = 1;
		chatList.clear();
		footer = new FooterView();
		// 初始化数据加载器
		loader = new DataLoader(this);
		// 开始执行数据加载
		loader.startLoading();

		// 为GridView绑定适配器
		adapter = new ItemAdapter(this, chatList);
		gridview.setAdapter(adapter);
	}

	private FooterView footer = null;
	private int pageIndex = 1;
	private GridView gridview; // 网格视图
	private ItemAdapter adapter; // 网格视图适配器
	private DataLoader loader; // 加载数据类
	private List<Chat> chatList = new ArrayList<Chat>();

	/**
	 * 网络数据加载完成事件 @ param result 加载的网络数据 @ return void
	 */
	public void onCompletedSucceed(List<Chat> result) {
		// 当前页面数据足够显示一页数据,并且总数量未达到COUNT时，可以加载更多
		if (result.size() >= PAGE_SIZE && chatList.size() + result.size() != COUNT)
			footer.setStatus(FooterView.MORE);
		else
			footer.setStatus(FooterView.HIDE);
		// Each page is reversed and then inserted at index 0, so older pages sit above the
		// messages already shown; for example a page [e,d,c] becomes [c,d,e] ahead of the earlier
		// rows.
		Collections.reverse(result);
        chatList.addAll(0,result);
		adapter.notifyDataSetChanged();
		// Called after every successful page, but isFirst makes the greeting dialog appear at most
		// once per activity instance.
		sendHello();
	}

	boolean isFirst = true;

    public void sendHello(){
		if(isFirst){
			isFirst = false;
			// The greeting is offered only when the intent supplied a non-empty proName; pressing
			// send passes the prepared text through sendMessage like a typed message.
			if(proName!=null&&!proName.equals("")){
				ViewGroup group = (ViewGroup) ((ViewGroup) getWindow()
						.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
				final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder
						.getInstance(this);
				final String msg = "您好，我对藏品【"+proName+"】感兴趣，想详细了解。";
				View view = LayoutInflater.from(ChatUI.this).inflate(R.layout.custom_view, null);
				TextView msgText = (TextView) view.findViewById(R.id.msg);
				msgText.setText(msg);
				dialogBuilder.withTitle("立即咨询").withTitleColor("#3d4245")
						.withDividerColor("#11000000").withMessage(null)
						.withMessageColor("#3d4245")
						.withDialogColor("#f1f1f1").isCancelableOnTouchOutside(true)
						.withDuration(0)
						.withEffect(Effectstype.RotateBottom).withButton1Text("发送")
						.withButton2Text("取消")
						.setCustomView(view, group.getContext())
						.setButton1Click(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								sendMessage(msg);
								dialogBuilder.dismiss();
							}
						})
						.setButton2Click(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialogBuilder.dismiss();
							}
						}).show();
			}
		}
	}

	/**
	 * 加载更多数据 @ return void
	 */
	private void loadMoreData() {
		// pageIndex is raised before the task starts, and the background task reads it at run
		// time, so each pull asks for the next page.
		if (loader != null) {
			pageIndex++;
			loader.startLoading();
		}
	}

	/**
	 * 网络数据加载失败事件 @ param result 失败提示 @ return void
	 */
	public void onCompletedFailed(String result){
		Toast.makeText(ChatUI.this, "您的网络不稳定！", Toast.LENGTH_LONG).show();
	}

	// 翻页功能实现类
	public class DataLoader {

		private Context context = null;

		public DataLoader(Context context) {
			this.context = context;
		}

		public void startLoading() {
			LoadTask task = new LoadTask();
			task.execute();
		}

		// 使用异步任务处理子线程
		private class LoadTask extends
				AsyncTask<HashMap<String, String>, Void, List<Chat>> {

			@Override
			protected List<Chat> doInBackground(HashMap<String, String>... params) {
				ChatEngine engine = new ChatEngine();
				return engine.getChatHis(user,reciver_id,pageIndex,PAGE_SIZE);
			}

			@Override
			protected void onPostExecute(List<Chat> result) {
				// The pull-to-refresh spinner is stopped before the result is checked, so it stops
				// for both success and failure.
				mPullRefreshGridView.onRefreshComplete();
				if (result == null)
					onCompletedFailed("------------------faild");
				else {
					onCompletedSucceed(result);
				}
			}
		}
	}


	@Override
	protected void initCreate() {
		setContentView(R.layout.ui_chat);
		ViewUtils.inject(this);
		registerReceiver();
		Intent intent = getIntent();
		// A missing userId extra leaves reciver_id at 0, and both history loading and sending then
		// target that id.
		reciver_id = intent.getIntExtra("userId", 0);
		reciver_userNameText = intent.getStringExtra("nickname");
		proid = intent.getIntExtra("proid", 0);
		hallId = intent.getIntExtra("hallId", 0);
		proName = intent.getStringExtra("proName");
		userName_r.setText(reciver_userNameText);

		msgEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					msgEditText.setFocusable(true);
					scrollToEnd();
				}
			}
		});

		msgEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollToEnd();
			}
		});

		// 先设置圆角图片，然后再加载网络图片url中图片
		imgOptions_Rounded = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.icon) // image连接地址为空时
				.showImageOnFail(R.drawable.icon) // image加载失败
				.showImageOnLoading(R.drawable.icon)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).displayer(
						new RoundedBitmapDisplayer(10)).build();

		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid_chat);
		gridview = mPullRefreshGridView.getRefreshableView();
		// 设置拉动监听器
		mPullRefreshGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						Log.d("", "向下拉，加载更多");
						// When no further page is available the refresh is completed at once, so
						// the spinner does not stay open.
						if (footer.getStatus() == FooterView.MORE) {
							// 不可下载和已经达到最大数据量都不会进行加载更多
							loadMoreData();
						} else {
							mPullRefreshGridView.onRefreshComplete();
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						Log.d("", "向上拉...");
					}
				});

		// 设置当GridView数据为空时显示的View
		TextView emptyTextView = new TextView(this);
		emptyTextView.setGravity(Gravity.CENTER);
		emptyTextView.setText("可以开始聊天了");
		mPullRefreshGridView.setEmptyView(emptyTextView);

		// Must run after mPullRefreshGridView and gridview are set above, since it binds the
		// adapter to gridview.
		initGridView();
	}

	@Override
	protected void onResume() {
		// Marks this conversation as read, then broadcasts BROADCAST_UNREAD_CHANGE without
		// KEY_MESSAGE; the receiver returns early on that empty data, so the broadcast cannot add
		// a message here.
		ChatUtils.clearUnred(this, reciver_id);
		Intent msgIntent = new Intent("BROADCAST_UNREAD_CHANGE");
		sendBroadcast(msgIntent);
		super.onResume();
	}

	/**
	 * The scroll runs 500 ms later through a Handler made on the calling thread and targets the
	 * last row of chatList.
	 */
	public void scrollToEnd(){
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullRefreshGridView.getRefreshableView().smoothScrollToPosition(chatList.size() - 1);
			}
		}, 500);
	}

	public Chat currentChat = null;
	DisplayImageOptions imgOptions_Rounded = null;
	private PullToRefreshGridView mPullRefreshGridView;

	int proid = 0,hallId = 0;
	String proName= "";

	/**
	 * Created lazily on the first long press and reused afterwards; its listeners act on whatever
	 * currentChat holds when they fire.
	 */
	PopupWindow popOptions = null;
	public void showOptions(){
		if(getCurrentFocus()!=null){
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}

		if(popOptions==null){
			View view= LayoutInflater.from(this).inflate(R.layout.ui_choose_chat,null);
			// The views with ids choose_photo and take_photo serve here as the delete and copy
			// options.
			LinearLayout deleteOption =(LinearLayout)view.findViewById(R.id.choose_photo);
			LinearLayout copyOption =(LinearLayout)view.findViewById(R.id.take_photo);
			copyOption.setOnClickListener(new View.OnClickListener(){
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public void onClick(View v) {
					popOptions.dismiss();
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(currentChat.getContent());
					showToast("已复制到剪贴板");
				}
			});

			deleteOption.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The row is removed from chatList at once, matched by identity, while
					// DeleteTask asks the server separately and its result is not used to restore
					// the row.
					popOptions.dismiss();
					DeleteTask deleteTask = new DeleteTask();
					deleteTask.execute();
					for(Chat chat:chatList){
						if(chat==currentChat){
							chatList.remove(chat);
							adapter.notifyDataSetChanged();
							break;
						}
					}
				}
			});
			popOptions = new PopupWindow(view,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT
					,false);
			// Giving the popup a background drawable together with outside-touchable lets a touch
			// outside it dismiss it, and the dismiss listener then hides the dim overlay.
			popOptions.setBackgroundDrawable(new BitmapDrawable());
			popOptions.setOutsideTouchable(true);
			popOptions.setFocusable(true);
			popOptions.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					findViewById(R.id.dim).setVisibility(View.GONE);
				}
			});
		}
		// The dim overlay is shown each time the popup opens and hidden only by the popup's
		// dismiss listener.
		View dim = findViewById(R.id.dim);
		dim.setVisibility(View.VISIBLE);
		popOptions.showAtLocation((View) getWindow().getDecorView().findViewById(android.R.id.content),
				Gravity.CENTER, 0, 0);
	}

	private class DeleteTask extends AsyncTask<HashMap<String, String>, Void, Boolean> {
		@Override
		protected Boolean doInBackground(HashMap<String, String>... params) {
			// 从服务器删除消息
			ChatEngine engine = new ChatEngine();
			// Reads currentChat on the background thread; messages added through showMessageText
			// carry id 0, so deleting one of those sends id 0.
			return engine.delMsgInfo(user,currentChat.getId());
		}

		@Override
		protected void onPostExecute(Boolean ret) {
			mPullRefreshGridView.onRefreshComplete();
		}
	}

	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Data arrives as a JSON string under KEY_MESSAGE; missing or empty data ends
			// handling, which is what makes data-less broadcasts from this class harmless.
			if ("BROADCAST_UNREAD_CHANGE".equals(intent.getAction())) {
				String data = intent.getStringExtra(KEY_MESSAGE);
				if(data==null||"".equals(data))
					return;
				try {
					Hint.alert(context);
					JSONObject json = new JSONObject(data);
					String content = json.getString("content");
					int senderId = json.getInt("senderId");
					String date = json.getString("date");
					String senderIco =json.getString("senderIco");

					// A message from any other sender only raises a chat notification; one from
					// the current partner is shown here and the conversation's unread count is
					// cleared.
					if(senderId != reciver_id){
						Hint.notifyChat(context);
					}else{
						ChatUtils.clearUnred(ChatUI.this, reciver_id);

						// The shown time is the local time of receipt, formatted by DateUtil, not
						// the date field from the JSON.
						String dateTime = DateUtil.getStringYYYY_MM_dd_HH_mm_ss(new Date().getTime());
						showMessageText(senderId,content,dateTime,senderIco);

						Intent brodeIntent = new Intent("BROADCAST_UNREAD_CHANGE");
						context.sendBroadcast(brodeIntent);
					}
				}catch (JSONException e){
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 注册未读消息变化广播接收器: only the app's own broadcasts reach it, not exported on Android 13
	 * and later, and below that only from apps holding the app's signature permission.
	 */
	public void registerReceiver() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.setPriority(Integer.MAX_VALUE);
		iFilter.addAction("BROADCAST_UNREAD_CHANGE");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, iFilter, Manifest.permission.JPUSH_MESSAGE, null);
		}
	}


	@Override
	public void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@OnClick(R.id.sendMessageBtn)
	public void onClickSendMessage(View view) {
		Log.d(TAG, "onClickSendMessage");
		// Input is trimmed, so whitespace-only text is ignored and the field keeps its content.
		String msg = msgEditText.getText().toString().trim();
		if ("".equals(msg))
			return;
		msgEditText.setText("");
		sendMessage(msg);
	}

	/**
	 * Adds the message to the list before the server call, so it appears even if sending fails;
	 * the Boolean result is ignored apart from stopping the spinner and scrolling to the end.
	 */
	public void sendMessage(final String msg){
		Date date = new Date();
		showMessageText(user.getUserId(),msg, DateUtil.getStringYYYY_MM_dd_HH_mm_ss(date),user.getHeadImage());

		//------------------------------------------------------
		//保存数据到服务器
		class LoadTask extends AsyncTask<HashMap<String, String>, Void, Boolean> {
			@Override
			protected Boolean doInBackground(HashMap<String, String>... params) {
				ChatEngine engine = new ChatEngine();
				return engine.sendMessage(user,reciver_id,msg);
			}

			@Override
			protected void onPostExecute(Boolean ret) {
				mPullRefreshGridView.onRefreshComplete();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mPullRefreshGridView.getRefreshableView().smoothScrollToPosition(chatList.size() - 1);
					}
				}, 500);

			}
		}
		LoadTask loadTask = new LoadTask();
		loadTask.execute();
	}

	@OnClick(R.id.showSendVoiceButton)
	public void onclickShowSendVoiceButton(View view) {
		// The text and voice modes swap which controls are visible; the two click handlers set the
		// same five views to opposite states.
		msgEditText.setVisibility(View.GONE);
		sendMessageBtn.setVisibility(View.GONE);
		rcdVoiceBtn.setVisibility(View.VISIBLE);
		showTextButton.setVisibility(View.VISIBLE);
		showSendVoiceButton.setVisibility(View.GONE);
	}

	@OnClick(R.id.showTextButton)
	public void onclickShowTextButton(View view) {
		msgEditText.setVisibility(View.VISIBLE);
		sendMessageBtn.setVisibility(View.VISIBLE);
		rcdVoiceBtn.setVisibility(View.GONE);
		showTextButton.setVisibility(View.GONE);
		showSendVoiceButton.setVisibility(View.VISIBLE);
	}

	@OnClick(R.id.pickPhotoButton)
	public void onclickPickPhotoButton(View view) {
	}

	/**
	 * Recording starts on press; on release it stops and submits only if the last move stayed
	 * inside the button, so sliding out shows the cancel view and drops the recording.
	 */
	public void bindSendVoice() {
		rcdVoiceBtn.setOnTouchListener(new View.OnTouchListener() {
			RecordManager rm;
			boolean isSend = true;
			String myRecAudioPath = null;

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					rcdBar.setVisibility(View.VISIBLE);
					recording.setVisibility(View.VISIBLE);
					recording_cancel.setVisibility(View.GONE);

					long timeMillis = System.currentTimeMillis();
					final String SUFFIX = ".amr";

					try {
						// Each recording is named after the current time in milliseconds with an
						// .amr suffix under the record folder, which is created if absent.
						myRecAudioPath = DirectoryManager
								.getExternalRootDirectory() + "/record/"
								+ timeMillis + SUFFIX;
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						File myRecAudioFile = new File(DirectoryManager
								.getExternalRootDirectory() + "/record");
						if (!myRecAudioFile.exists()) {
							myRecAudioFile.mkdirs();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					rm = new RecordManager(new File(myRecAudioPath), amp);

					rm.startRecord();
					break;
				case MotionEvent.ACTION_UP:
					rcdVoiceBtn.setBackgroundResource(R.drawable.voice_rcd_btn_nor);
					rcdBar.setVisibility(View.GONE);
					recording.setVisibility(View.GONE);
					recording_cancel.setVisibility(View.GONE);
					long length = rm.stopRecord();
					// isSend is not reset on press, so a release without any move reuses the value
					// left by the previous gesture.
					if (isSend) {
						submitVoice(myRecAudioPath, length);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (event.getX() > 0
							&& event.getX() < rcdVoiceBtn.getWidth()
							&& event.getY() > 0
							&& event.getY() < rcdVoiceBtn.getHeight()) {
						recording.setVisibility(View.VISIBLE);
						recording_cancel.setVisibility(View.GONE);
						isSend = true;
					} else {
						recording.setVisibility(View.GONE);
						recording_cancel.setVisibility(View.VISIBLE);
						isSend = false;
					}
					break;
				}
				// Returning false leaves the button's own touch handling in place.
				return false;
			}
		});
	}

	// 相册
	public void choosePhoto() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, REQUEST_CODE_CHOOSE_PHOTO);
	}

	// 拍照
	private void takePhoto() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // "android.media.action.IMAGE_CAPTURE"
			ContentValues values = new ContentValues();
			// An empty MediaStore row is inserted to obtain a Uri, which is passed as EXTRA_OUTPUT
			// so the camera writes the full image there; photoUri keeps it for the result.
			photoUri = this.getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
		} else {
			Toast.makeText(this, "内存卡不存在", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
	}

	private void alert() {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("Alert")
				.setMessage("Please choose a image file ")
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						}).create();
		dialog.show();
	}

	/**
	 * Appends one message to the end of the list with id 0, the current user as receiver and the
	 * given sender, then scrolls to it; both sent and received live messages go through here.
	 */
	public void showMessageText(int senderId,String content,String date,String headUrl) {
		Chat chat = new Chat();
		chat.setContent(content);
		chat.setDate(date);
		chat.setId(0);
		chat.setReceiverId(user.getUserId());
		chat.setReceivIco("");
		chat.setSenderId(senderId);
		chat.setSenderIco(headUrl);
		chatList.add(chat);
		adapter.notifyDataSetChanged();
		scrollToEnd();
	}

	public void submitVoice(String myRecAudioPath, long length) {
	}

	public void showMessageVoice(int type, String content, String date,
			String headUrl) {
	}

	private void showMessageImage(int type, String source, String date,
			String headUrl) {
	}

	/**
	 * Returns null when the file does not exist, when decoding fails or when an exception is
	 * thrown.
	 */
	private Bitmap getDiskBitmap(String pathString) {
		Bitmap bitmap = null;
		try {
			File file = new File(pathString);
			if (file.exists()) {
				bitmap = BitmapFactory.decodeFile(pathString);
			}
		} catch (Exception e) {
		}
		return bitmap;
	}

	public void playVoice(final String pathToFile) {
		// Any previous player is stopped before a new one replaces it, so only the latest clip
		// plays.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		mediaPlayer = new MediaPlayer();
		try {
			Log.d(TAG, "playVoice: " + pathToFile);
			mediaPlayer.setDataSource(pathToFile);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// prepare runs synchronously on the calling thread; errors from setting the source or
			// preparing are only logged, and start is still called.
			mediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mediaPlayer.start();
	};
}
