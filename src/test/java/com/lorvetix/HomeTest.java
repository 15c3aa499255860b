/*
 * Drives the home tab under Robolectric against the stub server that setUp starts and tearDown
 * stops, and checks what the tab shows from the seeded data and which screen each banner, block,
 * button and link code starts. Each test reaches the tab through openHomeTab, which first runs the
 * launch path from LaunchTest. Started screens are read back from the shadow's queue of started
 * intents, and each read takes one intent off it. Seed changes must be made before openHomeTab,
 * because the tab loads its data as it opens.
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
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TabHost;

import com.lorvetix.activity.BarcodeActivity;
import com.lorvetix.activity.ContactUs;
import com.lorvetix.activity.CprzPublishActivity;
import com.lorvetix.activity.Cpzl_Activity;
import com.lorvetix.activity.HallActivity;
import com.lorvetix.activity.IndexActivity;
import com.lorvetix.activity.ProductActivity;
import com.lorvetix.activity.QFActivity;
import com.lorvetix.activity.TZActivity;
import com.lorvetix.activity.TabIndexActivity;
import com.lorvetix.activity.WebViewActivity;
import com.lorvetix.stubserver.StubServer;
import com.lorvetix.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

/** The home tab: what it shows, where its banners, blocks and buttons lead. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * The running server; a test edits its seeded data through store before the tab loads it.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// The server that TestServer.start returns; the seed edits in this test go through this
		// reference.
		server = TestServer.start();
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/** Launches the app as a user does and opens the home tab from the tab host. */
	static TabIndexActivity openHomeTab() throws Exception {
		// LaunchTest.launch runs the splash and returns the intent it starts, so the tab host is
		// built from the same intent a real launch would give it.
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, LaunchTest.launch(new Intent(Intent.ACTION_MAIN))).setup().get();
		// The home tab's content intent is read from the spec registered under the tag index, so
		// no tab switch or click is needed.
		TabHost.TabSpec tab = shadowOf(index.getTabHost()).getSpecByTag("index");
		// setup takes the tab through create, start and resume, so its views can be looked up
		// right away.
		return Robolectric.buildActivity(TabIndexActivity.class, shadowOf(tab).getContentAsIntent()).setup().get();
	}

	/** The screen the activity started last, or null; the record is taken. */
	static String started(Activity activity) {
		// getNextStartedActivity removes the intent it returns, so a second call after one start
		// gives null; tests that also need extras call it directly instead.
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void homeShowsBannersNewsBlocksAndCategories() throws Exception {
		TabIndexActivity home = openHomeTab();
		GridView categories = home.findViewById(R.id.GridView);
		// Four categories; checking the first and last labels pins their order as well as their
		// count.
		assertEquals(4, categories.getAdapter().getCount());
		assertEquals("书画", text(categories.getChildAt(0), R.id.ItemText));
		assertEquals("玉器", text(categories.getChildAt(3), R.id.ItemText));
		GridView recommend = home.findViewById(R.id.pull_refresh_grid_index);
		// The recommended grid holds four products; slot 1 is the second, with its title and
		// price.
		assertEquals(4, recommend.getAdapter().getCount());
		assertEquals("青花瓷瓶", text(recommend.getChildAt(1), R.id.prod_title));
		assertEquals("8600", text(recommend.getChildAt(1), R.id.prod_price));
		assertEquals("春季书画拍卖会下月开幕", text(home.getWindow().getDecorView(), R.id.news_title1));
		// The slider holds three child views once the banners are shown.
		assertEquals(3, ((ViewGroup) home.findViewById(R.id.slider)).getChildCount());
		// The ticker moves on to the next news after four seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4600));
		assertEquals("青花瓷鉴定讲座本周举行", text(home.getWindow().getDecorView(), R.id.news_title2));
	}

	@Test
	public void homeShowsWithNoBannersNewsOrTrials() throws Exception {
		// The banner and syzq lists are cleared inside the seed's home object, and the news list
		// on its own, all before the launch fetches them.
		for (String section : new String[] {"banner", "syzq"}) {
			server.store.seed.getJSONObject("home").getJSONArray(section).clear();
		}
		server.store.list("news").clear();
		TabIndexActivity home = openHomeTab();
		assertEquals(4, ((GridView) home.findViewById(R.id.GridView)).getAdapter().getCount());
		// With no banners the slider is hidden, not left empty and showing.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.slider).getVisibility());
		// With its list cleared, the first tile has no link, so the tap starts no screen.
		home.findViewById(R.id.my_1_img).performClick();
		assertNull(started(home));
	}

	@Test
	public void bannersAndBlocksFollowTheirLinks() throws Exception {
		TabIndexActivity home = openHomeTab();
		// Three seconds of looper time run the posted work before the tap, which stays under the
		// ticker's four-second step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// A tap on the banner slider: the first banner links to product 1.
		View slider = home.findViewById(R.id.slider);
		// A down and an up at the slider's centre, with the same times and no movement between,
		// form one tap.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			slider.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action,
					slider.getWidth() / 2f, slider.getHeight() / 2f, 0));
		}
		// Runs anything the touch posted, so the started intent exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent product = shadowOf(home).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
		// getIntExtra falls back to 0, so the value 1 proves proid was set.
		assertEquals(1, product.getIntExtra("proid", 0));
		// Recommend block, second slot: product 2; the wide banner: 融资; a 试用 tile: a hall.
		home.findViewById(R.id.item_1).findViewById(R.id.item_2_img).performClick();
		assertEquals(2, shadowOf(home).getNextStartedActivity().getIntExtra("proid", 0));
		home.findViewById(R.id.banner1).performClick();
		assertEquals(CprzPublishActivity.class.getName(), started(home));
		home.findViewById(R.id.my_4_img).performClick();
		assertEquals(1, shadowOf(home).getNextStartedActivity().getIntExtra("hallId", 0));
		GridView recommend = home.findViewById(R.id.pull_refresh_grid_index);
		// Position 2 goes to the grid's item listener; the third recommended product has the id 3.
		recommend.performItemClick(recommend.getChildAt(2), 2, 0);
		assertEquals(3, shadowOf(home).getNextStartedActivity().getIntExtra("proid", 0));
	}

	@Test
	public void eachLinkCodeReachesItsScreen() throws Exception {
		TabIndexActivity home = openHomeTab();
		// Each pair is a link code and the class it must start; the code also serves as the
		// assertion message, so a failure names its route.
		String[][] routes = {{"cprz", CprzPublishActivity.class.getName()}, {"cpzl", Cpzl_Activity.class.getName()},
				{"cptz", TZActivity.class.getName()}, {"qfzq", QFActivity.class.getName()},
				{"lxwm", ContactUs.class.getName()}};
		for (String[] route : routes) {
			home.jumpDetail(route[0]);
			assertEquals(route[0], route[1], started(home));
		}
		// s followed by a number opens the hall with that id.
		home.jumpDetail("s2");
		Intent hall = shadowOf(home).getNextStartedActivity();
		assertEquals(HallActivity.class.getName(), hall.getComponent().getClassName());
		assertEquals(2, hall.getIntExtra("hallId", 0));
		// p followed by a number opens that product.
		home.jumpDetail("p3");
		Intent product = shadowOf(home).getNextStartedActivity();
		assertEquals(3, product.getIntExtra("proid", 0));
		// The default passed is true, so false proves the screen put flag as false.
		assertFalse(product.getBooleanExtra("flag", true));
		// A full address under Constants.IP opens the web view with the same address in url.
		home.jumpDetail(Constants.IP + "/m/Article/Details/2");
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(Constants.IP + "/m/Article/Details/2", web.getStringExtra("url"));
		// Any other text is only shown; an id that is not a number opens nothing.
		home.jumpDetail("敬请期待");
		assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
		// Neither pabc nor the empty code starts a screen; one null check after both covers the
		// two, since neither queued an intent.
		home.jumpDetail("pabc");
		home.jumpDetail("");
		assertNull(started(home));
	}

	@Test
	public void qrPageSharesTheDownloadLink() throws Exception {
		TabIndexActivity home = openHomeTab();
		home.findViewById(R.id.barcode).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(BarcodeActivity.class.getName(), next.getComponent().getClassName());
		BarcodeActivity qr = Robolectric.buildActivity(BarcodeActivity.class, next).setup().get();
		// The share button and the QR image itself both start the same chooser.
		for (int id : new int[] {R.id.shareBtn, R.id.barcode}) {
			qr.findViewById(id).performClick();
			Intent chooser = shadowOf(qr).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			// The chooser carries the real send intent in EXTRA_INTENT, so the text is read from
			// that inner intent.
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			// Only the end of the link is checked, so the assertion does not depend on the
			// server's address.
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/Download/QrDownUrl"));
		}
	}

	@Test
	public void newsOpensTheNewsPageAndQfOpensItsList() throws Exception {
		TabIndexActivity home = openHomeTab();
		home.findViewById(R.id.kuaixun).performClick();
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("最新快讯", web.getStringExtra("title"));
		// Fetches the page the intent names from the server; the \A delimiter makes Scanner return
		// the whole stream as one token.
		String page = new Scanner(new URL(web.getStringExtra("url")).openStream(), "UTF-8").useDelimiter("\\A").next();
		assertTrue(page.contains("新展馆入驻：紫檀雅集"));
		home.findViewById(R.id.navi_tijiao).performClick();
		assertEquals(QFActivity.class.getName(), started(home));
	}
}
