/*
 * Collects feedback text plus an optional phone and email, checks that the text is not blank, and
 * sends all three with the current user's authKey through UserInfoEngine in a MyHttpTask. A
 * progress dialog opens in onPreExecute and closes in onPostExecute. A true reply thanks the user
 * and closes the screen with the back transition; a false reply shows a busy toast and leaves the
 * input in place for another try.
 */
package com.lorvetix.activity;

import android.view.View;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lorvetix.R;
import com.lorvetix.engine.UserInfoEngine;

import org.apache.commons.lang3.StringUtils;

/**
 * 意见反馈：内容必填，手机号和邮箱选填；未登录时以 authKey "0" 提交。
 */
public class FeedBackActivity extends BaseActivity {

	@ViewInject(R.id.contentEt)
	private EditText contentEt;

	@ViewInject(R.id.mobileEt)
	private EditText mobileEt;

	@ViewInject(R.id.emailEt)
	private EditText emailEt;

	@Override
	protected void initCreate() {
		setContentView(R.layout.feedback_activity);
		// Injection has to follow setContentView, because the annotated fields are looked up in
		// the layout that was just set.
		ViewUtils.inject(this);
	}

	/**
	 * 功  能： 提交意见反馈
	 */
	@OnClick(R.id.submit_btn)
	public void submit(View view) {
		hideKeyboard(view);
		String content = contentEt.getText().toString().trim();
		if (StringUtils.isBlank(content)) {
			promptManager.showToast("请输入反馈内容");
			return;
		}
		String telephone = mobileEt.getText().toString().trim();
		String email = emailEt.getText().toString().trim();
		// The arguments go in as telephone, email, content, so params[0], params[1] and params[2]
		// in doInBackground follow that order and reach getServiceFeedBack in the same order after
		// the authKey.
		new MyHttpTask<String>() {

			@Override
			protected void onPreExecute() {
				promptManager.showCommonProgressDialog();
				super.onPreExecute();
			}

			@Override
			protected Object doInBackground(String... params) {
				UserInfoEngine engine = new UserInfoEngine();
				return engine.getServiceFeedBack(user.getAuthKey(), params[0],
						params[1], params[2]);
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				promptManager.closeProgressDialog();
				if (result.equals(true)) {
					promptManager.showToast("感谢您的反馈");
					finish();
					overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
				} else {
					promptManager.showToast("服务器忙，请稍后重试！");
				}
			}
		}.executeProxy(telephone, email, content);
	}

	public void goBack(View view) {
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}
}
