/*
 * Robolectric tests drive the mine tab, the settings screen and the feedback screen against a stub
 * server that is started fresh before each test and stopped after it. Most tests log in, seed or
 * read the server's store directly, then start activities and check their views, the intents they
 * start, their toasts and what the server recorded. The server is shared through AccountTest's
 * static field, so the helpers imported from AccountTest and TestServer work against the same
 * instance.
 */
package com.lorvetix;

import static com.lorvetix.AccountTest.click;
import static com.lorvetix.AccountTest.get;
import static com.lorvetix.AccountTest.next;
import static com.lorvetix.AccountTest.start;
import static com.lorvetix.AccountTest.stored;
import static com.lorvetix.TestServer.awaitToast;
import static com.lorvetix.TestServer.text;
import static com.lorvetix.TestServer.toast;
import static com.lorvetix.TestServer.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorvetix.activity.AboutActivity;
import com.lorvetix.activity.ChatSessionActivity;
import com.lorvetix.activity.FeedBackActivity;
import com.lorvetix.activity.HallSettingActivity;
import com.lorvetix.activity.LoginActivity;
import com.lorvetix.activity.MyFaveHallActivity;
import com.lorvetix.activity.MyFaveProductActivity;
import com.lorvetix.activity.MyProductActivity;
import com.lorvetix.activity.ProfileActivity;
import com.lorvetix.activity.SettingActivity;
import com.lorvetix.activity.TabMineActivity;
import com.lorvetix.activity.WebViewActivity;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.stubserver.Store;
import com.lorvetix.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The mine tab: its counts and wallet, links, pages and share; the settings and the feedback. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

	/**
	 * The running server's data, reassigned in each setUp; tests seed it before starting screens
	 * and read it afterwards.
	 */
	private Store store;

	@Before
	public void setUp() throws Exception {
		// Publishes this test's server through AccountTest's static field, so code reading
		// AccountTest.server sees the fresh instance rather than an earlier test's.
		AccountTest.server = TestServer.start();
		store = AccountTest.server.store;
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	@Test
	public void theMineTabCountsFromTheStore() throws Exception {
		TestServer.logIn("13800000001", "123456");
		// One product favourite and two hall favourites for user 1 give the expected counts of 1
		// and 2 below.
		store.list("productFavs").add(JSONObject.parseObject("{\"userId\":1,\"productId\":2}"));
		store.list("hallFavorites").add(JSONObject.parseObject("{\"userId\":1,\"supplierId\":2}"));
		store.list("hallFavorites").add(JSONObject.parseObject("{\"userId\":1,\"supplierId\":3}"));
		TabMineActivity mine = start(TabMineActivity.class);
		// The counts arrive asynchronously, so the test waits until the hall-favourite count reads
		// 2; the other fields are then read without waiting.
		TestServer.await(() -> text(mine, R.id.user_myFavSupplier).equals("2"));
		assertEquals("3", text(mine, R.id.user_myProducts));
		assertEquals("1", text(mine, R.id.user_myFavProducts));
		assertEquals("张藏家", text(mine, R.id.user_name));
		// The regex accepts any run of spaces between the balance and the coin count.
		assertTrue(text(mine, R.id.coin).matches("余额：1280\\.00 +藏币：350"));
		// The fetched count is also expected in the locally stored user info, not only on screen.
		assertEquals(2, stored().getMyFavSupplier());
	}

	@Test
	public void theMineTabLinksAndItsPagesForTheUser() throws Exception {
		TestServer.logIn("13800000001", "123456");
		TabMineActivity mine = start(TabMineActivity.class);
		// Paired by index with screens; pwdChange and headLogo both lead to ProfileActivity.
		int[] links = {R.id.myHall, R.id.myFavProducts_ll, R.id.myFavHall_ll, R.id.hallSetting_ll, R.id.msgSession,
				R.id.settingBtn, R.id.pwdChange, R.id.headLogo};
		Class<?>[] screens = {MyProductActivity.class, MyFaveProductActivity.class, MyFaveHallActivity.class,
				HallSettingActivity.class, ChatSessionActivity.class, SettingActivity.class, ProfileActivity.class,
				ProfileActivity.class};
		for (int i = 0; i < links.length; i++) {
			click(mine, links[i]);
			// getNextStartedActivity consumes the recorded intent, so each check sees only the
			// start caused by its own click.
			assertEquals(screens[i].getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
		}
		int[] pages = {R.id.tejia_ll, R.id.touzi_ll, R.id.zdBtn, R.id.qiugouView, R.id.rongziView, R.id.chuzuView,
				R.id.qiuzuView, R.id.zhongchou_ll, R.id.quanfan_ll, R.id.publishNewsBtn_ll, R.id.helpView};
		String[] titles = {"特价订单", "投资订单", "我的账单", "我的求购", "我的融资", "我的出租", "我的求租", "夺宝记录", "全返订单",
				"我的快讯", "帮助"};
		for (int i = 0; i < pages.length; i++) {
			click(mine, pages[i]);
			Intent web = shadowOf(mine).getNextStartedActivity();
			assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
			assertEquals(titles[i], web.getStringExtra("title"));
			String page = get(web.getStringExtra("url"));
			assertTrue(page, page.contains("<title>" + titles[i] + "</title>"));
			// The last page, help, is exempt from showing the user's name and phone.
			assertTrue(page, i == pages.length - 1 || page.contains("张藏家（13800000001）"));
		}
		assertTrue(get(Constants.woDeZhangDangURL(mine)).contains("余额：1280.00"));
		// An authkey of 0, the logged-out value seen after logout, gets a page asking to log in.
		assertTrue(get(Constants.IP + "/m/User/ZhangDan?authkey=0").contains("请先登录"));
	}

	@Test
	public void shareMyHall() throws Exception {
		TestServer.logIn("13800000001", "123456");
		TabMineActivity mine = start(TabMineActivity.class);
		TestServer.await(() -> {
			// The click is repeated on every poll until some activity start is recorded, so the
			// test does not depend on when the tab's data has loaded.
			click(mine, R.id.shareBtn);
			return shadowOf(mine).peekNextStartedActivity() != null;
		});
		// The started intent carries the actual send intent in EXTRA_INTENT, and the text is read
		// from that inner intent.
		Intent send = shadowOf(mine).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(Constants.IP + "/m/Store/1"));
	}

	@Test
	public void settingsCheckTheVersionShowAboutAndLogOut() throws Exception {
		UserInfo user = TestServer.logIn("13800000001", "123456");
		// The controller is kept so the tab can be paused and resumed after logging out.
		ActivityController<TabMineActivity> tab = Robolectric.buildActivity(TabMineActivity.class).setup();
		click(tab.get(), R.id.settingBtn);
		SettingActivity setting = next(tab.get(), SettingActivity.class);
		click(setting, R.id.checkupdate);
		awaitToast("发现新版本：1.1");
		Intent download = shadowOf(setting).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertTrue(get(download.getDataString()).contains("Lorvetix 1.1"));
		// Lowering the served versionCode to 1 makes the next check report the app as current;
		// About shows the app as version 1.0.
		store.seed.getJSONObject("version").put("versionCode", 1);
		click(setting, R.id.checkupdate);
		awaitToast("已是最新版本");

		click(setting, R.id.myabout);
		assertEquals("版本：1.0", text(next(setting, AboutActivity.class), R.id.textVersion));

		click(setting, R.id.logoutBtn);
		awaitToast("已退出登录");
		assertTrue(setting.isFinishing());
		assertEquals("0", stored().getAuthKey());
		assertNull(store.userOrNull(user.getAuthKey()));
		// Pausing and resuming lets the tab notice the logout and show its login page.
		tab.pause().resume();
		assertEquals(View.VISIBLE, tab.get().findViewById(R.id.login_page).getVisibility());
		assertEquals(View.GONE, start(SettingActivity.class).findViewById(R.id.logoutBtn).getVisibility());
	}

	@Test
	public void sendFeedback() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.feedbackBtn);
		FeedBackActivity feedback = next(login, FeedBackActivity.class);
		click(feedback, R.id.submit_btn);
		// The empty-content refusal is read straight away, without awaiting, since no server call
		// is involved.
		assertEquals("请输入反馈内容", toast());
		type(feedback, R.id.contentEt, "希望增加拍卖提醒");
		type(feedback, R.id.mobileEt, "13900000001");
		click(feedback, R.id.submit_btn);
		awaitToast("感谢您的反馈");
		assertTrue(feedback.isFinishing());
		JSONObject sent = store.list("feedback").getJSONObject(0);
		// No one is logged in, so the feedback carries userId 0; the three fields are joined to be
		// checked in one assertion.
		assertEquals("0 13900000001 希望增加拍卖提醒", sent.get("userId") + " " + sent.get("telephone") + " " + sent.get("content"));
	}
}
