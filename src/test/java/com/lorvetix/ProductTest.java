/*
 * Robolectric tests drive the product detail screens and the screens they lead to against a stub
 * server that is started before each test and stopped after it. Each test builds an activity,
 * clicks its views, and then checks the texts shown, the intents started and the rows in the
 * server's store. A detail screen is reached through a host screen's jumpDetail, the same path a
 * link code takes. The helpers read the intent a screen started and build the next screen from it.
 * The store is read under its lock to check server effects, and answers that arrive later are
 * waited for with TestServer.await rather than assumed to be there.
 */
package com.lorvetix;

import static com.lorvetix.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lorvetix.activity.BuyActivity;
import com.lorvetix.activity.ChatUI;
import com.lorvetix.activity.CommentActivity;
import com.lorvetix.activity.ContactUs;
import com.lorvetix.activity.GalleryUrlActivity;
import com.lorvetix.activity.HallActivity;
import com.lorvetix.activity.LaunchUI;
import com.lorvetix.activity.LoginActivity;
import com.lorvetix.activity.MyFaveProductActivity;
import com.lorvetix.activity.ProductActivity;
import com.lorvetix.activity.ProductActivityWeb;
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
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;

/** Jobs 12-18: a product's detail, favourites, comments, gallery, contact and buy screens. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {

	/**
	 * The server of the running test; tests change its store directly to set up data and read it
	 * to check what requests changed.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// The returned server is kept so the tests and the favourite helper can reach its store.
		server = TestServer.start();
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/** The intent of the screen the activity started last, which must be of the type. */
	private static Intent started(Activity from, Class<? extends Activity> type) {
		// getNextStartedActivity consumes an intent on each call, so two calls never return the
		// same one; it gives null when no intent is left, and the getComponent call below then
		// throws before the assertion runs.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Class names are compared, so a screen started for the wrong type fails here with both
		// names in the message.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The screen the activity started last, built and shown. */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		// setup runs create, start, resume and visible, so the controller holds a shown activity
		// whose views can be clicked at once.
		return Robolectric.buildActivity(type, started(from, type)).setup();
	}

	/** The product opened by its link code (BaseActivity.jumpDetail, as a banner does), once loaded. */
	private static ActivityController<ProductActivity> product(int id) throws Exception {
		// ContactUs serves only as a host activity here: jumpDetail is called on it to start the
		// detail screen the way a link code does.
		ContactUs host = Robolectric.buildActivity(ContactUs.class).setup().get();
		// The code is the letter p followed by the id, so product 1 gives "p1".
		host.jumpDetail("p" + id);
		ActivityController<ProductActivity> product = next(host, ProductActivity.class);
		// The chat button becoming visible is taken as the sign that the detail has loaded; the
		// tests that read the title or price right after this depend on this wait.
		TestServer.await(() -> product.get().findViewById(R.id.chatBtn).getVisibility() == View.VISIBLE);
		return product;
	}

	/**
	 * True when at least one favourite row pairs this user with this product; any number of
	 * matching rows counts the same.
	 */
	private boolean favourite(int userId, int productId) {
		// The store is locked while its list is walked, so the walk cannot overlap other code that
		// holds the same lock.
		synchronized (server.store) {
			for (Object o : server.store.list("productFavs")) {
				JSONObject f = (JSONObject) o;
				if (f.getIntValue("userId") == userId && f.getIntValue("productId") == productId) {
					return true;
				}
			}
			return false;
		}
	}

	@Test
	public void detailShowsTheProductAndItsNewestComment() throws Exception {
		// Product 1 has two comments; the detail shows the count, only one comment, and a link to
		// the full list.
		ProductActivity p = product(1).get();
		assertEquals("山水国画", text(p, R.id.title));
		assertEquals("张氏书画馆", text(p, R.id.pageTitle));
		assertEquals("参考价：￥12,000", text(p, R.id.price));
		assertEquals("尺寸：68×136cm", text(p, R.id.size_tv));
		assertEquals("评论2条", text(p, R.id.commentCount));
		assertEquals("李雅集", text(p, R.id.user_name));
		assertEquals("请问可以议价吗？", text(p, R.id.commentText));
		assertEquals("查看全部评论", text(p, R.id.more_btn));
		// A price with a fraction shows it to the cent, with its leading zero.
		server.store.find("products", "id", 2).put("lowestsaleprice", 0.3);
		// Product 2's price is changed in the store before it is opened, so the new value 0.3 is
		// what the detail loads and formats.
		assertEquals("参考价：￥0.3", text(product(2).get(), R.id.price));
	}

	@Test
	public void favouriteIsSeenAndRemovedInMyFavourites() throws Exception {
		// This login is the user stored with id 3, which is the id the favourite(3, ...) checks
		// look for.
		TestServer.logIn("13800000003", "123456");
		ProductActivity p = product(1).get();
		// The click sends the request, and the store is polled until the row for user 3 and
		// product 1 shows up.
		p.findViewById(R.id.favorBtn).performClick();
		TestServer.await(() -> favourite(3, 1));
		MyFaveProductActivity fave = Robolectric.buildActivity(MyFaveProductActivity.class).setup().get();
		GridView cells = ((PullToRefreshGridView) fave.findViewById(R.id.pull_refresh_grid_product)).getRefreshableView();
		// Two cells: the new favourite, plus user 3's favourite on product 2, which is still there
		// at the end.
		TestServer.await(() -> cells.getAdapter().getCount() == 2);
		View first = cells.getAdapter().getView(0, null, cells);
		assertEquals("山水国画", ((TextView) first.findViewById(R.id.prod_title)).getText().toString());
		// performItemClick passes the cell's view, position and id as a real tap does, and the
		// detail it starts must carry product 1 under proid.
		cells.performItemClick(first, 0, cells.getAdapter().getItemId(0));
		assertEquals(1, started(fave, ProductActivity.class).getIntExtra("proid", 0));

		// Edit mode shows the tick boxes; getView builds the first cell again, and that cell's box
		// is clicked to mark it.
		fave.findViewById(R.id.editBtn).performClick();
		cells.getAdapter().getView(0, null, cells).findViewById(R.id.deleteCheck).performClick();
		// The row drawn again shows its tick.
		assertTrue(((CheckBox) cells.getAdapter().getView(0, null, cells).findViewById(R.id.deleteCheck)).isChecked());
		// Delete removes only the ticked product 1, from the store and from the grid, and leaves
		// product 2's favourite in place.
		fave.findViewById(R.id.deleteBtn).performClick();
		TestServer.await(() -> !favourite(3, 1));
		assertEquals(1, cells.getAdapter().getCount());
		assertTrue(favourite(3, 2));
	}

	@Test
	public void myFavouritesAskEachPageOnce() throws Exception {
		// 121 more favourites of user 3 make 122: pages of 60, 60 and 2.
		TestServer.logIn("13800000003", "123456");
		// Each copy is a clone of product 1 with an id from 100 to 220, plus a favourite row for
		// user 3.
		for (int i = 0; i < 121; i++) {
			// clone gives a separate map, so changing the id leaves product 1 as it was.
			JSONObject p = (JSONObject) server.store.find("products", "id", 1).clone();
			p.put("id", 100 + i);
			server.store.list("products").add(p);
			server.store.list("productFavs").add(JSONObject.parseObject("{\"userId\":3,\"productId\":" + (100 + i) + "}"));
		}
		MyFaveProductActivity fave = Robolectric.buildActivity(MyFaveProductActivity.class).setup().get();
		PullToRefreshGridView pull = fave.findViewById(R.id.pull_refresh_grid_product);
		// The first page holds 60 cells.
		TestServer.await(() -> pull.getRefreshableView().getAdapter().getCount() == 60);
		// Two scrolls in a row must settle at 120. Page two asked twice would give 180, and page
		// three loaded as well would give 122, so 120 shows page two was asked once and nothing
		// more.
		TestServer.scrollToEnd(pull);
		TestServer.scrollToEnd(pull);
		TestServer.awaitStill(() -> pull.getRefreshableView().getAdapter().getCount(), 120);
	}

	@Test
	public void commentIsPostedListedAndPreviewed() throws Exception {
		TestServer.logIn("13800000003", "123456");
		ActivityController<ProductActivity> product = product(1);
		// With a user logged in, the more button opens the full comment list.
		product.get().findViewById(R.id.more_btn).performClick();
		CommentActivity comments = next(product.get(), CommentActivity.class).get();
		ListView list = (ListView) comments.findViewById(R.id.listview);
		TestServer.await(() -> list.getAdapter().getCount() == 2);
		// The input box is found through the send button's parent because the list rows reuse the
		// commentText id.
		View box = (View) comments.findViewById(R.id.commentBtn).getParent();
		((EditText) box.findViewById(R.id.commentText)).setText("保存完好");
		comments.findViewById(R.id.commentBtn).performClick();
		// The post is seen once the list has three rows; the newest sits at position 0.
		TestServer.await(() -> list.getAdapter().getCount() == 3);
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("保存完好", ((TextView) newest.findViewById(R.id.commentText)).getText().toString());
		assertEquals("王收藏", ((TextView) newest.findViewById(R.id.user_name)).getText().toString());
		// The input is emptied after a successful post.
		assertEquals("", ((EditText) box.findViewById(R.id.commentText)).getText().toString());

		// Pausing and resuming the detail must bring in the new comment, and the preview is polled
		// until it shows it.
		product.pause().resume();
		TestServer.await(() -> text(product.get(), R.id.commentText).equals("保存完好"));
		assertEquals("评论3条", text(product.get(), R.id.commentCount));
	}

	@Test
	public void galleryPagesTheProductsImages() throws Exception {
		ProductActivity p = product(1).get();
		p.findViewById(R.id.sliderCover).performClick();
		Intent intent = started(p, GalleryUrlActivity.class);
		// The cover click passes both of product 1's image paths to the gallery, in order.
		assertEquals(Arrays.asList("/img/p1a.png", "/img/p1b.png"), intent.getStringArrayListExtra("urls"));
		ActivityController<GalleryUrlActivity> gallery = Robolectric.buildActivity(GalleryUrlActivity.class, intent).setup();
		ViewGroup pager = (ViewGroup) gallery.get().findViewById(R.id.viewer);
		// Both pages' images must have loaded before the swipe.
		TestServer.await(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null
				&& ((ImageView) pager.getChildAt(1)).getDrawable() != null);
		assertEquals(2, pager.getChildCount());
		// All the events share the down time t, and their event times go up 50 ms at a time.
		long t = SystemClock.uptimeMillis();
		// A drag from x 250 to x 20 at the same height, 230 pixels to the left, swipes to the
		// second page.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 200, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 20, 200, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 20, 200, 0));
		// The main looper is run 500 ms ahead so any page animation has ended before positions are
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// After the swipe, the second page sits at translation 0 and the first page is shifted a
		// full width to the left.
		assertEquals(0, pager.getChildAt(1).getTranslationX(), 0);
		assertEquals(-pager.getWidth(), pager.getChildAt(0).getTranslationX(), 0);
		// A down and an up at the same point with no move between them is a tap, and it closes the
		// gallery.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_DOWN, 100, 200, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 950, MotionEvent.ACTION_UP, 100, 200, 0));
		assertTrue(gallery.get().isFinishing());
	}

	@Test
	public void sellerIsReachedByChatCallBuyShareAndHall() throws Exception {
		TestServer.logIn("13800000003", "123456");
		ProductActivity p = product(1).get();
		p.findViewById(R.id.chatBtn).performClick();
		Intent chat = started(p, ChatUI.class);
		// The chat intent names the seller, user 1, and the product's name.
		assertEquals(1, chat.getIntExtra("userId", 0));
		assertEquals("张藏家", chat.getStringExtra("nickname"));
		assertEquals("山水国画", chat.getStringExtra("proName"));
		p.findViewById(R.id.callPhone).performClick();
		// The dial intent is read directly rather than through started(), because it is matched by
		// action and data.
		Intent dial = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:13800000001"), dial.getData());
		p.findViewById(R.id.shareBtn).performClick();
		// Share starts a chooser; the intent wrapped in its EXTRA_INTENT holds the text, which
		// must end with the product's web path after Constants.IP.
		Intent share = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(Constants.IP + "/m/Product/Detail/1"));
		p.findViewById(R.id.enterHall).performClick();
		assertEquals(1, started(p, HallActivity.class).getIntExtra("hallId", 0));

		// The buy screen shows Constants.TEL, dials Constants.PHONE, and its link opens DBJY_URL
		// in the web view.
		p.findViewById(R.id.buyBtn).performClick();
		BuyActivity buy = next(p, BuyActivity.class).get();
		assertEquals("电话：" + Constants.TEL, text(buy, R.id.dbjy_tel));
		buy.findViewById(R.id.dbjy_phone).performClick();
		assertEquals(Uri.parse("tel:" + Constants.PHONE), shadowOf(buy).getNextStartedActivity().getData());
		buy.findViewById(R.id.dbjy).performClick();
		assertEquals(Constants.DBJY_URL, started(buy, WebViewActivity.class).getStringExtra("url"));
		// The \A delimiter matches only at the start of the input, so next() returns the whole
		// page fetched from DBJY_URL.
		try (Scanner page = new Scanner(new URL(Constants.DBJY_URL).openStream(), "UTF-8")) {
			assertTrue(page.useDelimiter("\\A").next().contains("<title>担保交易</title>"));
		}
	}

	@Test
	public void linkOpensTheWebDetail() throws Exception {
		// A VIEW intent carrying the scdx link for product 2 makes the launch screen start the web
		// detail.
		LaunchUI launch = Robolectric.buildActivity(LaunchUI.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("scdx://open?name=product&id=2"))).setup().get();
		ProductActivityWeb p = next(launch, ProductActivityWeb.class).get();
		TestServer.await(() -> p.findViewById(R.id.chatBtn).getVisibility() == View.VISIBLE);
		assertEquals("青花瓷瓶", text(p, R.id.title));
		assertEquals("雅集瓷器馆", text(p, R.id.pageTitle));
		assertEquals("王收藏", text(p, R.id.user_name));
		// On this screen the buy button's id is btnBuy, not buyBtn.
		p.findViewById(R.id.btnBuy).performClick();
		started(p, BuyActivity.class);
	}

	@Test
	public void detailLeftBeforeItsAnswerLoadsOnReturnAndShareWaitsForIt() throws Exception {
		// Each row holds the screen class, its share button id, the product id, and the title that
		// product shows once loaded.
		Object[][] screens = {{ProductActivity.class, R.id.shareBtn, 1, "山水国画"}, {ProductActivityWeb.class, R.id.shareImgbtn, 2, "青花瓷瓶"}};
		for (Object[] screen : screens) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) screen[0];
			// Created and shown, without the looper run that would deliver the answer.
			ActivityController<? extends Activity> detail = Robolectric.buildActivity(type,
					new Intent(RuntimeEnvironment.getApplication(), type).putExtra("proid", (int) screen[2])).create().start().resume();
			// Share is clicked before the answer is delivered, and nothing may be started yet.
			detail.get().findViewById((int) screen[1]).performClick();
			assertNull(shadowOf(detail.get()).getNextStartedActivity());
			// Leaving and returning must load the product; the title is polled until it matches
			// the row's name.
			detail.pause().stop().restart().resume();
			TestServer.await(() -> text(detail.get(), R.id.title).equals(screen[3]));
		}
	}

	@Test
	public void contactDialsEachLabelsNumberAndOffersTheMaps() throws Exception {
		ContactUs contact = Robolectric.buildActivity(ContactUs.class).setup().get();
		// Each label's click must dial exactly the number that label shows.
		int[] labels = {R.id.phone1, R.id.cellphone1, R.id.phone2, R.id.cellphone2};
		for (int label : labels) {
			contact.findViewById(label).performClick();
			assertEquals(Uri.parse("tel:" + text(contact, label)), shadowOf(contact).getNextStartedActivity().getData());
		}
		contact.findViewById(R.id.address1).performClick();
		// The address click shows a map chooser popup and makes dim2 visible.
		PopupWindow maps = shadowOf(contact.getApplication()).getLatestPopupWindow();
		assertTrue(maps.isShowing());
		assertEquals(View.VISIBLE, contact.findViewById(R.id.dim2).getVisibility());
		// With no map app installed, choosing it shows a toast, closes the popup and hides dim2
		// again.
		maps.getContentView().findViewById(R.id.wayAmap).performClick();
		assertEquals("您没有安装高德地图客户端", ShadowToast.getTextOfLatestToast());
		assertFalse(maps.isShowing());
		assertEquals(View.GONE, contact.findViewById(R.id.dim2).getVisibility());
		// With the map app installed, it opens.
		PackageInfo amap = new PackageInfo();
		// A package with this name is registered in the shadow package manager; after that, the
		// same choice starts an intent with the androidamap scheme.
		amap.packageName = "com.autonavi.minimap";
		shadowOf(contact.getPackageManager()).installPackage(amap);
		// The test keeps the popup it got earlier, and the next click goes to that window's
		// content.
		contact.findViewById(R.id.address1).performClick();
		maps.getContentView().findViewById(R.id.wayAmap).performClick();
		assertEquals("androidamap", shadowOf(contact).getNextStartedActivity().getData().getScheme());
		contact.findViewById(R.id.buy_btn).performClick();
		started(contact, BuyActivity.class);
	}

	@Test
	public void guestIsAskedToLogInForFavouriteChatCallAndFirstComment() throws Exception {
		ProductActivity p = product(1).get();
		ToggleButton favour = (ToggleButton) p.findViewById(R.id.favorBtn);
		// A guest's click shows a toast and leaves the toggle unchecked.
		favour.performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertFalse(favour.isChecked());
		p.findViewById(R.id.chatBtn).performClick();
		// Chat starts nothing for a guest.
		assertNull(shadowOf(p).getNextStartedActivity());
		p.findViewById(R.id.callPhone).performClick();
		assertEquals("请您先登录", ShadowToast.getTextOfLatestToast());
		// Call asks the guest to log in and opens the login screen.
		started(p, LoginActivity.class);
		// The favourites list still has its 2 rows, so the guest's click added none.
		assertEquals(2, server.store.list("productFavs").size());
		ProductActivity uncommented = product(3).get();
		// A guest who clicks more on this product gets a toast and no new screen.
		uncommented.findViewById(R.id.more_btn).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(uncommented).getNextStartedActivity());
	}

	@Test
	public void commentNeedsLoginAndText() throws Exception {
		ProductActivity p = product(1).get();
		p.findViewById(R.id.more_btn).performClick();
		CommentActivity comments = next(p, CommentActivity.class).get();
		View box = (View) comments.findViewById(R.id.commentBtn).getParent();
		((EditText) box.findViewById(R.id.commentText)).setText("好");
		// Text alone is not enough: without a login the post is refused.
		comments.findViewById(R.id.commentBtn).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

		TestServer.logIn("13800000003", "123456");
		((EditText) box.findViewById(R.id.commentText)).setText("  ");
		// Once logged in, text made only of spaces still counts as empty.
		comments.findViewById(R.id.commentBtn).performClick();
		assertEquals("请填入评论", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouriteGoesOnAndOffAndShowsOnReopening() throws Exception {
		TestServer.logIn("13800000003", "123456");
		// Product 2 starts as user 3's favourite, so its toggle loads checked.
		ToggleButton favour = (ToggleButton) product(2).get().findViewById(R.id.favorBtn);
		assertTrue(favour.isChecked());
		favour.performClick();
		TestServer.await(() -> !favourite(3, 2));
		// Each reopening builds a new detail that must match the store, while favour stays bound
		// to the first screen and is clicked on there.
		assertFalse(((ToggleButton) product(2).get().findViewById(R.id.favorBtn)).isChecked());
		favour.performClick();
		TestServer.await(() -> favourite(3, 2));
		assertTrue(((ToggleButton) product(2).get().findViewById(R.id.favorBtn)).isChecked());
	}

	@Test
	public void priceTextsOfNegotiableAndNotForSale() throws Exception {
		// Products 5 and 6 carry prices that the detail shows as words instead of a number.
		assertEquals("参考价：面议", text(product(5).get(), R.id.price));
		assertEquals("参考价：非卖品", text(product(6).get(), R.id.price));
	}
}
