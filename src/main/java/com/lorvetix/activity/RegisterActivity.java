/*
 * Registers a user from a phone number, nickname, password and SMS code. Sending the code runs
 * UserInfoEngine.sendVerify in a background task; on success a Timer posts a message each second,
 * and the handler counts the button label down and then resets it. registerOK validates the inputs
 * in order and submits them. On success the returned user replaces the stored UserInfo table in
 * the "scdx" database, the push id is updated and RESULT_OK is returned.
 */
package com.lorvetix.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.lorvetix.R;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.engine.UserInfoEngine;
import com.lorvetix.utils.AccountUtils;
import com.lorvetix.utils.MyJSUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册页
 */
public class RegisterActivity extends BaseActivity
{
	public static String TAG = RegisterActivity.class.getSimpleName();

	private EditText username_et; // 手机号
	private EditText nickname_et; // 昵称
	private EditText password_et;
	private EditText phone_verification; // 手机验证码
	private Button send_verify;
	private CheckBox regist_checkbox; // 如果同意注册协议文本

	/**
	 * False while a send request is in flight, so repeated taps do not send twice.
	 */
	boolean clickable = true;
	/**
	 * 61 means no countdown is running. The first tick fires immediately and shows 60, the label
	 * reaches 0, and the next tick calls stopTimer, about 61 seconds in all.
	 */
	int timeCount = 61;

	@Override
	protected void initCreate()
	{
		setContentView(R.layout.register_activity);
		initView();
	}

	Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == 1)
			{
				// This runs on the main thread, so the button label can be changed here although
				// the ticks come from the timer thread.
				if (timeCount > 0)
				{
					timeCount--;
					send_verify.setText("重发(" + timeCount + ")");
				}
				else
				{
					stopTimer();
				}
			}
		}
	};
	Timer timer = null;

	public void onclickSendVerify(View view)
	{

		String phone = username_et.getText().toString().trim();
		if (phone.equals(""))
			showToast("请填写正确的手机号");
		else
		{
			// clickable blocks taps while the request runs, and timeCount == 61 blocks them during
			// the countdown.
			if (clickable)
			{
				if (timeCount == 61)
				{
					clickable = false;
					sendVerify(phone);

				}
			}

		}

	}

	public void sendVerify(final String phone)
	{
		promptManager.showCommonProgressDialog();
		new MyHttpTask()
		{

			@Override
			protected Object doInBackground(Object... params)
			{
				UserInfoEngine engine = new UserInfoEngine();
				return engine.sendVerify(((String) params[0]));
			}

			@Override
			protected void onPostExecute(Object result)
			{
				super.onPostExecute(result);
				// Result codes: 1 means sent, -3 means the number is already registered, and any
				// other value gets the "too frequent" toast.
				int ret = (Integer) result;
				promptManager.closeProgressDialog();
				// Restored on every outcome; after success the countdown keeps blocking taps
				// through timeCount.
				clickable = true;
				if (ret == 1)
				{
					showToast("发送短信成功！");
					startTimer();
				}
				else
				{
					if (ret == -3)
					{
						showToast("手机号码已注册，不可重复注册！");
					}
					else
					{
						showToast("短信发送频繁，请稍后再试！");
					}

				}

			}

		}.executeProxy(phone);

	}

	public void startTimer()
	{
		// A daemon timer, so it does not keep the process alive; the task only posts to the
		// handler.
		timer = new Timer(true);
		TimerTask times = new TimerTask()
		{
			public void run()
			{
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}

		};
		timer.schedule(times, 0, 1000);
		send_verify.setBackgroundResource(R.drawable.register_btn_bg_disable);
	}

	public void stopTimer()
	{
		// Resetting to 61 re-enables sending; cancel and purge end the schedule and drop the task.
		timeCount = 61;
		timer.cancel();
		timer.purge();
		send_verify.setBackgroundResource(R.drawable.register_btn_bg);
		send_verify.setText("获取验证码");
	}

	private void initView()
	{

		username_et = (EditText) findViewById(R.id.username_et);
		nickname_et = (EditText) findViewById(R.id.nickname_et);
		password_et = (EditText) findViewById(R.id.password_et);
		phone_verification = (EditText) findViewById(R.id.phone_verification);
		send_verify = (Button) findViewById(R.id.send_verify);
		regist_checkbox = (CheckBox) findViewById(R.id.regist_checkbox);

	}

	/**
	 * Checks run in order: agreement, phone present, phone format, code, nickname, password
	 * present, then length; the first failure shows a toast and returns.
	 */
	public void registerOK(View view)
	{
		if (regist_checkbox.isChecked())
		{
			String username = username_et.getText().toString().trim();
			String nickname = nickname_et.getText().toString().trim();
			String password = password_et.getText().toString().trim();
			String verify = phone_verification.getText().toString().trim();

			if (StringUtils.isBlank(username))
			{
				promptManager.showToast("请填入手机号");
				return;
			}
			// The number must be 11 digits starting with 1.
			String reg = "^1([38][0-9]|4[57]|5[^4]|7[0678])\\d{8}$";
			// For example, 13812345678 passes, while 15412345678 fails because 5 may not be
			// followed by 4.
			if (!username.matches(reg))
			{
				promptManager.showToast("请填入正确的手机号");
				return;
			}
			else
			{
				if (StringUtils.isBlank(verify))
				{
					promptManager.showToast("请填入验证码");
					return;
				}
				if (StringUtils.isBlank(nickname))
				{
					promptManager.showToast("请填入昵称");
					return;
				}

				if (StringUtils.isBlank(password))
				{
					promptManager.showToast("请填入密码");
					return;
				}
				// Length is counted after trimming, so surrounding spaces do not count.
				if (password.length() < 6)
				{
					promptManager.showToast("请填入6位以上密码");
					return;
				}
			}
			UserInfo userInfo = new UserInfo();
			userInfo.setPhone(username);
			userInfo.setNickName(nickname);
			userInfo.setPassword(password);
			getServiceRegist(userInfo, verify);
		}
		else
		{
			promptManager.showToast("请您同意注册协议后再注册!");
		}
	}

	// 获取注册结果数据
	private void getServiceRegist(final UserInfo userInfo, final String verify)
	{
		// executeProxy receives userInfo, but doInBackground uses the captured finals instead.
		new MyHttpTask<UserInfo>()
		{

			@Override
			protected void onPreExecute()
			{
				promptManager.showCommonProgressDialog();
				super.onPreExecute();
			}

			@Override
			protected Object doInBackground(UserInfo... params)
			{
				UserInfoEngine engine = new UserInfoEngine();
				return engine.getServiceRegistInfo(userInfo, verify);

			}

			@Override
			protected void onPostExecute(Object result)
			{
				super.onPostExecute(result);
				promptManager.closeProgressDialog();
				JSONObject jsono = (JSONObject) result;
				if (jsono != null)
				{
					if (MyJSUtil.isSuccess(jsono))
					{

						JSONObject resultContent = null;
						try
						{
							resultContent = jsono.getJSONObject("result");
						}
						catch (JSONException e)
						{
							e.printStackTrace();

						}
						// The "result" object of a successful reply is parsed into the saved
						// UserInfo.
						UserInfo userInfo = JSON.parseObject(resultContent.toString(), UserInfo.class);
						DbUtils db = DbUtils.create(getApplicationContext(), "scdx");
						try
						{
							// Dropping the table before saving leaves this user as its only row.
							db.dropTable(UserInfo.class);
							db.save(userInfo);
						}
						catch (DbException e)
						{
							e.printStackTrace();
						}
						try
						{
							AccountUtils.updateJPushID(resultContent.getInt("userId"));
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						// Tells the starting activity that registration succeeded.
						setResult(RESULT_OK);
						RegisterActivity.this.finish();
						overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);

					}
					else
					{
						String resultContent = "";
						try
						{
							// On failure the "result" field holds the message shown; if it is
							// missing, an empty toast is shown.
							resultContent = jsono.getString("result");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						showToast(resultContent);
					}
				}
				else
				{
					promptManager.showToast("网络连接失败");
				}

			}

		}.executeProxy(userInfo);
	}

	/*
	 * 查看注册协议
	 */
	public void seeRegisterMent(View view)
	{
		animNextActivity(RegisterStatementActivity.class);
	}

	public void goBack(View view)
	{
		// Hides the keyboard before leaving so it does not stay open over the previous screen.
		hideKeyboard(view);
		this.finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}
}
