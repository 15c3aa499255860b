package com.lorvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TabHost;
import android.widget.TextView;

import com.lorvetix.activity.CprzPublishActivity;
import com.lorvetix.activity.HallActivity;
import com.lorvetix.activity.IndexActivity;
import com.lorvetix.activity.LaunchUI;
import com.lorvetix.activity.ProductActivityWeb;
import com.lorvetix.activity.ShowNFCTagContentActivity;
import com.lorvetix.activity.TabHallActivity;
import com.lorvetix.activity.TabIndexActivity;
import com.lorvetix.activity.TabMineActivity;
import com.lorvetix.activity.TabPublishActivity;
import com.lorvetix.activity.TabServiceActivity;
import com.lorvetix.engine.IndexEngine;
import com.lorvetix.engine.ProductCategoriesEngine;
import com.lorvetix.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The start: launch, its failure, the deep links, NFC, and Back on a tab. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() throws Exception {
		TestServer.start();
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/** Starts LaunchUI with the intent and returns what it starts once the splash is done. */
	static Intent launch(Intent intent) throws Exception {
		final Activity launch = Robolectric.buildActivity(LaunchUI.class, intent).setup().get();
		TestServer.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return shadowOf(launch).peekNextStartedActivity() != null;
		});
		return shadowOf(launch).getNextStartedActivity();
	}

	@Test
	public void launchCachesTheHomeDataAndOpensTheTabHost() throws Exception {
		Intent next = launch(new Intent(Intent.ACTION_MAIN));
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
		String home = PreferenceUtil.getValue(RuntimeEnvironment.getApplication(), "scdx", "STORE_HOME_PAGE", "");
		String types = PreferenceUtil.getValue(RuntimeEnvironment.getApplication(), "scdx", "STORE_COlL_TYPE", "");
		assertTrue(home.contains("banner") && home.contains("syzq"));
		assertTrue(types.contains("青花瓷"));
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
		String[] tabs = {"index", "hall", "publish", "service", "mine"};
		Class<?>[] screens = {TabIndexActivity.class, TabHallActivity.class, TabPublishActivity.class,
				TabServiceActivity.class, TabMineActivity.class};
		for (int i = 0; i < tabs.length; i++) {
			TabHost.TabSpec spec = shadowOf(index.getTabHost()).getSpecByTag(tabs[i]);
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
	}

	@Test
	public void aFailingServerGivesTheErrorToast() throws Exception {
		TestServer.stop();
		final Activity launch = Robolectric.buildActivity(LaunchUI.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		TestServer.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			// The launch images' request fails too, with a toast of its own, before or after it.
			// The home opens once both requests have failed, with what was cached before.
			return ShadowToast.showedToast(launch.getString(R.string.error))
					&& shadowOf(launch).peekNextStartedActivity() != null;
		});
		assertEquals(IndexActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
		// A reply it cannot read, or a refusal, is told as a failure too.
		assertEquals(Boolean.FALSE, TestServer.answer(h -> new IndexEngine().getIndexList(h), TestServer.NO_RESULT));
		assertEquals(Boolean.FALSE, TestServer.answer(h -> new ProductCategoriesEngine().getProductCategories(h), TestServer.NO_RESULT));
		assertEquals(Boolean.FALSE, TestServer.answer(h -> new ProductCategoriesEngine().getProductCategories(h),
				"{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"success\":false,\"result\":\"系统维护\"}}"));
	}

	@Test
	public void deepLinksOpenTheProductOrTheHall() throws Exception {
		Intent product = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("scdx://open?name=product&id=2")));
		assertEquals(ProductActivityWeb.class.getName(), product.getComponent().getClassName());
		assertEquals(2, product.getIntExtra("proid", 0));
		Intent hall = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("scdx://open?name=hall&id=1")));
		assertEquals(HallActivity.class.getName(), hall.getComponent().getClassName());
		assertEquals(1, hall.getIntExtra("hallId", 0));
	}

	@Test
	public void anNfcTagShowsItsText() throws Exception {
		byte[] text = "\u0002zh展品 A-17".getBytes(StandardCharsets.UTF_8);
		NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], text);
		Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)});
		Intent next = launch(tag);
		assertEquals(ShowNFCTagContentActivity.class.getName(), next.getComponent().getClassName());
		Activity shown = Robolectric.buildActivity(ShowNFCTagContentActivity.class, next).setup().get();
		assertEquals("展品 A-17", ((TextView) shown.findViewById(R.id.textview_tag_content)).getText().toString());
	}

	@Test
	public void backTwiceOnATabExits() throws Exception {
		IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
		TabIndexActivity tab = Robolectric.buildActivity(TabIndexActivity.class).setup().get();
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(index.isFinishing());
		tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(index.isFinishing());
		assertFalse(tab.isFinishing());
		// Other keys keep their default on each screen that takes back.
		for (Activity screen : new Activity[] {tab, Robolectric.buildActivity(TabMineActivity.class).setup().get(),
				Robolectric.buildActivity(TabPublishActivity.class).setup().get(), Robolectric.buildActivity(CprzPublishActivity.class).setup().get()}) {
			assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		}
	}
}
