/*
 * Robolectric tests that drive the service tab, the full-refund (QF) and investment (TZ) lists,
 * their detail screens and their booking forms against a stub server that setUp starts on a fresh
 * store and tearDown stops. The helpers build the tab from the tab host's "service" spec, tap grid
 * cells by title, and read cells, rows, web pages and the confirmation dialog. Each test runs the
 * same path: list, then detail, then booking form, then dialog, and finally the orders the server
 * has stored. Replies arrive on other threads, so any check that depends on a reply goes through
 * TestServer.await, which idles the main looper until the condition holds. Tests that edit
 * server.store.seed do so before opening the screen that requests it.
 */
package com.lorvetix;

import static com.lorvetix.AccountTest.next;
import static com.lorvetix.HomeTest.started;
import static com.lorvetix.TestServer.click;
import static com.lorvetix.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.lorvetix.activity.ChatUI;
import com.lorvetix.activity.ContactUs;
import com.lorvetix.activity.CprzPublishActivity;
import com.lorvetix.activity.Cpzl_Activity;
import com.lorvetix.activity.IndexActivity;
import com.lorvetix.activity.LoginActivity;
import com.lorvetix.activity.ProductQFActivity;
import com.lorvetix.activity.ProductQFBookActivity;
import com.lorvetix.activity.ProductTZActivity;
import com.lorvetix.activity.ProductTZBookActivity;
import com.lorvetix.activity.QFActivity;
import com.lorvetix.activity.TZActivity;
import com.lorvetix.activity.TabServiceActivity;
import com.lorvetix.activity.WebViewActivity;
import com.lorvetix.stubserver.StubServer;
import com.lorvetix.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 37-39: the service tab, the full-refund (QF) and investment (TZ) offers and their bookings. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	/**
	 * The running stub server; listsPageToTheEnd replaces it with the instance TestServer.down
	 * returns, so orders() and seed edits reach the restarted store.
	 */
	private StubServer server;

	/**
	 * TestServer.start stops any earlier server and starts one on a fresh store, so each test
	 * begins from the unchanged seed.
	 */
	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
	}

	@After
	public void tearDown() {
		// Stops the static server TestServer holds, which after a TestServer.down call is the
		// restarted one.
		TestServer.stop();
	}

	/** The service tab, built from the tab host's content intent, once its grid is filled. */
	private static TabServiceActivity serviceTab() throws Exception {
		// The host is built first because the tab's intent comes from its "service" tab spec;
		// Robolectric's tab host only records that spec, so the tab activity is built from the
		// intent here.
		IndexActivity host = Robolectric.buildActivity(IndexActivity.class).setup().get();
		TabServiceActivity tab = Robolectric.buildActivity(TabServiceActivity.class,
				shadowOf(shadowOf(host.getTabHost()).getSpecByTag("service")).getContentAsIntent()).setup().get();
		GridView grid = tab.findViewById(R.id.serviceGrid);
		// The grid gets its adapter only once the services reply is in, so callers can read cells
		// right away.
		TestServer.await(() -> grid.getAdapter() != null);
		return tab;
	}

	/** Taps the service grid's cell of that title. */
	private static void service(TabServiceActivity tab, String title) {
		GridView grid = tab.findViewById(R.id.serviceGrid);
		// Every position is checked and each cell whose item_btn text matches is clicked; an
		// unknown title clicks nothing.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// A null convert view makes the adapter inflate a fresh cell, whose title is then
			// read.
			if (text(grid.getAdapter().getView(i, null, grid), R.id.item_btn).equals(title)) {
				grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
			}
		}
	}

	/**
	 * Taps the service, then hands the tab and the expected screen class to next to get the screen
	 * that was started.
	 */
	private static <T extends Activity> T openService(String title, Class<T> screen) throws Exception {
		TabServiceActivity tab = serviceTab();
		service(tab, title);
		return next(tab, screen);
	}

	private static void tapSlider(Activity a) {
		// Three seconds of main-looper time pass first, so work the screen posted with a delay
		// runs before the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		View slider = a.findViewById(R.id.slider);
		// A down and an up at the slider's centre make a tap; the idle afterwards runs what the
		// tap posted.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			slider.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
					slider.getWidth() / 2f, slider.getHeight() / 2f, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String page(Intent web) throws Exception {
		// Checks that the intent targets WebViewActivity, then fetches the page at its "url" extra
		// so tests can search the text.
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		return AccountTest.get(web.getStringExtra("url"));
	}

	/** The full-refund list's cells, three to a row, in order. */
	private static List<View> cells(QFActivity qf) {
		LinearLayout rows = qf.findViewById(R.id.listView);
		List<View> cells = new ArrayList<View>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Each row of listView holds three columns, and hidden columns are skipped, so four
			// items give rows of three and one, and four cells.
			for (int id : new int[] {R.id.column1, R.id.column2, R.id.column3}) {
				View cell = rows.getChildAt(i).findViewById(id);
				if (cell.getVisibility() == View.VISIBLE) {
					cells.add(cell);
				}
			}
		}
		return cells;
	}

	private static LinearLayout rows(Activity a) {
		return a.findViewById(R.id.listView);
	}

	private JSONArray orders(String kind) {
		// Live seed data: bookings the server stores show up in this array, after any orders the
		// seed already held.
		return server.store.seed.getJSONObject(kind).getJSONArray("orders");
	}

	/** The booking dialog's message, after the form was sent; its button closes the form. */
	private static String confirm(Activity book) throws Exception {
		// Both conditions are needed because the latest dialog can still be the progress dialog,
		// which has no msg view, until the reply arrives.
		TestServer.await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.msg) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String message = text(dialog.getWindow().getDecorView(), R.id.msg);
		// The dialog's button comes from the dialog library's resources; pressing it must finish
		// the form.
		dialog.findViewById(com.gitonway.lee.niftymodaldialogeffects.lib.R.id.button1).performClick();
		assertTrue(book.isFinishing());
		return message;
	}

	/**
	 * Leaves the remark field untouched.
	 */
	private static void fill(Activity book, String name, String phone) {
		((EditText) book.findViewById(R.id.user_name)).setText(name);
		((EditText) book.findViewById(R.id.userPhone)).setText(phone);
	}

	@Test
	public void serviceTabShowsBannersAndServicesThatLeadToTheirScreens() throws Exception {
		TabServiceActivity tab = serviceTab();
		GridView grid = tab.findViewById(R.id.serviceGrid);
		// Six services, with the full-refund cell third and two banners in the slider.
		assertEquals(6, grid.getAdapter().getCount());
		assertEquals("全返专区", text(grid.getAdapter().getView(2, null, grid), R.id.item_btn));
		assertEquals(2, ((ViewGroup) tab.findViewById(R.id.slider)).getChildCount());
		String[][] routes = {{"藏品融资", CprzPublishActivity.class.getName()}, {"藏品租赁", Cpzl_Activity.class.getName()},
				{"全返专区", QFActivity.class.getName()}, {"藏品投资", TZActivity.class.getName()},
				{"联系我们", ContactUs.class.getName()}};
		for (String[] route : routes) {
			service(tab, route[0]);
			// route[0] is the failure message, so a wrong route names its service.
			assertEquals(route[0], route[1], started(tab));
		}
		service(tab, "担保交易");
		// This service opens a web page, not a screen, so its intent is checked through page.
		assertTrue(page(shadowOf(tab).getNextStartedActivity()).contains("买家付款由平台保管"));
		// The first banner, shown once the cover is gone, leads to the investment list.
		tapSlider(tab);
		assertEquals(View.GONE, tab.findViewById(R.id.sliderCover).getVisibility());
		assertEquals(TZActivity.class.getName(), started(tab));
	}

	@Test
	public void withNoBannersTheServicesStillShow() throws Exception {
		// Cleared before serviceTab runs, so the first services request already sees no banners.
		server.store.seed.getJSONObject("services").getJSONArray("bannerAdArry").clear();
		GridView grid = serviceTab().findViewById(R.id.serviceGrid);
		assertEquals(6, grid.getAdapter().getCount());
	}

	@Test
	public void fullRefundListDetailAndBooking() throws Exception {
		QFActivity qf = openService("全返专区", QFActivity.class);
		// The cells and the total are both waited for, so the asserts below read a fully filled
		// screen.
		TestServer.await(() -> cells(qf).size() == 4 && !text(qf, R.id.rightTextView).isEmpty());
		// Booked so far: 3200 + 12000, none today.
		assertEquals("15200", text(qf, R.id.rightTextView));
		assertEquals("累计预订(元)", text(qf, R.id.rightTextViewTxt));
		assertEquals("0", text(qf, R.id.leftTextView));
		assertEquals("今日预订(元)", text(qf, R.id.leftTextViewTxt));
		List<View> cells = cells(qf);
		assertEquals("翡翠挂件", text(cells.get(0), R.id.product_name));
		assertEquals("￥9,800", text(cells.get(0), R.id.product_price));
		// The sold-out marker shows on the second cell and not on the fourth; noMore shows because
		// all four items fit in one page.
		assertEquals(View.VISIBLE, cells.get(1).findViewById(R.id.shouqing).getVisibility());
		assertEquals(View.GONE, cells.get(3).findViewById(R.id.shouqing).getVisibility());
		assertEquals(View.VISIBLE, qf.findViewById(R.id.noMore).getVisibility());
		assertEquals(2, ((ViewGroup) qf.findViewById(R.id.slider)).getChildCount());
		// The rules button opens the full-refund rules page with the title "规则".
		click(qf, R.id.guizeBtn);
		Intent rules = shadowOf(qf).getNextStartedActivity();
		assertEquals(Constants.QUAN_FAN_URL, rules.getStringExtra("url"));
		assertEquals("规则", rules.getStringExtra("title"));
		assertTrue(page(rules).contains("全返规则"));
		// 山水国画: its comments, the newest shown, and one of its five places booked.
		TestServer.logIn("13800000001", "123456");
		cells.get(3).performClick();
		ProductQFActivity detail = next(qf, ProductQFActivity.class);
		TestServer.await(() -> text(detail, R.id.title).equals("山水国画"));
		assertEquals("全返价：￥12,000", text(detail, R.id.price));
		assertEquals("下架日期：2027-06-30", text(detail, R.id.publis_date));
		assertEquals("张氏书画馆", text(detail, R.id.pageTitle));
		assertEquals("评论2条", text(detail, R.id.commentCount));
		assertEquals("请问可以议价吗？", text(detail, R.id.commentText));
		click(detail, R.id.chatBtn);
		Intent chat = shadowOf(detail).getNextStartedActivity();
		assertEquals(ChatUI.class.getName(), chat.getComponent().getClassName());
		assertEquals(240, chat.getIntExtra("userId", 0));
		assertEquals("在线咨询", chat.getStringExtra("nickname"));
		click(detail, R.id.buy_btn);
		ProductQFBookActivity book = next(detail, ProductQFBookActivity.class);
		assertEquals("山水国画", text(book, R.id.title));
		// One of the five places is booked, so four are left.
		assertEquals("已有1人预订，剩余4份", text(book, R.id.userCount));
		assertEquals("张藏家", text(book, R.id.user_name));
		assertEquals("13800000001", text(book, R.id.userPhone));
		((EditText) book.findViewById(R.id.remark)).setText("想看实物");
		click(book, R.id.submitTv);
		assertEquals("预订成功！您是第2位预订者，客服将尽快与您联系。", confirm(book));
		// Index 2, because the seed already holds two full-refund orders; sfid, proid and userId
		// are all 1 here.
		JSONObject order = orders("reimburse").getJSONObject(2);
		assertEquals(List.of(1, 1, 1, "张藏家", "13800000001", "想看实物"), List.of(order.getIntValue("sfid"),
				order.getIntValue("proid"), order.getIntValue("userId"), order.getString("contact"), order.getString("phone"), order.getString("remark")));
		// The totals count the booking, today's too.
		QFActivity again = Robolectric.buildActivity(QFActivity.class, qf.getIntent()).setup().get();
		TestServer.await(() -> text(again, R.id.rightTextView).equals("27200"));
		assertEquals("12000", text(again, R.id.leftTextView));
	}

	@Test
	public void investmentListDetailAndBooking() throws Exception {
		// Set before the list opens; the 0.3 price is checked below on the third row.
		server.store.seed.getJSONObject("invest").getJSONArray("items").getJSONObject(0).put("price", 0.3);
		TZActivity tz = openService("藏品投资", TZActivity.class);
		// Waits for three rows and for the single banner, which may arrive separately.
		TestServer.await(() -> rows(tz).getChildCount() == 3 && ((ViewGroup) tz.findViewById(R.id.slider)).getChildCount() == 1);
		View first = rows(tz).getChildAt(0);
		assertEquals("青花瓷瓶", text(first, R.id.product_name));
		assertEquals("8,000", text(first, R.id.lowestsaleprice));
		assertEquals("起投金额￥", text(first, R.id.lowestsalepriceTxt));
		assertEquals("24", text(first, R.id.timeLimit));
		assertEquals("10%", text(first, R.id.proportion));
		assertEquals(View.VISIBLE, first.findViewById(R.id.sell).getVisibility());
		View soldOut = rows(tz).getChildAt(1);
		// A sold-out row shows dashes in place of its price, and its sellOut marker.
		assertEquals("------", text(soldOut, R.id.lowestsaleprice));
		assertEquals("0.3", text(rows(tz).getChildAt(2), R.id.lowestsaleprice));
		assertEquals(View.VISIBLE, soldOut.findViewById(R.id.sellOut).getVisibility());
		// On this screen the rules link is leftTextView.
		click(tz, R.id.leftTextView);
		Intent rules = shadowOf(tz).getNextStartedActivity();
		assertEquals(Constants.TOUZI_URL, rules.getStringExtra("url"));
		assertTrue(page(rules).contains("投资规则"));
		// Its slider leads to the full-refund list.
		tapSlider(tz);
		assertEquals(QFActivity.class.getName(), started(tz));
		TestServer.logIn("13800000003", "123456");
		first.performClick();
		ProductTZActivity detail = next(tz, ProductTZActivity.class);
		// Tapping the first row passes its ipid, 3, to the detail screen.
		assertEquals(3, detail.getIntent().getIntExtra("ipid", 0));
		TestServer.await(() -> text(detail, R.id.title).equals("青花瓷瓶"));
		assertEquals("起投金额：￥8,000", text(detail, R.id.price));
		assertEquals("年化收益", text(detail, R.id.proportionTxt));
		assertEquals("投资期限(月)", text(detail, R.id.timeLimitTxt));
		assertEquals("釉色很正。", text(detail, R.id.commentText));
		click(detail, R.id.chatBtn);
		assertEquals(240, shadowOf(detail).getNextStartedActivity().getIntExtra("userId", 0));
		click(detail, R.id.buy_btn);
		ProductTZBookActivity book = next(detail, ProductTZBookActivity.class);
		// No bookings yet, four places left.
		assertEquals("已有0人预订，剩余4份", text(book, R.id.userCount));
		fill(book, "王先生", "13900000009");
		click(book, R.id.submitTv);
		assertEquals("预订成功！您是第1位预订者，客服将尽快与您联系。", confirm(book));
		// Index 1, after the one seeded investment order; the stored amount, 8000, equals the
		// minimum investment the row shows.
		JSONObject order = orders("invest").getJSONObject(1);
		assertEquals(List.of(3, 2, 3, "王先生", "13900000009", 8000L), List.of(order.getIntValue("ipid"),
				order.getIntValue("proid"), order.getIntValue("userId"), order.getString("contact"), order.getString("phone"), order.getLongValue("amount")));
	}

	@Test
	public void bookingNeedsLoginAndFilledFormAndAFreePlace() throws Exception {
		// A guest is sent to log in.
		ProductQFActivity guest = Robolectric.buildActivity(ProductQFActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ProductQFActivity.class).putExtra("proid", 8).putExtra("sfid", 4)).setup().get();
		TestServer.await(() -> text(guest, R.id.title).equals("翡翠挂件"));
		click(guest, R.id.buy_btn);
		// Buying while logged out shows a toast and opens the login screen.
		assertEquals("请您先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), started(guest));
		TestServer.logIn("13800000002", "123456");
		click(guest, R.id.buy_btn);
		ProductQFBookActivity book = next(guest, ProductQFBookActivity.class);
		// A name of only spaces counts as empty, and so does a phone of one space below.
		fill(book, "  ", "13800000002");
		click(book, R.id.submitTv);
		assertEquals("请输入联系人", ShadowToast.getTextOfLatestToast());
		fill(book, "李雅集", " ");
		click(book, R.id.submitTv);
		assertEquals("请输入联系方式", ShadowToast.getTextOfLatestToast());
		// Neither refused form stored an order; the two orders are the seeded ones.
		assertEquals(2, orders("reimburse").size());
		// Two places: the second booking takes the last; a third is refused, and the offer is sold out.
		for (int i = 1; i <= 2; i++) {
			// Each round builds a fresh form from the same intent without filling it; the
			// logged-in user's name and phone fill it, and the messages count this offer's bookers
			// from 1.
			ProductQFBookActivity form = Robolectric.buildActivity(ProductQFBookActivity.class, book.getIntent()).setup().get();
			click(form, R.id.submitTv);
			assertEquals("预订成功！您是第" + i + "位预订者，客服将尽快与您联系。", confirm(form));
		}
		fill(book, "李雅集", "13800000002");
		click(book, R.id.submitTv);
		// The third try on the first form: its progress dialog closes and no confirmation replaces
		// it, so it stays the latest dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		TestServer.await(() -> !progress.isShowing());
		assertEquals(progress, ShadowDialog.getLatestDialog());
		// 2 seeded + 2 booked; the refused third added none.
		assertEquals(4, orders("reimburse").size());
		// A reopened detail shows the sold-out label, and tapping it starts nothing.
		ProductQFActivity soldOut = Robolectric.buildActivity(ProductQFActivity.class, guest.getIntent()).setup().get();
		TestServer.await(() -> text(soldOut, R.id.buy_btn).equals("抢光了"));
		click(soldOut, R.id.buy_btn);
		assertNull(started(soldOut));
		// An investment offer sold out: its price is struck out and buying only tells so.
		ProductTZActivity tz = Robolectric.buildActivity(ProductTZActivity.class, new Intent(guest, ProductTZActivity.class)
				.putExtra("proid", 7).putExtra("ipid", 2)).setup().get();
		TestServer.await(() -> text(tz, R.id.buy_btn).equals("抢光了"));
		assertEquals("起投金额：￥------", text(tz, R.id.price));
		click(tz, R.id.buy_btn);
		assertEquals("抢光了", ShadowToast.getTextOfLatestToast());
		assertNull(started(tz));
	}

	/** The screen created and shown, without the looper run that would deliver an answer to it. */
	private static ActivityController<? extends Activity> unanswered(Intent intent) throws Exception {
		// The class is looked up from the intent's component so one helper serves any screen; the
		// looper is not idled, so replies wait in its queue.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.create().start().resume();
	}

	@Test
	public void detailsTappedBeforeTheirAnswerWaitAndLoadOnReturnWithTheirSlider() throws Exception {
		// Only sfid or ipid is passed; neither intent has a proid.
		Intent[] intents = {new Intent(RuntimeEnvironment.getApplication(), ProductQFActivity.class).putExtra("sfid", 4),
				new Intent(RuntimeEnvironment.getApplication(), ProductTZActivity.class).putExtra("ipid", 2)};
		for (Intent intent : intents) {
			ActivityController<? extends Activity> detail = unanswered(intent);
			Activity a = detail.get();
			// Share and more both need the answer: each only toasts and starts nothing.
			a.findViewById(R.id.shareBtn).performClick();
			a.findViewById(R.id.more_btn).performClick();
			assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(a).getNextStartedActivity());
			// Left before its answer came, the screen asks again on its return; its slider is built again too.
			detail.pause().stop().restart().resume();
			// Returning after leaving asks again, and this time the answer is delivered.
			TestServer.await(() -> !text(a, R.id.title).isEmpty());
			// Three seconds let the slider's delayed work run; a second leave and return must
			// rebuild the slider with its two banners.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			detail.pause().stop().restart().resume();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			assertEquals(View.VISIBLE, a.findViewById(R.id.slider).getVisibility());
			assertEquals(2, ((ViewGroup) a.findViewById(R.id.slider)).getChildCount());
		}
		// Even logged in, chat tapped before the answer starts nothing.
		TestServer.logIn("13800000002", "123456");
		for (Intent intent : intents) {
			Activity a = unanswered(intent).get();
			a.findViewById(R.id.chatBtn).performClick();
			assertNull(shadowOf(a).getNextStartedActivity());
		}
	}

	@Test
	public void bookingLeftBeforeItsAnswerShowsNoDialogAfter() throws Exception {
		TestServer.logIn("13800000002", "123456");
		Object[][] forms = {{ProductQFBookActivity.class, "reimburse"}, {ProductTZBookActivity.class, "invest"}};
		for (Object[] form : forms) {
			// Both sfid and ipid are set so one intent serves either form; the imgs and userCount
			// extras the forms read are given directly.
			ActivityController<? extends Activity> book = unanswered(new Intent(RuntimeEnvironment.getApplication(), (Class<?>) form[0])
					.putExtra("imgs", "/img/{0}p8a.png").putExtra("userCount", "").putExtra("sfid", 4).putExtra("ipid", 3));
			int before = orders((String) form[1]).size();
			// Submit, then back right away, so the screen is leaving before the reply comes.
			book.get().findViewById(R.id.submitTv).performClick();
			book.get().findViewById(R.id.backBtn).performClick();
			// Polls up to 500 × 20 ms = 10 s until the server has stored the order, so the reply
			// is on its way when the form is destroyed.
			for (int i = 0; i < 500 && orders((String) form[1]).size() == before; i++) {
				Thread.sleep(20);
			}
			book.pause().stop().destroy();
			// Gives the reply time to arrive, then delivers it; a NiftyDialogBuilder as the latest
			// dialog would mean the confirmation opened on a destroyed screen.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(ShadowDialog.getLatestDialog() instanceof NiftyDialogBuilder);
		}
	}

	@Test
	public void listsPageToTheEnd() throws Exception {
		JSONArray items = server.store.seed.getJSONObject("reimburse").getJSONArray("items");
		// Sixteen items, sfid 5 to 20, give twenty with the four seeded ones.
		for (int sfid = 5; sfid <= 20; sfid++) {
			items.add(JSONObject.parseObject("{\"sfid\":" + sfid + ",\"productId\":5,\"price\":100,\"places\":1}"));
		}
		QFActivity qf = openService("全返专区", QFActivity.class);
		// The first page shows 18 cells (six rows of three), and noMore stays hidden.
		TestServer.await(() -> cells(qf).size() == 18);
		assertEquals(View.GONE, qf.findViewById(R.id.noMore).getVisibility());
		click(qf, R.id.bt_load);
		// The button loads the last two; the twentieth cell is 山水国画, then noMore shows and the
		// moredata view hides.
		TestServer.await(() -> cells(qf).size() == 20);
		assertEquals("山水国画", text(cells(qf).get(19), R.id.product_name));
		assertEquals(View.VISIBLE, qf.findViewById(R.id.noMore).getVisibility());
		assertEquals(View.GONE, qf.findViewById(R.id.moredata).getVisibility());
		// Investment pages are 100 long: the button loads the second, scrolling to the bottom the third.
		items = server.store.seed.getJSONObject("invest").getJSONArray("items");
		// 201 items, ipid 4 to 204, plus the three seeded ones give 204 rows: pages of 100, 100
		// and 4.
		for (int ipid = 4; ipid <= 204; ipid++) {
			items.add(JSONObject.parseObject("{\"ipid\":" + ipid + ",\"productId\":5,\"price\":100,\"places\":1}"));
		}
		TabServiceActivity tab = serviceTab();
		service(tab, "藏品投资");
		// Built here rather than through next, so the controller is kept for the pause and resume
		// below.
		ActivityController<TZActivity> screen = Robolectric.buildActivity(TZActivity.class, shadowOf(tab).getNextStartedActivity()).setup();
		TZActivity tz = screen.get();
		TestServer.await(() -> rows(tz).getChildCount() == 100);
		// A page that fails with the server down brings the button back, and it asks for that page again.
		server = TestServer.down(() -> {
			click(tz, R.id.bt_load);
			TestServer.awaitToast(tz.getString(R.string.error));
			return null;
		});
		// The failed page brings the load button back, and the next click gets rows 101 to 200.
		assertEquals(View.VISIBLE, tz.findViewById(R.id.bt_load).getVisibility());
		click(tz, R.id.bt_load);
		TestServer.await(() -> rows(tz).getChildCount() == 200);
		ScrollView scroll = tz.findViewById(R.id.scrollview);
		// Idling lets layout run so the content's measured height is known, and that height is
		// where the scroll moves to, the bottom.
		shadowOf(Looper.getMainLooper()).idle();
		scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight());
		// The third page, cancelled by leaving the screen while it loads, is asked again on return.
		MotionEvent move = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10, 10, 0);
		// A move at the bottom asks for the next page; the pause and resume cancel that request,
		// and the second move asks for it again.
		scroll.dispatchTouchEvent(move);
		screen.pause().stop().restart().resume();
		scroll.dispatchTouchEvent(move);
		TestServer.await(() -> rows(tz).getChildCount() == 204);
		// The last of the 204 rows is 和田玉佩, and noMore shows once the final page is in.
		assertEquals("和田玉佩", text(rows(tz).getChildAt(203), R.id.product_name));
		assertEquals(View.VISIBLE, tz.findViewById(R.id.noMore).getVisibility());
	}
}
