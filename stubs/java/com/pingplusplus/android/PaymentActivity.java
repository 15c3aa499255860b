/*
 * Stand-in for the Ping++ payment SDK's PaymentActivity, the pay screen the app starts with a
 * charge (through its ".wxapi.WXPayEntryActivity" alias in the manifest). There is no payment
 * channel here, so nothing is ever paid: it answers at once "invalid" (no payment app), as the SDK
 * does when the channel's app is missing. Only a test's own call to answerNext makes the next
 * payment answer otherwise.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {

	public static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";

	private static String next;

	/** For tests: the pay_result the next payment answers ("success", "fail", "cancel"). */
	public static void answerNext(String payResult) {
		next = payResult;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String result = next != null ? next : "invalid";
		next = null;
		Intent answer = new Intent();
		answer.putExtra("pay_result", result);
		answer.putExtra("error_msg", "invalid".equals(result) ? "no payment channel" : "");
		answer.putExtra("extra_msg", "");
		setResult(RESULT_OK, answer);
		finish();
	}
}
