/*
 * Checks the site-message list opened from the home tab, run under Robolectric against the test
 * server. The same home screen opens the mail screen twice: first as a guest, whose list must stay
 * empty, then after logging in, when the user's messages load one page at a time behind a
 * load-more footer.
 */
package com.lorvetix;

import static com.lorvetix.HomeTest.openHomeTab;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lorvetix.activity.MailActivity;
import com.lorvetix.activity.TabIndexActivity;
import com.lorvetix.bean.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The site messages, opened from the home tab. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {

	@Before
	public void setUp() throws Exception {
		// Paired with tearDown, so the server runs only for the length of one test.
		TestServer.start();
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/**
	 * Clicks the home screen's barcode2 view and checks that the intent it fires targets
	 * MailActivity. It then builds that activity from the same intent, so each call yields a new
	 * mail screen carrying whatever extras the home screen set.
	 */
	private static MailActivity openMail(TabIndexActivity home) {
		home.findViewById(R.id.barcode2).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(MailActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MailActivity.class, next).setup().get();
	}

	@Test
	public void messagesArePagedForTheLoggedInUserOnly() throws Exception {
		TabIndexActivity home = openHomeTab();
		// A guest is asked for nothing and sees nothing.
		ListView guest = openMail(home).findViewById(R.id.listview);
		// A guest's list has no condition to wait for, so the test sleeps and drains the main
		// looper before counting. Subtracting footer views leaves only message rows.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, guest.getCount() - guest.getFooterViewsCount());
		// User 1 has seven messages: five, newest first, then the last two on "load more".
		TestServer.logIn("13800000001", "123456");
		ListView list = openMail(home).findViewById(R.id.listview);
		// Five message rows plus the load-more footer make six entries.
		TestServer.await(() -> list.getCount() == 5 + 1);
		assertEquals("春季拍卖会邀请", ((Message) list.getItemAtPosition(0)).getTitle());
		View more = list.findViewById(R.id.bt_load);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// After the second page all seven rows are in and the footer has been removed.
		TestServer.await(() -> list.getCount() == 7);
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("欢迎加入", ((Message) list.getItemAtPosition(6)).getTitle());
	}
}
