/*
 * Asks the server to send a new password to a phone number. A click on the OK button reads and
 * trims the number and rejects a blank one with a toast; otherwise a background task calls the
 * user engine with it. The task shows a progress dialog before the call, closes it afterwards, and
 * then reacts to the returned code.
 */
package com.lorvetix.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lorvetix.R;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.engine.UserInfoEngine;
import com.lorvetix.utils.GloableParams;

import org.apache.commons.lang3.StringUtils;

public class ForgetActivity extends BaseActivity {
	
	@ViewInject(R.id.username_et)private EditText username_et;
	@ViewInject(R.id.ok_btn)private Button ok_btn;
	
	@Override
	protected void initCreate() {
		setContentView(R.layout.forget_activity);
		// Injection has to follow setContentView so the annotated fields and the OK click handler
		// bind to views of this layout.
		ViewUtils.inject(this);
		
	}
	@OnClick(R.id.ok_btn)
    public void okbtn(View view){
		hideKeyboard(view);
    	String phone=username_et.getText().toString().trim();
    	if(StringUtils.isBlank(phone)){
    		showToast("请填入手机号");
    		return;
    	}
    	forgetPassword(phone);
	}
    private void forgetPassword(final String phone){
		

		new MyHttpTask<UserInfo>(){


			@Override
			protected void onPreExecute() {
				promptManager.showCommonProgressDialog();
				super.onPreExecute();
			}

			@Override
			protected Object doInBackground(UserInfo... params) {
				UserInfoEngine engine = new UserInfoEngine();
				// The phone number is captured as a final parameter because the anonymous task
				// reads it on the background thread.
				return engine.forgetPassword(phone);
			}

		

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				promptManager.closeProgressDialog();
				// Code 1 clears the shared login target and closes the screen, 2 means the number
				// is not registered, and any other value is shown as too many SMS requests.
				Integer code = (Integer)result;
				if(code==1){
					
					showToast("新密码已发送到手机，请查收。");
					GloableParams.toLoginActivity=null;
					ForgetActivity.this.finish();
					ForgetActivity.this.overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
				}else if(code==2){
					showToast("此手机号码未注册");
				}else{
					showToast("短信发送频繁，请重试");
				}
				
			}			
			
		}.executeProxy();
	}
    
	public void goBack(View view){
		hideKeyboard(view);
    	finish();
    	overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}
}
