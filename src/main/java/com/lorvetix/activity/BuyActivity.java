/*
 * Shows the mobile and landline numbers from Constants; tapping either opens the dialer with that
 * number, and tapping the dbjy view opens Constants.DBJY_URL in the web view screen.
 */
package com.lorvetix.activity;

import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lorvetix.R;
import com.lorvetix.utils.Constants;

public class BuyActivity extends BaseActivity {

	@ViewInject(R.id.dbjy_phone)
	TextView dbjy_phone;

	@ViewInject(R.id.dbjy_tel)
	TextView dbjy_tel;

	@Override
	public void initCreate() {
		setContentView(R.layout.buy_activity);
		ViewUtils.inject(this);
		// Set after injection, since both views are null until ViewUtils.inject runs.
		dbjy_tel.setText("电话：" + Constants.TEL);
		dbjy_phone.setText("手机：" + Constants.PHONE);
	}

	@OnClick(R.id.dbjy_phone)
	public void dbjy_phone(View v) {
		callPhone(Constants.PHONE);
	}

	@OnClick(R.id.dbjy_tel)
	public void dbjy_tel(View v) {
		callPhone(Constants.TEL);
	}

	@OnClick(R.id.dbjy)
	public void dbjy(View v) {
		jumpToWebView(Constants.DBJY_URL,"担保交易");
	}

	public void goBack(View view) {
		finish();
		overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}
}
