/*
 * Opens the ui_service_baozhenxiaoshou layout in onCreate; initCreate is empty, so nothing else is
 * loaded or wired.
 */
package com.lorvetix.activity;

import android.os.Bundle;

import com.lorvetix.R;

public class UiServiceBaozhenxiaoshou extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_service_baozhenxiaoshou);
	}

	@Override
	protected void initCreate() {
	}
	
}
