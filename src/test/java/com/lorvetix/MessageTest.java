/*
 * Runs Robolectric tests of chat sessions, the chat screen, the web screen with its script bridge,
 * the forms and payment screen that bridge opens, and the six service pages, all against a stub
 * server. The tests check results both on screen and by reading the server's store directly. send
 * acts as the other phone by calling the server's JSON-RPC Login and SendMessage. deliver then
 * turns the pushes the server stored into the broadcasts the app listens for, and kept reads back
 * what each user still sees of a conversation. bridge calls the page's JavaScript interface by
 * reflection, and page and forResult open and follow the web screen.
 */
package com.lorvetix;

import static com.lorvetix.AccountTest.get;
import static com.lorvetix.AccountTest.next;
import static com.lorvetix.AccountTest.start;
import static com.lorvetix.LeaseTest.uploadFailsBothWays;
import static com.lorvetix.PublishTest.chooseType;
import static com.lorvetix.PublishTest.describe;
import static com.lorvetix.PublishTest.pick;
import static com.lorvetix.PublishTest.popup;
import static com.lorvetix.TestServer.awaitToast;
import static com.lorvetix.TestServer.click;
import static com.lorvetix.TestServer.text;
import static com.lorvetix.TestServer.toast;
import static com.lorvetix.TestServer.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.lorvetix.activity.ChatSessionActivity;
import com.lorvetix.activity.ChatUI;
import com.lorvetix.activity.HallActivity;
import com.lorvetix.activity.LoginActivity;
import com.lorvetix.activity.ProductActivity;
import com.lorvetix.activity.ProductActivityWeb;
import com.lorvetix.activity.PublishNews;
import com.lorvetix.activity.QiugouActivity;
import com.lorvetix.activity.TabMineActivity;
import com.lorvetix.activity.UiServiceBaozhenxiaoshou;
import com.lorvetix.activity.UiServiceCangpindingzhi;
import com.lorvetix.activity.UiServiceSanweizhanguan;
import com.lorvetix.activity.UiServiceWangshangpaimai;
import com.lorvetix.activity.UiServiceZaixianzhuangbiao;
import com.lorvetix.activity.UiServiceZhiyarongzi;
import com.lorvetix.activity.WebViewActivity;
import com.lorvetix.activity.WyhActivity;
import com.lorvetix.bean.Chat;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.engine.ChatEngine;
import com.lorvetix.stubserver.StubServer;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.ChatUtils;
import com.lorvetix.utils.Constants;
import com.pingplusplus.android.PaymentActivity;

import kankan.wheel.widget.WheelView;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCParams;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

/** Jobs 47-53: chat sessions, the chat, the web screen and its bridge's forms, the service pages. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	/**
	 * The running test's stub server; deliver, kept and the assertions read its store lists
	 * directly.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		// Hands the same instance to AccountTest's static field, so both classes refer to one
		// server.
		AccountTest.server = server;
		TestServer.cacheCategories();
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/**
	 * Uses the chat grid for a ChatUI and the session grid otherwise. The found view is either the
	 * grid itself or a pull-to-refresh wrapper, whose inner grid is taken. It then waits until the
	 * adapter exists and holds exactly count items, so callers use it both to fetch the grid and
	 * to wait for a reload, as grid(chat, 7) does after a pull.
	 */
	private static GridView grid(Activity a, int count) throws Exception {
		View view = a.findViewById(a instanceof ChatUI ? R.id.pull_refresh_grid_chat : R.id.pull_refresh_grid_session);
		GridView grid = view instanceof GridView ? (GridView) view : ((PullToRefreshGridView) view).getRefreshableView();
		TestServer.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
		return grid;
	}

	/**
	 * Builds row i afresh with no recycled view, so text read from it follows the adapter's
	 * current data and not a laid-out child.
	 */
	private static View row(GridView grid, int i) {
		return grid.getAdapter().getView(i, null, grid);
	}

	/**
	 * Collects each Chat's content in adapter order; in the chat test index 0 is the oldest
	 * message loaded.
	 */
	private static List<String> said(GridView grid) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			list.add(((Chat) grid.getAdapter().getItem(i)).getContent());
		}
		return list;
	}

	/** What the other phone does: logs in and sends the message. */
	private static void send(String phone, int to, String text) throws Exception {
		// Goes through the real endpoint at Constants.URL rather than the store, so the server's
		// own Login and SendMessage handling runs, including the push that deliver later sends on.
		org.json.JSONObject login = new org.json.JSONObject().put("UserName", phone).put("Password", "123456");
		JSONRPCClient client = JSONRPCClient.create(Constants.URL, JSONRPCParams.Versions.VERSION_2);
		// The authKey from the Login result authorises SendMessage; a login with no result object
		// makes getJSONObject throw, failing the test.
		String key = client.callJSONObject("Login", login).getJSONObject("result").getString("authKey");
		client.callJSONObject("SendMessage", new org.json.JSONObject().put("authKey", key).put("receiverId", to).put("contentMsg", text));
	}

	/** Delivers what the server pushed to the user, as JPush broadcasts a custom message. */
	private void deliver(int userId) {
		// Only pushes for userId are broadcast, each with its stored message text as the
		// custom-message extra.
		for (Object o : server.store.list("pushes")) {
			if (((JSONObject) o).getIntValue("userId") == userId) {
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
						.putExtra(JPushInterface.EXTRA_MESSAGE, ((JSONObject) o).getString("message")));
			}
		}
		// The whole list is cleared, pushes for other users included, so a later deliver never
		// sends the same ones again. Idling then runs the receivers and UI updates before the
		// caller asserts.
		server.store.list("pushes").clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The messages of the conversation the user still sees. */
	private List<String> kept(int userId, int other) {
		List<String> list = new ArrayList<String>();
		for (Object o : server.store.list("chats")) {
			JSONObject chat = (JSONObject) o;
			// A chat belongs to the pair when its ids sum to userId plus other and one of them is
			// userId. With users 1 and 3 the sum is 4, so only 1-to-3 or 3-to-1 chats match.
			// hiddenFor holds users who deleted the chat, so a message one side deleted still
			// counts for the other.
			if (chat.getIntValue("senderId") + chat.getIntValue("receiverId") == userId + other
					&& (chat.getIntValue("senderId") == userId || chat.getIntValue("receiverId") == userId)
					&& !chat.getJSONArray("hiddenFor").contains(userId)) {
				list.add(chat.getString("content"));
			}
		}
		return list;
	}

	private static ChatSessionActivity sessions() throws Exception {
		// Opens the session list from the mine tab the way a user would.
		TabMineActivity mine = start(TabMineActivity.class);
		click(mine, R.id.msgSession);
		return next(mine, ChatSessionActivity.class);
	}

	@Test
	public void sessionsShowTheLastMessageUnreadBadgesAndDelete() throws Exception {
		TestServer.logIn("13800000001", "123456");
		TabMineActivity mine = start(TabMineActivity.class);
		click(mine, R.id.msgSession);
		ChatSessionActivity sessions = next(mine, ChatSessionActivity.class);
		// User 1 has two conversations; row 0 is the one whose click later carries userId 2.
		GridView grid = grid(sessions, 2);
		assertEquals("李雅集", text(row(grid, 0), R.id.userName));
		assertEquals("好的，周末去展馆看看。", text(row(grid, 0), R.id.lastMsg));
		// Row 1 starts with nothing unread, so its badge is invisible.
		assertEquals(View.INVISIBLE, row(grid, 1).findViewById(R.id.unReadTV).getVisibility());
		// 王收藏 writes twice: the row's badge and the mine tab's count rise.
		send("13800000003", 1, "照片已发您邮箱。");
		send("13800000003", 1, "请查收。");
		// Both messages reach user 1 as pushes, so the row badge and the mine tab's total each
		// read 2.
		deliver(1);
		assertEquals("2", text(row(grid, 1), R.id.unReadTV));
		assertEquals("2", text(mine.getWindow().getDecorView(), R.id.unreadTV));
		row(grid, 1).findViewById(R.id.trash).performClick();
		// Trash hides every message of the 1–3 conversation for user 1 only. User 3 still sees
		// three messages: the one that was there plus the two just sent.
		TestServer.await(() -> kept(1, 3).isEmpty());
		assertEquals(1, grid.getAdapter().getCount());
		// Clearing the conversation also drops its unread count, leaving zero over all sessions.
		assertEquals(0, ChatUtils.countAllUnread(mine));
		assertEquals(3, kept(3, 1).size());
		// A newly opened session list loads just one conversation, so the delete reached the
		// server.
		grid(sessions(), 1);
		grid.performItemClick(null, 0, 0);
		// Clicking row 0 starts the chat with the partner's id and nickname as extras.
		Intent chat = shadowOf(sessions).getNextStartedActivity();
		assertEquals(2, chat.getIntExtra("userId", 0));
		assertEquals("李雅集", chat.getStringExtra("nickname"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void chatPagesBackSendsCopiesDeletesAndShowsPushedMessages() throws Exception {
		UserInfo me = TestServer.logIn("13800000001", "123456");
		ChatSessionActivity sessions = sessions();
		grid(sessions, 2).performItemClick(null, 0, 0);
		ChatUI chat = next(sessions, ChatUI.class);
		assertEquals("李雅集", text(chat.getWindow().getDecorView(), R.id.userName_r));
		// The first page holds five messages; the pull below adds two older ones at the start,
		// giving seven.
		GridView grid = grid(chat, 5);
		assertEquals("是哪位画家的作品？", said(grid).get(0));
		assertEquals("好的，周末去展馆看看。", said(grid).get(4));
		assertEquals(R.id.chatText, row(grid, 4).findViewById(R.id.chatText).getId());
		// Pulling down (the library's call when a pull is let go) loads the two older messages before them.
		PullToRefreshGridView pull = chat.findViewById(R.id.pull_refresh_grid_chat);
		// The library keeps this listener in a private field, so it is read by reflection and
		// called directly in place of a finished pull gesture.
		Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		listener.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener2<GridView>) listener.get(pull)).onPullDownToRefresh(pull);
		grid(chat, 7);
		assertEquals("您好，您馆里的山水国画还在吗？", said(grid).get(0));
		// An empty message is not sent.
		type(chat, R.id.msgEditText, "   ");
		click(chat, R.id.sendMessageBtn);
		type(chat, R.id.msgEditText, "周六上午我在馆里。");
		click(chat, R.id.sendMessageBtn);
		// Seven earlier messages plus the new one make eight on the server. The text field is then
		// cleared and the row is appended locally.
		TestServer.await(() -> kept(2, 1).size() == 8);
		assertEquals("周六上午我在馆里。", kept(2, 1).get(7));
		assertEquals("", text(chat.getWindow().getDecorView(), R.id.msgEditText));
		assertEquals(8, grid.getAdapter().getCount());
		// Long-press a bubble: copy, then delete (for this user only).
		row(grid, 0).findViewById(R.id.chatText).performLongClick();
		popup().findViewById(R.id.take_photo).performClick();
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("您好，您馆里的山水国画还在吗？", clipboard.getText().toString());
		row(grid, 0).findViewById(R.id.chatText).performLongClick();
		popup().findViewById(R.id.choose_photo).performClick();
		// The delete hides the message for user 1 only. User 1's view drops to seven while user 2
		// keeps eight, and the grid's first row becomes the next message.
		TestServer.await(() -> kept(1, 2).size() == 7);
		assertFalse(kept(1, 2).contains("您好，您馆里的山水国画还在吗？"));
		assertEquals(8, kept(2, 1).size());
		assertEquals("在的，欢迎来看。", said(grid).get(0));
		// The partner's pushed reply shows at once and is not counted unread.
		send("13800000002", 1, "好，到时见。");
		// The pushed reply is appended as row 7 while the chat is open, and an open chat keeps it
		// off the unread count.
		deliver(1);
		assertEquals("好，到时见。", said(grid).get(7));
		assertEquals(0, ChatUtils.countAllUnread(chat));
		// Deleting that reply, not yet reloaded, leaves the message sent before it.
		row(grid, 7).findViewById(R.id.chatText).performLongClick();
		popup().findViewById(R.id.choose_photo).performClick();
		// The reply came only from the push, not from a reload; deleting it removes the row
		// locally, leaving seven rows with the sent message last.
		assertEquals(7, grid.getAdapter().getCount());
		assertEquals("周六上午我在馆里。", said(grid).get(6));
		// A message the server never gets is not reported sent.
		TestServer.stop();
		// With the server stopped, sendMessage must return false rather than report the message
		// sent.
		assertFalse(new ChatEngine().sendMessage(me, 2, "还在吗？"));
	}

	@Test
	public void chatFromAProductOffersTheGreeting() throws Exception {
		TestServer.logIn("13800000003", "123456");
		ProductActivity product = Robolectric.buildActivity(ProductActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("proid", 1)).setup().get();
		// Waits for the product title because the greeting embeds it.
		TestServer.await(() -> text(product.getWindow().getDecorView(), R.id.title).length() > 0);
		click(product, R.id.chatBtn);
		ChatUI chat = next(product, ChatUI.class);
		// The chat with user 1 already holds one message before the greeting.
		grid(chat, 1);
		// The greeting wraps the shown title in fixed text. The dialog must show exactly that, and
		// confirming it stores it as a chat from user 3 to user 1.
		String hello = "您好，我对藏品【" + text(product.getWindow().getDecorView(), R.id.title) + "】感兴趣，想详细了解。";
		TestServer.await(() -> ShadowDialog.getLatestDialog() != null);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals(hello, text(dialog, R.id.msg));
		dialog.findViewById(com.gitonway.lee.niftymodaldialogeffects.lib.R.id.button1).performClick();
		TestServer.await(() -> kept(3, 1).contains(hello));
	}

	/** The web screen of the mine tab's link, its page loaded (started, as the WebView tells its client). */
	private static WebViewActivity page(int link) throws Exception {
		TabMineActivity mine = start(TabMineActivity.class);
		click(mine, link);
		WebViewActivity web = next(mine, WebViewActivity.class);
		// Calls onPageStarted by hand with the URL last loaded, so whatever the screen does when a
		// page starts has run before the test goes on.
		shadowOf(web(web)).getWebViewClient().onPageStarted(web(web), shadowOf(web(web)).getLastLoadedUrl(), null);
		return web;
	}

	private static WebView web(Activity a) {
		// The WebView sits inside a pull-to-refresh wrapper, and the shadow calls need the inner
		// view.
		return ((PullToRefreshWebView) a.findViewById(R.id.pull_refresh_webview)).getRefreshableView();
	}

	/** The screen the activity started for a result, once it has. */
	private static IntentForResult forResult(Activity a, String screen) throws Exception {
		List<IntentForResult> started = new ArrayList<IntentForResult>();
		// Each poll takes the next intent started for a result, which consumes it. Entries go to
		// the front, so started.get(0) is the one whose class matched when the wait ended, and
		// earlier screens are skipped.
		TestServer.await(() -> {
			IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
			if (next != null) {
				started.add(0, next);
			}
			return next != null && next.intent.getComponent().getClassName().equals(screen);
		});
		return started.get(0);
	}

	/** Calls the page's bridge as the page's script would, then lets the screen handle it. */
	private static Object bridge(Activity a, String name, Object... args) throws Exception {
		// The interface is registered under the name native, matching the native.openQiugou() call
		// the page contains.
		Object js = shadowOf(web(a)).getJavascriptInterface("native");
		for (Method method : js.getClass().getMethods()) {
			// Matches on name and argument count only, so the first overload with that count is
			// used. Boxed arguments such as 2 or 1200 unbox to int parameters through reflection.
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				Object result = method.invoke(js, args);
				// Idling runs whatever the bridge method posted to the main thread before the
				// result is returned.
				shadowOf(Looper.getMainLooper()).idle();
				return result;
			}
		}
		// A name with no matching method fails the test, naming the method.
		throw new AssertionError(name);
	}

	@Test
	public void theWebScreenLoadsItsPageAndTheBridgeWorks() throws Exception {
		TestServer.logIn("13800000001", "123456");
		WebViewActivity web = page(R.id.qiugouView);
		String url = shadowOf(web(web)).getLastLoadedUrl();
		// The mine tab's request link loads the user's requests URL, and that page calls the
		// bridge to open the request form.
		assertEquals(Constants.woDeQiuGouURL(web), url);
		assertTrue(get(url).contains("native.openQiugou()"));
		assertEquals("我的求购", text(web.getWindow().getDecorView(), R.id.title));
		// getKey returns the login key, which the store maps back to user 1's phone.
		assertEquals(server.store.userOrNull((String) bridge(web, "getKey")).getString("phone"), "13800000001");
		bridge(web, "setWebTitle", "求购");
		assertEquals("求购", text(web.getWindow().getDecorView(), R.id.title));
		// The title button: a link, a script, share, hidden.
		bridge(web, "setTitleButtonLink", "大厅", Constants.IP + "/m/QiuGou");
		assertEquals("大厅", text(web.getWindow().getDecorView(), R.id.rightButton));
		click(web, R.id.rightButton);
		assertEquals(Constants.IP + "/m/QiuGou", shadowOf(web(web)).getLastLoadedUrl());
		bridge(web, "setTitleButtonScript", "刷新", "location.reload()");
		click(web, R.id.rightButton);
		assertEquals("javascript:location.reload()", shadowOf(web(web)).getLastLoadedUrl());
		bridge(web, "setTitleButtonShare", "求购", url, "");
		click(web, R.id.rightButton);
		// The chooser's wrapped intent carries text ending in the URL; the pattern strips
		// everything up to the last space.
		assertEquals(url, ((Intent) shadowOf(web).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
				.getStringExtra(Intent.EXTRA_TEXT).replaceAll(".* ", ""));
		bridge(web, "setTitleButtonHide");
		assertEquals(View.GONE, web.findViewById(R.id.rightButton).getVisibility());
		// tel: dials, scdx: opens the hall or the product, any other link loads in place.
		shadowOf(web(web)).getWebViewClient().shouldOverrideUrlLoading(web(web), "tel:13800000100");
		// tel: starts an activity with that data. scdx open links start HallActivity with hallId
		// or ProductActivityWeb with proid taken from the query.
		assertEquals("tel:13800000100", shadowOf(web).getNextStartedActivity().getDataString());
		shadowOf(web(web)).getWebViewClient().shouldOverrideUrlLoading(web(web), "scdx://open?name=hall&id=2");
		assertEquals("2", String.valueOf(next(web, HallActivity.class).getIntent().getExtras().get("hallId")));
		shadowOf(web(web)).getWebViewClient().shouldOverrideUrlLoading(web(web), "scdx://open?name=product&id=3");
		assertEquals(3, next(web, ProductActivityWeb.class).getIntent().getIntExtra("proid", 0));
		shadowOf(web(web)).getWebViewClient().shouldOverrideUrlLoading(web(web), Constants.IP + "/m/QiuGou");
		assertEquals(Constants.IP + "/m/QiuGou", shadowOf(web(web)).getLastLoadedUrl());
		// A key other than back (volume) is left to the system.
		assertFalse(web.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Back: the steps the page set, else the page history, else the screen closes.
		bridge(web, "setGoBackStep", 2);
		bridge(web, "goBack");
		// goBack uses up the steps the page set, leaving goBackStep at 0, and the screen stays
		// open.
		assertEquals(0, web.goBackStep);
		assertFalse(web.isFinishing());
		shadowOf(web(web)).setCanGoBack(true);
		click(web, R.id.backBtn);
		// With history, back goes back in the WebView once; without history, the same button
		// finishes the screen.
		assertEquals(1, shadowOf(web(web)).getGoBackInvocations());
		shadowOf(web(web)).setCanGoBack(false);
		click(web, R.id.backBtn);
		assertTrue(web.isFinishing());
		// login(): the login screen, then the page's callback.
		WebViewActivity again = page(R.id.qiugouView);
		// login takes a script to run on return; a RESULT_OK from the login screen runs it as a
		// javascript: URL.
		bridge(again, "login", "reload()");
		IntentForResult login = forResult(again, LoginActivity.class.getName());
		shadowOf(again).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertEquals("javascript:reload()", shadowOf(web(again)).getLastLoadedUrl());
	}

	@Test
	public void paymentIsNeverPaidUnlessATestSaysSo() throws Exception {
		TestServer.logIn("13800000001", "123456");
		WebViewActivity web = page(R.id.tejia_ll);
		// The arguments are channel, amount, order number, success URL, failure URL and the script
		// run when payment does not succeed.
		bridge(web, "pingpp", "wx", 1200, "A1001", Constants.IP + "/m/Pay/Ok", Constants.IP + "/m/Pay/Fail", "payCancelled()");
		IntentForResult pay = forResult(web, "com.lorvetix.wxapi.WXPayEntryActivity");
		JSONObject charge = JSONObject.parseObject(pay.intent.getStringExtra(PaymentActivity.EXTRA_CHARGE));
		assertEquals("wx 1200 A1001 false", charge.get("channel") + " " + charge.get("amount") + " " + charge.get("order_no") + " "
				+ charge.get("paid"));
		// The server stores an unpaid charge for these values, and the intent to the payment
		// screen carries the same charge as JSON.
		assertEquals(charge.getString("id"), server.store.list("charges").getJSONObject(0).getString("id"));
		// The app starts its WeChat-pay entry: the manifest's alias of the payment screen.
		assertEquals(PaymentActivity.class.getName(), web.getPackageManager().resolveActivity(pay.intent, 0).activityInfo.targetActivity);
		PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, pay.intent).setup().get();
		assertTrue(payment.isFinishing());
		// The payment screen finishes at once, and its result code and intent are handed back to
		// the web screen by hand.
		shadowOf(web).receiveResult(pay.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		// With no answer queued, payment fails: a toast is shown, the cancel script runs and the
		// charge stays unpaid.
		assertEquals("未安装支付程序", toast());
		assertEquals("javascript:payCancelled()", shadowOf(web(web)).getLastLoadedUrl());
		assertFalse(server.store.list("charges").getJSONObject(0).getBooleanValue("paid"));
		// Only the test's own call makes one payment answer success: the page of success loads.
		PaymentActivity.answerNext("success");
		payment = Robolectric.buildActivity(PaymentActivity.class, pay.intent).setup().get();
		shadowOf(web).receiveResult(pay.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		// The success URL is loaded only after the looper is moved on five seconds.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertEquals(Constants.IP + "/m/Pay/Ok", shadowOf(web(web)).getLastLoadedUrl());
		payment = Robolectric.buildActivity(PaymentActivity.class, pay.intent).setup().get();
		assertEquals("invalid", shadowOf(payment).getResultIntent().getStringExtra("pay_result"));
		// No charge server: the error is shown and the page stays usable.
		TestServer.stop();
		// With the server stopped, creating the charge fails; an alert whose message begins with
		// the request-error text appears, and the WebView is not destroyed.
		bridge(web, "pingpp", "wx", 1200, "A1002", Constants.IP + "/m/Pay/Ok", Constants.IP + "/m/Pay/Fail", "payCancelled()");
		TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("请求出错"));
		assertFalse(shadowOf(web(web)).wasDestroyCalled());
	}

	@Test
	public void publishNewsFromMyNewsPage() throws Exception {
		// No login here, so the page served asks for one; openKuaiXun still opens PublishNews,
		// which shows its login form first.
		WebViewActivity web = page(R.id.publishNewsBtn_ll);
		assertTrue(get(shadowOf(web(web)).getLastLoadedUrl()).contains("请先登录"));
		bridge(web, "openKuaiXun");
		PublishNews news = next(web, PublishNews.class);
		assertEquals("请先登录", toast());
		type(news, R.id.username_et, "13800000001");
		type(news, R.id.password_et, "123456");
		click(news, R.id.btnLogin);
		// Logging in inside the form makes main_page visible.
		TestServer.await(() -> news.findViewById(R.id.main_page).getVisibility() == View.VISIBLE);
		// Publish checks fields in order, title then content, with a toast for each one missing.
		click(news, R.id.publish_btn);
		assertEquals("请填写标题", toast());
		type(news, R.id.product_name, "张氏书画馆春季新品");
		click(news, R.id.publish_btn);
		assertEquals("请填写内容", toast());
		describe(news, "本馆新到近现代书画二十余幅。");
		// pick returns how many images were taken; this form allows one, so a further add is
		// refused.
		assertEquals(1, pick(news, 1));
		click(news, R.id.add_img);
		assertEquals("最多上传1张照片", toast());
		click(news, R.id.publish_btn);
		awaitToast("请等待审核");
		assertTrue(news.isFinishing());
		// Index 1, as the store already holds one post before this one.
		JSONObject post = server.store.list("posts").getJSONObject(1);
		assertEquals("1 88 张氏书画馆春季新品 本馆新到近现代书画二十余幅。", post.get("userId") + " " + post.get("classId") + " "
				+ post.get("title") + " " + post.get("content"));
		// Removing the {0} placeholder from the stored image name gives the key of the uploaded
		// file in the server's files.
		assertTrue(server.store.files.containsKey(post.getString("img").replace("{0}", "")));
		String page = get(Constants.woDeKuaiXunURL(news));
		// The user's news page lists the new post with its date and a pending status.
		assertTrue(page, page.contains("张氏书画馆春季新品（" + post.getString("date") + "，待审核）"));
		// With the server gone, or a page that is no JSON answering, the image upload fails and the form is given back.
		PublishNews again = Robolectric.buildActivity(PublishNews.class, new Intent(web, PublishNews.class)).setup().get();
		type(again, R.id.product_name, "张氏书画馆夏季新品");
		describe(again, "新到扇面十幅。");
		pick(again, 1);
		uploadFailsBothWays(again);
	}

	@Test
	public void aPurchaseRequestFromMyRequestsPage() throws Exception {
		TestServer.logIn("13800000001", "123456");
		// Adds four root categories for the type wheels; their order sets the wheel positions
		// chooseType and the wheels below select.
		TestServer.addRoots(122, 123, 132, 124);
		WebViewActivity web = page(R.id.qiugouView);
		bridge(web, "openQiugou");
		IntentForResult open = forResult(web, QiugouActivity.class.getName());
		QiugouActivity qiugou = Robolectric.buildActivity(QiugouActivity.class, open.intent).setup().get();
		click(qiugou, R.id.publish_btn);
		assertEquals("请填写求购标题", toast());
		type(qiugou, R.id.product_name, "求购清代紫砂壶");
		click(qiugou, R.id.publish_btn);
		assertEquals("请选择求购类型", toast());
		// A root with no child categories picks nothing.
		chooseType(qiugou, 4, 0);
		click(qiugou, R.id.publish_btn);
		assertEquals("请选择求购类型", toast());
		click(qiugou, R.id.product_type);
		((WheelView) popup().findViewById(R.id.country)).setCurrentItem(2);
		((WheelView) popup().findViewById(R.id.city)).setCurrentItem(1);
		// These wheel positions lead to prodClassId 32 in the stored request.
		popup().findViewById(R.id.button_ok).performClick();
		click(qiugou, R.id.publish_btn);
		assertEquals("请填写求购描述", toast());
		type(qiugou, R.id.product_info, "名家款，品相好。");
		click(qiugou, R.id.button_pick_photo_pop);
		assertTrue(popup().findViewById(R.id.choose_photo) != null);
		click(qiugou, R.id.publish_btn);
		awaitToast("请等待审核");
		// Index 2, as two requests exist before this one.
		JSONObject request = server.store.list("requirements").getJSONObject(2);
		assertEquals("1 32 求购清代紫砂壶 名家款，品相好。", request.get("userId") + " " + request.get("prodClassId") + " "
				+ request.get("title") + " " + request.get("requireContent"));
		// Back on the page, it reloads and lists the request.
		shadowOf(web).receiveResult(open.intent, shadowOf(qiugou).getResultCode(), null);
		String url = shadowOf(web(web)).getLastLoadedUrl();
		assertEquals(Constants.woDeQiuGouURL(web), url);
		assertTrue(get(url).contains("求购清代紫砂壶（紫砂，待审核，供货0条）"));
		// An upload that fails closes the progress dialog.
		QiugouActivity again = Robolectric.buildActivity(QiugouActivity.class, open.intent).setup().get();
		type(again, R.id.product_name, "求购玉璧");
		chooseType(again, 3, 0);
		type(again, R.id.product_info, "汉代。");
		pick(again, R.id.button_pick_photo_pop, 1, ".jpg");
		uploadFailsBothWays(again);
	}

	@Test
	public void anOfferForARequestOfTheHall() throws Exception {
		TestServer.logIn("13800000001", "123456");
		WebViewActivity web = page(R.id.qiugouView);
		// Loads the hall URL in the WebView and fetches the same page directly; its link calls
		// openWyh with 1 and 31, which become the offer's requireId and prodClassId.
		web(web).loadUrl(Constants.IP + "/m/QiuGou");
		String hall = get(Constants.IP + "/m/QiuGou");
		assertTrue(hall, hall.contains("求购清代青花瓷瓶（青花瓷）<br>品相完好，有传承者优先。 <a href=\"javascript:native.openWyh(1,31)\">我有货</a>"));
		bridge(web, "openWyh", 1, 31);
		WyhActivity wyh = next(web, WyhActivity.class);
		// Each press with a field missing shows the next message in order, and the matching field
		// is then filled. The last message, for photos, has no field, so ids is one entry shorter.
		String[] fields = {"请输入标题", "请输入尺寸", "请填写藏品描述", "请填写藏品参考价", "请至少选择上传一张照片"};
		int[] ids = {R.id.product_name, R.id.product_size, R.id.product_info, R.id.product_price};
		String[] values = {"清乾隆青花缠枝莲纹瓶", "高32cm", "传承有序，品相完好。", "86000"};
		for (int i = 0; i < fields.length; i++) {
			click(wyh, R.id.publish_btn);
			assertEquals(fields[i], toast());
			if (i < ids.length) {
				type(wyh, ids[i], values[i]);
			}
		}
		pick(wyh, 2);
		click(wyh, R.id.publish_btn);
		awaitToast("请等待审核");
		assertTrue(wyh.isFinishing());
		JSONObject offer = server.store.list("offers").getJSONObject(0);
		assertEquals("1 1 31 清乾隆青花缠枝莲纹瓶 高32cm 86000", offer.get("userId") + " " + offer.get("requireId") + " "
				+ offer.get("prodClassId") + " " + offer.get("prodName") + " " + offer.get("prodSize") + " " + offer.get("prodPrice"));
		// Two photos were picked, and their names are joined with | in prodImgsArr.
		assertEquals(2, offer.getString("prodImgsArr").split("\\|").length);
		// Logged in as user 2, the requests page shows that request with one offer.
		TestServer.logIn("13800000002", "123456");
		assertTrue(get(Constants.woDeQiuGouURL(wyh)).contains("求购清代青花瓷瓶（青花瓷，已通过，供货1条）"));
		// An offer needs an open request.
		TestServer.logIn("13800000001", "123456");
		// Built without the request extras, so the server answers busy and the offer count stays
		// at one.
		WyhActivity none = Robolectric.buildActivity(WyhActivity.class, new Intent(wyh, WyhActivity.class)).setup().get();
		for (int i = 0; i < ids.length; i++) {
			type(none, ids[i], values[i]);
		}
		pick(none, 1);
		click(none, R.id.publish_btn);
		awaitToast("服务器忙，请稍后重试!");
		assertEquals(1, server.store.list("offers").size());
		// A photo whose path has no dot is taken; an upload that fails closes the progress dialog.
		pick(none, R.id.add_img, 1, "");
		uploadFailsBothWays(none);
	}

	@Test
	public void theSixServicePagesOpen() {
		Class<?>[] pages = {UiServiceBaozhenxiaoshou.class, UiServiceCangpindingzhi.class, UiServiceSanweizhanguan.class,
				UiServiceWangshangpaimai.class, UiServiceZaixianzhuangbiao.class, UiServiceZhiyarongzi.class};
		String[] titles = {"保真销售", "藏品定制", "三维展馆", "网上拍卖", "在线装裱", "质押融资"};
		for (int i = 0; i < pages.length; i++) {
			// Builds each page and searches its whole view tree for the page's title text.
			Activity page = Robolectric.buildActivity(pages[i].asSubclass(Activity.class)).setup().get();
			assertTrue(titles[i], find(page.getWindow().getDecorView(), titles[i]));
		}
	}

	/**
	 * Depth-first search for any TextView whose text contains the string; for a view that is not a
	 * ViewGroup the instanceof check ends the loop at once.
	 */
	private static boolean find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			if (find(((android.view.ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
