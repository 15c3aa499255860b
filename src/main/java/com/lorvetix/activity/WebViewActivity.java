/*
 * Hosts a pull-to-refresh WebView whose pages reach native features through a JavaScript object
 * named "native". Page scripts call JsOperation methods on the WebView's bridge thread. Those
 * methods either store values in fields (share data, go-back step, payment URLs, login callback)
 * or post a message code to handler, which changes views on the main thread. A payment runs from
 * pingpp through PaymentTask, which posts the order as JSON, then starts a payment activity for a
 * result; onActivityResult loads the success or fail URL or runs the cancel script. The back key,
 * the back button and page scripts all navigate through goBack, so they share one history rule.
 */
package com.lorvetix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mingle.widget.ShapeLoadingDialog;
import com.lorvetix.R;
import com.lorvetix.utils.AccountUtils;
import com.lorvetix.utils.ActivityTaskManager;
import com.lorvetix.utils.Constants;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class WebViewActivity extends BaseActivity {

	/**
	 * These views are filled by ViewUtils.inject in initCreate and are null before it runs.
	 */
	@ViewInject(R.id.myProgressBar)
	private ProgressBar myProgressBar;
	@ViewInject(R.id.backBtn)
	private ImageButton backBtn;
	@ViewInject(R.id.closeBtn)
	private ImageButton closeBtn;
	@ViewInject(R.id.title)
	private TextView titleView;
	@ViewInject(R.id.rightButton)
	private Button rightButton;

	
	private ShapeLoadingDialog shapeLoadingDialog;
	/**
	 * The number of history entries to jump back on the next goBack. A page sets it through
	 * setGoBackStep, and goBack resets it to 0 after one use.
	 */
	public int goBackStep = 0;

	/**
	 * These are message codes for handler, one switch case each. They are separate from the
	 * request codes below, so the value 1 can appear in both sets.
	 */
	private static final int MSG_WHAT_SET_TITLE = 1;
	private static final int MSG_WHAT_TITLE_BUTTON_HIDE = 2;
	private static final int MSG_WHAT_TITLE_BUTTON_LINK = 3;
	private static final int MSG_WHAT_TITLE_BUTTON_SHARE = 4;
	private static final int MSG_WHAT_TITLE_BUTTON_OPEN_OUT = 5;
	private static final int MSG_WHAT_LOADING_SHOW = 6;
	private static final int MSG_WHAT_LOADING_DISMISS = 7;
	private static final int MSG_WHAT_WEBVIEW_GO_BACK = 8;
	
	// 支付相关
	private static final int REQUEST_CODE_PAYMENT = 1;
	/**
	 * These request codes tell apart the activities whose results come back in onActivityResult.
	 */
	private static final int REQUEST_CODE_LOGIN = 2;
	private static final int REQUEST_CODE_QIUGOU = 3;

	
	/**
	 * Static fields, set by pingpp before the payment starts and read in onActivityResult when the
	 * result returns. pay_cancel holds script text, not a URL.
	 */
	public static String pay_success_url;
	public static String pay_fail_url;
	public static String pay_cancel;
	
	/**
	 * Script run with a "javascript:" prefix once the login activity returns RESULT_OK.
	 */
	public static String loginCallback = "";
	
	
	WebView mWebView;

	/**
	 * Slot of this activity in ActivityTaskManager. It is kept across recreation so the activity
	 * is registered once and removed in onDestroy.
	 */
	int page_index;
	
	
	@OnClick(R.id.backBtn)
	public void backBtnClick(View v) {
		this.goBack();
	}
	@OnClick(R.id.closeBtn)
	public void onclickCloseBtn(View v) {
			finish();
			overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acting only when the repeat count is 0 means that holding the key navigates once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.goBack();
        }

        // Returns true for every back key press, repeats included, so the default finish never
        // runs. Other keys go to the superclass.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
	/**
	 * With goBackStep 2, it jumps back two entries if history allows; if not, nothing moves, but
	 * the step is still cleared. With step 0, it goes back one page, or finishes with the reverse
	 * transition when there is no history. It does nothing before the WebView exists.
	 */
	public void goBack(){
		if(mWebView!=null){
			if(goBackStep>0){
				if(mWebView.canGoBackOrForward(goBackStep*-1)){
					mWebView.goBackOrForward(goBackStep*-1);
				}
				goBackStep = 0;
			}else{
				if(mWebView.canGoBack())
		        {
		            mWebView.goBack();
		        }else{
		        	finish();
					overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
		        }
			}
		}
	}
	PullToRefreshWebView mPullRefreshWebView;

	Boolean otherBrowser = false;
	/** 当前页面地址: only the pages of the app's own server (Constants.IP) get the key and payments. */
	volatile String pageUrl = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On recreation the saved index is reused instead of registering the activity again.
		if (savedInstanceState != null) {
			page_index = savedInstanceState.getInt("page_index");
		} else {
			page_index = ActivityTaskManager.getInstance().putActivity(this);
		}
		user = AccountUtils.getLoginUser(this);

	}
	
	/**
	 * Reads the url, title and otherBrowser extras, sets up the WebView clients and the bridge,
	 * and starts loading. The share link and title default to the launch values until a page calls
	 * setTitleButtonShare.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void initCreate() {
		setContentView(R.layout.ui_web_view);
		ViewUtils.inject(this);
		
		shapeLoadingDialog = new ShapeLoadingDialog(WebViewActivity.this);
		shapeLoadingDialog.setBackground(R.color.backgroundColor);
		shapeLoadingDialog.setLoadingText("加载中...");
		
		Intent intent = getIntent();

		String url = intent.getStringExtra("url");
		String title = intent.getStringExtra("title");

		otherBrowser = intent.getBooleanExtra("otherBrowser", false);
		
		share_link = url;
		share_title = title;
		
		if (title == null) {
			title = "";
		}
		// The handler shows the "open in browser" button. onPageStarted leaves that button visible
		// because otherBrowser is true.
		if(otherBrowser){
		    Message msg = new Message();
	        msg.what = MSG_WHAT_TITLE_BUTTON_OPEN_OUT;
	        handler.sendMessage(msg);
		}
		
		titleView.setText(title);

		mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.pull_refresh_webview);
		mWebView = mPullRefreshWebView.getRefreshableView();
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		mWebView.setWebViewClient(new SampleWebViewClient());

		mWebView.setWebChromeClient(new WebChromeClient() {
			// 监控加载进度
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 percent it ends the pull-to-refresh spinner, closes the loading dialog
				// and hides the bar. Below 100 it shows the bar again if hidden and sets its
				// progress.
				if (newProgress == 100) {
					mPullRefreshWebView.onRefreshComplete();
					shapeLoadingDialog.dismiss();
					myProgressBar.setVisibility(View.INVISIBLE);
				} else {
					if (View.INVISIBLE == myProgressBar.getVisibility()) {
						myProgressBar.setVisibility(View.VISIBLE);
					}
					myProgressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {

				// The alert text appears as a toast. Cancelling the result releases the waiting
				// alert() call, and returning true stops the default dialog.
				showToast(message);
				result.cancel();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView wevView, String url,
					String message, final JsResult result) {
				// The first child of the content view supplies the context that the dialog's
				// custom view uses.
				ViewGroup contentVG = (ViewGroup) WebViewActivity.this
						.getWindow().getDecorView()
						.findViewById(android.R.id.content);
				View rootView = contentVG.getChildAt(0);

				final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder
						.getInstance(WebViewActivity.this);

				View view = LayoutInflater.from(WebViewActivity.this).inflate(
						R.layout.custom_view, null);

				TextView tv = (TextView) view.findViewById(R.id.msg);
				tv.setText(message);

				dialogBuilder
						.isCancelableOnTouchOutside(false)
						.withTitle(null)
						.withTitleColor("#3d4245")
						.withDividerColor("#11000000")
						.withMessage(null)
						.withMessageColor("#3d4245")
						.withDialogColor("#f1f1f1")
						.withDuration(200)
						.withEffect(Effectstype.Fadein)
						.withButton1Text("确定").withButton2Text("取消")
						.setCustomView(view, rootView.getContext())
						.setButton1Click(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// confirm() makes the page's confirm() return true; cancel() on
								// the other button makes it return false. Both buttons close the
								// dialog.
								result.confirm();
								dialogBuilder.dismiss();
							}
						}).setButton2Click(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								result.cancel();
								dialogBuilder.dismiss();
							}
						}).show();
				return true;
			}
		});
		// Removes any bridge object by that name before the app's own bridge is added.
		mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
		// Pages see JsOperation as window.native. Only its @JavascriptInterface methods can be
		// called.
		mWebView.addJavascriptInterface(new JsOperation(this), "native");
		mWebView.loadUrl(url);

	}
	/**
	 * A synchronous OkHttp POST that returns the response body as a string and passes IOException
	 * to the caller. It blocks, so it is called only from PaymentTask.doInBackground.
	 */
	private static String postJson(String url, String json) throws IOException {
        MediaType type = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(type, json);
        Request request = new Request.Builder().url(url).post(body).build();
        OkHttpClient client = new OkHttpClient();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("page_index", page_index);
    }
	
	/**
	 * Handles three request codes. Results for the payment, login and post-request screens are
	 * acted on only when resultCode is RESULT_OK.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		/** 处理返回结果 */
        if (requestCode == REQUEST_CODE_PAYMENT) {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
                String extraMsg = data.getExtras().getString("extra_msg");
                /* 处理返回值
                 * "success" - payment succeed
                 * "fail"    - payment failed
                 * "cancel"  - user canceld
                 * "invalid" - payment plugin not installed
                 */
                if ("success".equals(result)) {
                	// Success and fail load the URLs stored by pingpp, after loadPage's delay.
                	this.loadPage(pay_success_url);
                } else if ("fail".equals(result)) {
                    this.loadPage(pay_fail_url);
                } else if ("cancel".equals(result)) {
                	// The cancel and invalid results close the loading dialog, run the cancel
                	// script that pingpp stored, and show a toast.
                	Message msg = new Message();
                    msg.what = MSG_WHAT_LOADING_DISMISS;
                    handler.sendMessage(msg);
                	mWebView.loadUrl("javascript:" + pay_cancel);
                	showToast("用户取消支付");
                } else if ("invalid".equals(result)) {
                    Message msg = new Message();
                    msg.what = MSG_WHAT_LOADING_DISMISS;
                    handler.sendMessage(msg);
                    mWebView.loadUrl("javascript:" + pay_cancel);
                    showToast("未安装支付程序");
                }
            }
        }else if(requestCode == REQUEST_CODE_LOGIN){
        	if (resultCode == Activity.RESULT_OK){
        		mWebView.loadUrl("javascript:"+loginCallback);
        	}
        }else if(requestCode == REQUEST_CODE_QIUGOU){
        	if (resultCode == Activity.RESULT_OK){
        		shapeLoadingDialog.show();
	 			// When the post-request screen returns OK, the WebView reloads the user's request
	 			// list built by Constants.
	 			mWebView.loadUrl(Constants.woDeQiuGouURL(this));
        	}
        }
    }
	
	
	/**
	 * Shows the loading dialog, waits 4000 ms, then loads the url and closes the dialog. The
	 * Handler binds to the calling thread's looper, which here is the main thread.
	 */
	public void loadPage(final String url){
    	shapeLoadingDialog.show();
		new Handler().postDelayed(new Runnable() {
		        public void run() {
		        	mWebView.loadUrl(url);
		        	shapeLoadingDialog.dismiss();
		        }
		    }, 4000L); 
	}
	
	/**
	 * Adds each non-empty part on its own line. Example: title "A", msg1 "" and msg2 "B" give
	 * "A\nB".
	 */
	public void showMsg(String title, String msg1, String msg2) {
        String str = title;
        if (null != msg1 && msg1.length() != 0) {
            str += "\n" + msg1;
        }
        if (null != msg2 && msg2.length() != 0) {
            str += "\n" + msg2;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(str);
        builder.setTitle("提示");
        builder.setPositiveButton("OK", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroys the WebView after the superclass, then frees this activity's slot in the task
		// manager.
		if (mWebView != null) {
			mWebView.destroy();
		}
		ActivityTaskManager.getInstance().removeActivity(page_index);
	}

	/**
	 * 处理电话链接和 scdx: 应用内跳转链接，其余链接在当前 WebView 中打开
	 */
	private class SampleWebViewClient extends WebViewClient {
		/**
		 * Always returns true, so the WebView never navigates on its own. Ordinary links are
		 * loaded explicitly with view.loadUrl. tel: links go to ACTION_VIEW.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url != null && url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} else if(url != null && url.startsWith("scdx:")){
				// For "scdx:x?name=product&id=42", name is the text between "name=" and the first
				// "&" ("product"), and id is everything after "&id=" ("42"). That opens
				// ProductActivityWeb with proid 42. An empty id or an unknown name does nothing.
				String name = url.substring(url.indexOf("name=")+5,url.indexOf("&"));
				String id = url.substring(url.indexOf("&id=")+4,url.length());
				if(id == null || id.equals("")){
					
				}else if("hall".equals(name)){
					jumpToHall(id);
				}else if("product".equals(name)){
					Intent mIntent = new Intent();
					mIntent.putExtra("proid",Integer.valueOf(id));
					mIntent.setClass(WebViewActivity.this, ProductActivityWeb.class);
					startActivity(mIntent);
					overridePendingTransition(R.anim.tran_next_in,R.anim.tran_next_out);
				}
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Every page start records the URL that the bridge's origin checks read. The field is
			// volatile because those checks run on the bridge thread.
			pageUrl = url;
			if(!otherBrowser){
				// Unless otherBrowser is set, each new page hides the right button, so a page must
				// request its button again.
				rightButton.setVisibility(View.GONE);
			}
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			// After each load, a script passes the first title element's innerHTML back through
			// native.setWebTitle.
			super.onPageFinished(view, url);
			// 获取页面标题
			mWebView.loadUrl("javascript:native.setWebTitle(document.getElementsByTagName(\"title\")[0].innerHTML)");			
		}
	}

	
	/**
	 * Methods called from page script on the WebView bridge thread. Anything that touches views or
	 * the WebView is posted to handler instead of run here.
	 */
	class JsOperation {
		Activity mActivity;
		
		public JsOperation(Activity activity) {
			mActivity = activity;
		}
		/**
		 * 用浏览器打开
		 * @param url
		 */
		@JavascriptInterface 
		public void openBrowser(String url){
			openUrl(url);
		}
		@JavascriptInterface 
		public void pingpp(String channel, int amount,String orderNo,String success_url,String fail_url,String cancel){
			// Payments start only when the current page URL begins with Constants.IP followed by
			// "/"; calls from any other page return without action.
			if (!pageUrl.startsWith(Constants.IP + "/")) {
				return;
			}
			// The loading dialog is shown through handler because this code is not on the main
			// thread.
			Message msg = new Message();
            msg.what = MSG_WHAT_LOADING_SHOW;
            handler.sendMessage(msg);
			pay_fail_url = fail_url;
			pay_success_url = success_url;
			pay_cancel = cancel;
			new PaymentTask().execute(new PaymentRequest(channel, amount,orderNo));
		}
        @JavascriptInterface
        public String getKey(){
        	// Returns the logged-in user's auth key to pages under Constants.IP + "/", and "0" to
        	// every other page.
        	return pageUrl.startsWith(Constants.IP + "/") ? getLoginUser().getAuthKey() : "0";
        }
        @JavascriptInterface
        public void login(String callback){
        	// The callback runs as a javascript: URL in onActivityResult after the login screen
        	// returns OK.
        	loginCallback = callback;
			Intent intent = new Intent();
			intent.setClass(WebViewActivity.this, LoginActivity.class);
			startActivityForResult(intent, REQUEST_CODE_LOGIN);
		}
        @JavascriptInterface 
		public void setWebTitle(String title){
        	// A null or empty title is ignored, so the title bar keeps its current text.
        	if(title == null || title.equals("")){
				
			}else{
				Message msg = new Message();
		    	Bundle data = new Bundle();
				data.putString("title", title);
				msg.setData(data);
				msg.what = MSG_WHAT_SET_TITLE;
		        handler.sendMessage(msg);
			}
		}
        
        @JavascriptInterface 
		public void setTitleButtonShare(String title,String link,String imgUrl){
			// Stored for shareListener, which reads them when the share button is tapped.
			share_link = link;
			share_title = title;
			share_imgUrl = imgUrl;
			
			Message msg = new Message();
        	Bundle data = new Bundle();
			msg.setData(data);
			msg.what = MSG_WHAT_TITLE_BUTTON_SHARE;
	        handler.sendMessage(msg);
		}
        @JavascriptInterface 
		public void openQiugou(){
			Intent intent = new Intent();
			intent.setClass(WebViewActivity.this, QiugouActivity.class);
			startActivityForResult(intent, REQUEST_CODE_QIUGOU);
		}
        @JavascriptInterface 
        public void openKuaiXun(){
        	Intent intent = new Intent();
			intent.setClass(WebViewActivity.this, PublishNews.class);
			startActivity(intent);
			overridePendingTransition(R.anim.tran_next_in,R.anim.tran_next_out);
		}
        @JavascriptInterface 
		public void openWyh(int id,int prodClassId){
			Intent intent = new Intent();
			intent.setClass(WebViewActivity.this, WyhActivity.class);
			intent.putExtra("qgId", id);
			intent.putExtra("prodClassId", prodClassId);
			startActivity(intent);
		}
		
		@JavascriptInterface 
		public void setTitleButtonScript(String text, String script){
			// Wraps the script as a "javascript:" link, so tapping the button runs it in the page.
			// A null text is ignored.
			if(text != null){
				setTitleButtonLink(text,"javascript:"+script);
			}
		}
        @JavascriptInterface 
		public void setTitleButtonHide(){
            Message msg = new Message();
        	Bundle data = new Bundle();
			msg.setData(data);
			msg.what = MSG_WHAT_TITLE_BUTTON_HIDE;
	        handler.sendMessage(msg);
		}
        
        @JavascriptInterface 
        public void setGoBackStep(int step) {
    		// Written from the bridge thread and read on the main thread by the next goBack.
    		goBackStep = step;
    	}
        @JavascriptInterface 
		public void goBack(){
        	// Posted to handler, which calls the activity's goBack on the main thread.
        	Message msg = new Message();
            msg.what = MSG_WHAT_WEBVIEW_GO_BACK;
            handler.sendMessage(msg);
		}
        
        
        @JavascriptInterface 
		public void setTitleButtonLink(String text,final String link){
			// A null text adds no button. The link can be a page URL or a javascript: script, and
			// each call replaces the earlier listener.
			if(text != null){
				Message msg = new Message();
	        	Bundle data = new Bundle();
				data.putString("text", text);
				data.putString("link", link);

				msg.setData(data);
				msg.what = MSG_WHAT_TITLE_BUTTON_LINK;
		        handler.sendMessage(msg);
			}
		}
		// pay
		class PaymentTask extends AsyncTask<PaymentRequest, Void, String> {

            protected void onPreExecute() {
            };

            /**
             * Gson turns the request into JSON keyed by its field names, for example
             * {"channel":"c","amount":100,"order_no":"n"}. Any exception is caught, and the method
             * returns null.
             */
            @Override
            protected String doInBackground(PaymentRequest... pr) {
            	
                PaymentRequest paymentRequest = pr[0];
                String data = null;
                String json = new Gson().toJson(paymentRequest);
                try {
                    data = postJson(Constants.PINGPP, json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return data;
            }

            /**
             * A null body shows an error dialog. Otherwise the charge string is passed to the
             * payment activity under the app package's ".wxapi.WXPayEntryActivity" component,
             * started with REQUEST_CODE_PAYMENT.
             */
            protected void onPostExecute(String data) {
                if (data == null) {
                    showMsg("请求出错", "请检查URL", "URL无法获取charge");
                }else{
                	shapeLoadingDialog.dismiss();
                	Log.d("charge", data);
                    Intent intent = new Intent();
                    String packageName = getPackageName();
                    ComponentName componentName = new ComponentName(
                            packageName, packageName + ".wxapi.WXPayEntryActivity");
                    intent.setComponent(componentName);
                    intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", data);
                    startActivityForResult(intent, REQUEST_CODE_PAYMENT);
                }
            }
        }
		/**
		 * Its field names become the JSON keys of the payment request.
		 */
		class PaymentRequest {
            String channel;
            int amount;
            String order_no;
            public PaymentRequest(String channel, int amount,String order_no) {
                this.channel = channel;
                this.amount = amount;
                this.order_no = order_no;
            }
        }
	}

	/**
	 * Current share data, set at launch from the intent and replaced by setTitleButtonShare.
	 */
	String share_link = "";
	String share_title = "";
	String share_imgUrl = "http://cdn.example/image/view/app_icons/9fcfe07890ef170197db6e701996cc02/120";
	
	OnekeyShare oks = new OnekeyShare();
	
	/**
	 * Built during construction on the main thread, so every message runs there. This is the only
	 * place the bridge's view requests take effect.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) { 
			super.handleMessage(msg);

			switch (msg.what) {
				case MSG_WHAT_SET_TITLE://设置title
					String title = msg.getData().getString("title");
					titleView.setText(title);
					break;
				case MSG_WHAT_TITLE_BUTTON_HIDE://隐藏头部按钮
					rightButton.setVisibility(View.GONE);
					break;
				case MSG_WHAT_TITLE_BUTTON_LINK://头部按钮打开链接或执行javascript
					// link and text are captured as final values, so each button keeps the link it
					// was given.
					final String link = msg.getData().getString("link");
	 				final String text = msg.getData().getString("text");
	 				rightButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mWebView.loadUrl(link);
						}
					});

					rightButton.setText(text);
					rightButton.setVisibility(View.VISIBLE);
					break;
	 			case MSG_WHAT_TITLE_BUTTON_SHARE:
					rightButton.setOnClickListener(shareListener);
					rightButton.setText("分享");
					rightButton.setVisibility(View.VISIBLE);
					break;
	 			case MSG_WHAT_TITLE_BUTTON_OPEN_OUT:
	 				rightButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
			 				// Opens whatever URL the WebView shows at the time of the tap, not the
			 				// launch URL.
			 				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getUrl()));
			 				startActivity(browserIntent);
			 				overridePendingTransition(R.anim.tran_next_in,R.anim.tran_next_out);
						}
					});
	 				
	 				
					rightButton.setText("选浏览器");
					rightButton.setTextSize(12);
					rightButton.setVisibility(View.VISIBLE);
					break;
	 			case MSG_WHAT_LOADING_SHOW:
	 				shapeLoadingDialog.show();
	 				break;
	 			case MSG_WHAT_LOADING_DISMISS:
	 				shapeLoadingDialog.dismiss();
	 				break;
	 			case MSG_WHAT_WEBVIEW_GO_BACK:
	 				// Calls the activity's goBack, which uses goBackStep if set.
	 				goBack();
	 				break;
	 			default:
            }
		}
	};

	/**
	 * Each tap initialises ShareSDK and builds a new share panel from share_title, share_link and
	 * share_imgUrl. The share text is the title with a fixed prefix.
	 */
	View.OnClickListener shareListener = new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
            ShareSDK.initSDK(WebViewActivity.this);
            OnekeyShare oks = new OnekeyShare();
            //关闭sso授权
            oks.disableSSOWhenAuthorize(); 

            // title标题
            String title = share_title;
            oks.setTitle(title);
            // titleUrl是标题的网络链接
            oks.setTitleUrl(share_link);
            // text是分享文本
            String text = title.substring(0, title.length() > 30?30:title.length());
            oks.setText("『收藏兑线』 "+title);
            oks.setImageUrl(share_imgUrl);
            // url是分享链接
            oks.setUrl(share_link);
            // comment是对这条分享的评论
            oks.setComment("收藏兑线全国最大收藏平台");
            // site是分享此内容的网站名称
            oks.setSite(getString(R.string.app_name));
            // siteUrl是分享此内容的网站地址
            oks.setSiteUrl(share_link);

            // 启动分享GUI
            oks.show(WebViewActivity.this);
            
		 }
    };
	
}
