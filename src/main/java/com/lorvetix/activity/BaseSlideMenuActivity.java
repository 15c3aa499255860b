/*
 * Hosts a SlideMenu as the content view and lets subclasses fill it one layout per call.
 * setContentView in onCreate triggers onContentChanged, which looks up the SlideMenu, so
 * setSlideRole only works after that. Each call adds the inflated layout with the role picked by
 * the current child count.
 */
package com.lorvetix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.aretha.slidemenu.SlideMenu;
import com.lorvetix.R;

/**
 * 侧滑菜单页面的基类：内容视图是一个 SlideMenu，子类在 onContentChanged 里依次调用
 * setSlideRole 放入内容、主菜单和副菜单。
 */
public class BaseSlideMenuActivity extends Activity {

	/** setSlideRole 第几次调用对应的角色 */
	private static final int[] ROLES = { SlideMenu.LayoutParams.ROLE_CONTENT,
			SlideMenu.LayoutParams.ROLE_PRIMARY_MENU,
			SlideMenu.LayoutParams.ROLE_SECONDARY_MENU };

	private SlideMenu mSlideMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 子类的 onContentChanged 在这里触发
		setContentView(R.layout.activity_slidemenu);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mSlideMenu = (SlideMenu) findViewById(R.id.slideMenu);
	}

	/**
	 * 功  能： 把布局加入侧滑菜单，角色按调用顺序：第一次是内容，第二次是主菜单，第三次是副菜单
	 *
	 * @param layoutResId
	 */
	public void setSlideRole(int layoutResId) {
		View view = getLayoutInflater().inflate(layoutResId, mSlideMenu, false);
		// 已加入的视图个数就是之前调用的次数
		int role = ROLES[mSlideMenu.getChildCount()];
		// Example: with one child already present the index is 1, so the view becomes the primary
		// menu; a fourth call finds no entry in ROLES and throws, so at most three layouts go in.
		mSlideMenu.addView(view, new SlideMenu.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, role));
	}

	public SlideMenu getSlideMenu() {
		return mSlideMenu;
	}
}
