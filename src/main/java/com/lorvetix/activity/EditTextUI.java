/*
 * Shows a heading from the title extra and an editable field filled from the text extra, then
 * returns the current field text as the text extra with RESULT_OK.
 */
package com.lorvetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lorvetix.R;

public class EditTextUI extends BaseActivity{
	@ViewInject(R.id.title)
	TextView title;
	@ViewInject(R.id.text)
	EditText text;

	@Override
	public void initCreate() {
		this.setContentView(R.layout.edit_text_ui);
		ViewUtils.inject(this);
		String titleStr = this.getIntent().getStringExtra("title");
		if(titleStr != null) {
			title.setText(titleStr);
		}
		String textStr = this.getIntent().getStringExtra("text");
		if(textStr != null) {
			text.setText(textStr);			
		}
	}
	/**
	 * Back and confirm behave the same: the keyboard is hidden and the current text is returned
	 * with RESULT_OK.
	 */
	@OnClick({R.id.backBtn, R.id.confirm})
	public void goBack(View v) {
		hideKeyboard(v);
		Intent intent = new Intent().putExtra("text", text.getText().toString());
		setResult(Activity.RESULT_OK, intent);
		finish();
		this.overridePendingTransition(R.anim.tran_pre_in, R.anim.tran_pre_out);
	}
}
