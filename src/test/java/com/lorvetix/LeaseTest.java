package com.lorvetix;

import static com.lorvetix.PublishTest.awaitToast;
import static com.lorvetix.PublishTest.click;
import static com.lorvetix.PublishTest.describe;
import static com.lorvetix.PublishTest.next;
import static com.lorvetix.PublishTest.open;
import static com.lorvetix.PublishTest.popup;
import static com.lorvetix.PublishTest.text;
import static com.lorvetix.PublishTest.toast;
import static com.lorvetix.PublishTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.SeekBar;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lorvetix.activity.ChatUI;
import com.lorvetix.activity.CommentActivity;
import com.lorvetix.activity.CprzPublishActivity;
import com.lorvetix.activity.Cpzl_Activity;
import com.lorvetix.activity.HallActivity;
import com.lorvetix.activity.LoginActivity;
import com.lorvetix.activity.ProductChuZuActivity;
import com.lorvetix.activity.ProductQiuZuActivity;
import com.lorvetix.activity.PublishChuZuActivity;
import com.lorvetix.activity.PublishGongHuoActivity;
import com.lorvetix.activity.PublishQiuZuActivity;
import com.lorvetix.activity.TabIndexActivity;
import com.lorvetix.activity.WebViewActivity;
import com.lorvetix.stubserver.StubServer;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.CustomGalleryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.URL;
import java.util.Scanner;

/** Jobs 40-46: financing request, lease offers and requests, their details and forms; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class LeaseTest {

	private StubServer server;
	/** The one photo of the host's media store, which its camera also writes. */
	private File photo;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		photo = File.createTempFile("photo", ".jpg");
		HallTest.write(photo, 400, 300);
		HallTest.mediaStore(photo);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/** The leasing screen, opened by its link code from the home tab. */
	private static Cpzl_Activity leasing() throws Exception {
		TabIndexActivity home = HomeTest.openHomeTab();
		home.jumpDetail("cpzl");
		return next(home, Cpzl_Activity.class);
	}

	private static GridView grid(Cpzl_Activity leasing, int count) throws Exception {
		GridView grid = ((PullToRefreshGridView) leasing.findViewById(R.id.pull_refresh_grid_hall1)).getRefreshableView();
		TestServer.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count && grid.getChildCount() > 0);
		return grid;
	}

	/** Picks the album's photo in the app's gallery, opened from the form's photo button. */
	private static void gallery(Activity form, int button) {
		click(form, button);
		popup().findViewById(R.id.choose_photo).performClick();
		IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		CustomGalleryActivity gallery = open(CustomGalleryActivity.class, pick.intent);
		((GridView) gallery.findViewById(R.id.gridGallery)).performItemClick(null, 0, 0);
		click(gallery, R.id.btnGalleryOk);
		shadowOf(form).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
	}

	/** Takes a photo with the camera the form starts: the host has none, so the test writes the shot. */
	private void camera(Activity form, int button) throws Exception {
		click(form, button);
		popup().findViewById(R.id.take_photo).performClick();
		IntentForResult shot = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		assertTrue(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT) instanceof Uri);
		HallTest.write(photo, 640, 480);
		shadowOf(form).receiveResult(shot.intent, Activity.RESULT_OK, null);
	}

	private static void month(Activity form, int progress) {
		((SeekBar) form.findViewById(R.id.seekBar)).setProgress(progress);
	}

	/** Each picture was uploaded and is served, as its thumbnail too. */
	private void served(JSONArray pictures, int count) throws Exception {
		assertEquals(count, pictures.size());
		for (Object picture : pictures) {
			byte[] file = server.store.files.get(((String) picture).replace("{0}", ""));
			assertArrayEquals(file, get(server.store.abs(((String) picture).replace("{0}", "T350X350_"))));
		}
	}

	private static byte[] get(String url) throws Exception {
		return new URL(url).openStream().readAllBytes();
	}

	/** The success dialog the form shows: its message; its button closes the form. */
	private static String confirm(Activity form) throws Exception {
		TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof NiftyDialogBuilder);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String msg = text(dialog.getWindow().getDecorView(), R.id.msg);
		tap(dialog.findViewById(R.id.button1));
		assertTrue(form.isFinishing());
		return msg;
	}

	private static void tap(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The rule page the screen opens in the web view, and its title as served. */
	private static void rules(Activity from, String url, String title) throws Exception {
		Intent web = shadowOf(from).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(url, web.getStringExtra("url"));
		assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains(title));
	}

	@Test
	public void financingRequestWithPhotosFromTheHomeBanner() throws Exception {
		TestServer.logIn("13800000001", "123456");
		TabIndexActivity home = HomeTest.openHomeTab();
		home.findViewById(R.id.banner1).performClick();
		CprzPublishActivity rz = next(home, CprzPublishActivity.class);
		click(rz, R.id.help_btn);
		rules(rz, Constants.CPRZ_URL, "藏品融资规则");
		type(rz, R.id.product_name, "青花罐质押");
		type(rz, R.id.product_price, "200000");
		month(rz, 5);
		assertEquals("6个月", text(rz, R.id.product_time));
		describe(rz, "明代青花罐一件，求融资半年。");
		gallery(rz, R.id.add_img);
		camera(rz, R.id.add_img);
		assertEquals(3, ((ViewGroup) rz.findViewById(R.id.product_imgs)).getChildCount());
		click(rz, R.id.publish_btn);
		assertEquals("发布成功", confirm(rz));
		JSONObject finance = server.store.find("finances", "id", 1);
		assertEquals("青花罐质押", finance.getString("name"));
		assertEquals("200000", finance.getString("price"));
		assertEquals("6个月", finance.getString("timeLimit"));
		assertEquals("明代青花罐一件，求融资半年。", finance.getString("description"));
		assertEquals(1, finance.getIntValue("userId"));
		served(finance.getJSONArray("imgList"), 2);
	}
}
