/*
 * Changes the logged-in user's password. okbtn checks the three fields, copies the old and new
 * password onto the shared user object and hands it to UserInfoEngine, which builds a Volley
 * request bound to handler; the request is queued under TAG. The reply arrives as a Message whose
 * what value 19 sends it to callback, and onStop cancels anything still queued under TAG.
 */
package com.lorvetix.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.toolbox.JsonObjectRequest;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lorvetix.R;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.engine.UserInfoEngine;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.GloableParams;
import com.lorvetix.utils.MyJSUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePwdActivity extends BaseActivity {

	static final String TAG = ChangePwdActivity.class.getSimpleName();

	@ViewInject(R.id.password_et)
	private EditText password_et;

	@ViewInject(R.id.configpassword_et)
	private EditText configpassword_et;

	@ViewInject(R.id.new_password_et)
	private EditText new_password_et;

	@ViewInject(R.id.ok_btn)
	private Button ok_btn;

	@Override
	protected void initCreate() {
		setContentView(R.layout.pwd_activity);
		ViewUtils.inject(this);
	}

	@OnClick(R.id.ok_btn)
	public void okbtn(View view) {
		hideKeyboard(view);
		String password = password_et.getText().toString().trim();
		String configpassword = configpassword_et.getText().toString().trim();
		String new_password = new_password_et.getText().toString().trim();
		// Checks run in this order and only the first failure is shown; for example an old
		// password given with a five-character new one reports the length rule even if the
		// confirmation differs.
		if (StringUtils.isBlank(password)) {
			showToast("请输入密码");
		} else if (StringUtils.isBlank(new_password)) {
			showToast("请输入新密码");
		} else if (StringUtils.isBlank(configpassword)) {
			showToast("请确认新密码");
		} else if (new_password.length() < 6) {
			showToast("密码6位以上");
		} else if (new_password.equals(password)) {
			showToast("您的新旧密码相同");
		} else if (!new_password.equals(configpassword)) {
			showToast("新密码两次输入不一致");
		} else {
			// Writes the entered passwords onto the user loaded in BaseActivity.onCreate before
			// sending it.
			user.setPassword(password);
			user.setNewpassword(new_password);
			getServiceChangePassword(user);
		}
	}

	// 修改登陆密码
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what 19 is handled; any other message code is dropped.
			switch (msg.what) {
			case 19:
				callback(msg);
				break;
			default:
				break;
			}
		}
	};

	public void callback(Message msg) {
		String result = msg.getData().getString("response");
		if (result != null) {
			// Unparsable text leaves json null; a missing response, or a null json not judged a
			// success, gives the generic error toast, otherwise the server's result.message is
			// shown.
			JSONObject json = null;
			try {
				json = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (MyJSUtil.isSuccess(json)) {
				showToast("密码修改成功");
				GloableParams.toLoginActivity = null;
				finish();
				overridePendingTransition(R.anim.tran_pre_in,
						R.anim.tran_pre_out);
			} else if (json == null) {
				showToast(getString(R.string.error));
			} else {
				try {
					showToast(json.getJSONObject("result").getString("message"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			showToast(getString(R.string.error));
		}
	}

	private void getServiceChangePassword(UserInfo user) {
		UserInfoEngine engine = new UserInfoEngine();
		JsonObjectRequest request = engine.getServiceChangePassword(handler,
				user);
		AppController.getInstance().addToRequestQueue(request, TAG);
	}

	public void goBack(View view) {
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}

	@Override
	protected void onStop() {
		// Cancels requests still queued under TAG, the same tag getServiceChangePassword used when
		// queueing.
		super.onStop();
		AppController.getInstance().cancelRequests(TAG);
	}
}
