package com.lorvetix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.Toast;

/**
 * A screen's prompts: the waiting dialog shown while a request runs, toasts and the no-network
 * notice.
 */
public class PromptManager {

	private final Activity activity;
	private ProgressDialog dialog;

	public PromptManager(Activity activity) {
		this.activity = activity;
	}

	public void showCommonProgressDialog() {
		// One dialog per screen, made on first use and shown again on later calls.
		if (dialog == null) {
			dialog = new ProgressDialog(activity);
			dialog.setMessage("请稍候…");
		}
		dialog.show();
	}

	/** Closes the waiting dialog; nothing happens when none is showing. */
	public void closeProgressDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void showToast(String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	public void showNoNetWork() {
		// A new dialog is made on each call, so each call shows another notice.
		new AlertDialog.Builder(activity).setTitle("提示")
				.setMessage("当前网络不可用，请检查网络设置")
				.setPositiveButton("确定", null).show();
	}
}
