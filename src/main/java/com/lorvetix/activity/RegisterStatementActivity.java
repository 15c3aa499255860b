/*
 * Fetches a statement text through UserInfoEngine on a background task and shows it as HTML in a
 * WebView. initCreate sets the layout, binds the WebView, then starts the task. When the result
 * arrives, the progress dialog is closed and the string is either stored in content and loaded, or
 * a toast is shown if the engine returned null.
 */
package com.lorvetix.activity;

import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;

import com.lorvetix.R;
import com.lorvetix.engine.UserInfoEngine;

public class RegisterStatementActivity extends BaseActivity{
	private WebView registStateWV;
	private Spanned result;
	private String content;
	@Override
	protected void initCreate() {
		setContentView(R.layout.registerstatement);
		initView();
		// Must run after initView, because the task's success path loads into registStateWV.
		getServiceStateMent();
	}
	private void initView() {
		registStateWV = (WebView) findViewById(R.id.registState_WV);
	}
	private void getServiceStateMent(){
		new MyHttpTask<Integer>() {

			@Override
			protected void onPreExecute() {
				promptManager.showCommonProgressDialog();
				super.onPreExecute();
			}

			@Override
			protected Object doInBackground(Integer... params) {
				UserInfoEngine engine = new UserInfoEngine();
				return engine.getServiceRegistStateMent();
			}
			
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				promptManager.closeProgressDialog();
				if(result!=null){
					// Any non-null result is taken to be the HTML string and cast directly.
					content = (String) result;
					initproductHtmlTV();
				}else{
					promptManager.showToast("服务器忙，请稍后重试！！！");
				}
			}
		}.executeProxy(new Integer[]{0});
	}
	private void initproductHtmlTV() {
		// The null base URL means the content is loaded with no page address to resolve relative
		// links against.
		registStateWV.loadDataWithBaseURL(null,content, "text/html", "utf-8", null);
	}
	public void goBack(View view) {
		finish();
		// Plays the backward transition pair as this screen closes.
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}
}
