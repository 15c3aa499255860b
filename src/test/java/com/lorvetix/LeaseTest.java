/*
 * Exercises the financing form, the leasing list with its offers and requests tabs, their detail
 * screens and the three lease forms against the stub server, then reads what the server stored. A
 * typical test logs in, opens a screen through a link code on the home tab, fills a form with
 * shared helpers and publishes, then checks the success dialog or toast and the record in the
 * store. Photos come from one temporary file that setUp writes and registers as the media store's
 * only picture; the camera helper rewrites that same file. The refusal and failure tests check
 * that nothing was stored and that the form can be sent again.
 */
package com.lorvetix;

import static com.lorvetix.PublishTest.describe;
import static com.lorvetix.PublishTest.next;
import static com.lorvetix.PublishTest.open;
import static com.lorvetix.PublishTest.popup;
import static com.lorvetix.TestServer.awaitToast;
import static com.lorvetix.TestServer.click;
import static com.lorvetix.TestServer.text;
import static com.lorvetix.TestServer.toast;
import static com.lorvetix.TestServer.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lorvetix.activity.ChatUI;
import com.lorvetix.activity.CommentActivity;
import com.lorvetix.activity.CprzPublishActivity;
import com.lorvetix.activity.EditTextUI;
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
import com.lorvetix.bean.UserInfo;
import com.lorvetix.stubserver.StubServer;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.CustomGalleryActivity;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.util.Scanner;

/** Jobs 40-46: financing request, lease offers and requests, their details and forms; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class LeaseTest {

	/**
	 * The server of the running test; offersPageToTheEnd puts the value returned by
	 * TestServer.down in its place.
	 */
	private StubServer server;
	/** The one photo of the host's media store, which its camera also writes. */
	private File photo;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		// HallTest.write fills the temp file with a 400 by 300 image; mediaStore then lists it, so
		// the app's gallery shows exactly this photo at position 0.
		photo = File.createTempFile("photo", ".jpg");
		HallTest.write(photo, 400, 300);
		HallTest.mediaStore(photo);
		// External storage is reported as mounted for the forms' photo paths.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/** The leasing screen, opened by its link code from the home tab. */
	private static Cpzl_Activity leasing() throws Exception {
		TabIndexActivity home = HomeTest.openHomeTab();
		// The cpzl link code starts the leasing screen, which next then takes from the home tab.
		home.jumpDetail("cpzl");
		return next(home, Cpzl_Activity.class);
	}

	private static GridView grid(Cpzl_Activity leasing, int count) throws Exception {
		// The pull-to-refresh wrapper holds the real GridView, whose adapter the loads fill.
		GridView grid = ((PullToRefreshGridView) leasing.findViewById(R.id.pull_refresh_grid_hall1)).getRefreshableView();
		// Waits until the adapter holds exactly count items and at least one row is laid out, so
		// callers can read rows and click by position at once; counting items alone is not enough,
		// as getChildAt needs laid-out rows.
		TestServer.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count && grid.getChildCount() > 0);
		return grid;
	}

	/** Picks the album's photo in the app's gallery, opened from the form's photo button. */
	private static void gallery(Activity form, int button) {
		click(form, button);
		// The popup's choose_photo starts the gallery for a result, which is read back next.
		popup().findViewById(R.id.choose_photo).performClick();
		IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
		// The gallery is built from the very intent the form started, so it sees the same extras.
		CustomGalleryActivity gallery = open(CustomGalleryActivity.class, pick.intent);
		((GridView) gallery.findViewById(R.id.gridGallery)).performItemClick(null, 0, 0);
		// Position 0 is the single photo in the media store; OK sets the gallery's result.
		click(gallery, R.id.btnGalleryOk);
		// receiveResult matches the answer to the request by its intent, so pick.intent is passed
		// unchanged, as onActivityResult would get it.
		shadowOf(form).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
	}

	/** Takes a photo with the camera the form starts: the host has none, so the test writes the shot. */
	private void camera(Activity form, int button) throws Exception {
		click(form, button);
		popup().findViewById(R.id.take_photo).performClick();
		IntentForResult shot = shadowOf(form).getNextStartedActivityForResult();
		// The form must ask for a capture and give an EXTRA_OUTPUT Uri, since the result comes
		// back with no data.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		assertTrue(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT) instanceof Uri);
		// The shot is written at 640 by 480, unlike the album's 400 by 300 copy.
		HallTest.write(photo, 640, 480);
		// RESULT_OK with a null intent: only the output location can tell the form where the shot
		// is.
		shadowOf(form).receiveResult(shot.intent, Activity.RESULT_OK, null);
	}

	/**
	 * Sets the period seek bar; progress p shows as p + 1 months, so 5 gives 6个月 and 1 gives 2个月.
	 */
	private static void month(Activity form, int progress) {
		((SeekBar) form.findViewById(R.id.seekBar)).setProgress(progress);
	}

	/** Each picture was uploaded and is served, as its thumbnail too. */
	private void served(JSONArray pictures, int count) throws Exception {
		assertEquals(count, pictures.size());
		for (Object picture : pictures) {
			// Stored names carry a {0} placeholder: with it removed, the name is the key of the
			// uploaded bytes in the store's files.
			byte[] file = server.store.files.get(((String) picture).replace("{0}", ""));
			// With T350X350_ in place of {0} the name is the thumbnail, which must be served with
			// the same bytes as the upload.
			assertArrayEquals(file, get(server.store.abs(((String) picture).replace("{0}", "T350X350_"))));
		}
	}

	private static byte[] get(String url) throws Exception {
		return new URL(url).openStream().readAllBytes();
	}

	/** The success dialog the form shows: its message; its button closes the form. */
	private static String confirm(Activity form) throws Exception {
		// Waits for the NiftyDialogBuilder and not any dialog, since the publishing progress
		// dialog shows before it.
		TestServer.await(() -> ShadowDialog.getLatestDialog() instanceof NiftyDialogBuilder);
		Dialog dialog = ShadowDialog.getLatestDialog();
		String msg = text(dialog.getWindow().getDecorView(), R.id.msg);
		// The dialog's button must finish the form; tap idles the looper so the click's posted
		// work has run before the check.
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
		// The rule page opens in the web view, not a browser, with the given address as its url
		// extra.
		Intent web = shadowOf(from).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(url, web.getStringExtra("url"));
		// The page is fetched from the server and must contain the rule's title.
		assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains(title));
	}

	@Test
	public void financingRequestWithPhotosFromTheHomeBanner() throws Exception {
		// The user logs in before the form opens.
		TestServer.logIn("13800000001", "123456");
		TabIndexActivity home = HomeTest.openHomeTab();
		home.findViewById(R.id.banner1).performClick();
		// The wide home banner leads to the financing form.
		CprzPublishActivity rz = next(home, CprzPublishActivity.class);
		click(rz, R.id.help_btn);
		rules(rz, Constants.CPRZ_URL, "藏品融资规则");
		type(rz, R.id.product_name, "青花罐质押");
		type(rz, R.id.product_price, "200000");
		month(rz, 5);
		// Progress 5 is the sixth step, shown as 6个月.
		assertEquals("6个月", text(rz, R.id.product_time));
		describe(rz, "明代青花罐一件，求融资半年。");
		// One album photo and one camera shot.
		gallery(rz, R.id.add_img);
		camera(rz, R.id.add_img);
		// Two photos give three children in product_imgs while two pictures are stored, so the row
		// holds one view besides the photos.
		assertEquals(3, ((ViewGroup) rz.findViewById(R.id.product_imgs)).getChildCount());
		click(rz, R.id.publish_btn);
		assertEquals("发布成功", confirm(rz));
		// The first financing record gets id 1; userId 1 is the account logged in above.
		JSONObject finance = server.store.find("finances", "id", 1);
		assertEquals("青花罐质押", finance.getString("name"));
		assertEquals("200000", finance.getString("price"));
		assertEquals("6个月", finance.getString("timeLimit"));
		assertEquals("明代青花罐一件，求融资半年。", finance.getString("description"));
		assertEquals(1, finance.getIntValue("userId"));
		// Both pictures, each with its thumbnail.
		served(finance.getJSONArray("imgList"), 2);
	}

	@Test
	public void leasingListsOffersAndRequests() throws Exception {
		Cpzl_Activity leasing = leasing();
		// The offers tab lists the three seeded offers.
		GridView grid = grid(leasing, 3);
		// Newest first, each with its rent a day.
		assertEquals("紫檀官帽椅", text(grid.getChildAt(0), R.id.prod_title));
		assertEquals("120元/天", text(grid.getChildAt(0), R.id.prod_price));
		assertEquals("青花缠枝莲纹盘", text(grid.getChildAt(2), R.id.prod_title));
		// The second row is the offer with ieid 2, the newest being first.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		assertEquals(2, next(leasing, ProductChuZuActivity.class).getIntent().getIntExtra("ieid", 0));
		// On the offers tab, btnPublish opens the offer form.
		click(leasing, R.id.btnPublish);
		next(leasing, PublishChuZuActivity.class);
		click(leasing, R.id.help);
		rules(leasing, Constants.CPZL_URL, "藏品租赁规则");
		// The other tab: the requests, each with its supplies counted.
		click(leasing, R.id.rightToggleButton);
		assertEquals("我要求租", text(leasing, R.id.btnPublish));
		GridView requests = grid(leasing, 2);
		// Requests show in a single column.
		assertEquals(1, requests.getNumColumns());
		View row = requests.getChildAt(1);
		assertEquals("求租红木家具一套", text(row, R.id.prod_title));
		assertEquals("会所陈设用，要求品相完好。", text(row, R.id.prod_info));
		assertEquals("租金：150元/天", text(row, R.id.prod_price));
		assertEquals("租期：3个月", text(row, R.id.prod_time));
		assertEquals("1位藏家供货", text(row, R.id.prod_count));
		assertEquals("2016-03-18", text(row, R.id.publis_date));
		// The newer request has no supplies yet.
		assertEquals("0位藏家供货", text(requests.getChildAt(0), R.id.prod_count));
		requests.performItemClick(row, 1, 0);
		// The second row is request inid 1.
		assertEquals(1, next(leasing, ProductQiuZuActivity.class).getIntent().getIntExtra("inid", 0));
		click(leasing, R.id.btnPublish);
		next(leasing, PublishQiuZuActivity.class);
	}

	/** The screen the list's item opens, once it shows the text of the id. */
	private static <T extends Activity> T item(Cpzl_Activity leasing, int count, int position, Class<T> screen, int shown)
			throws Exception {
		// count must match the tab's total, or the wait in grid never ends.
		GridView grid = grid(leasing, count);
		grid.performItemClick(grid.getChildAt(position), position, 0);
		T item = next(leasing, screen);
		// The detail fills in after it opens, so the wait is on a view that its load writes.
		TestServer.await(() -> !text(item, shown).isEmpty());
		return item;
	}

	/**
	 * The arguments come as position then count, the other way from item.
	 */
	private static ProductChuZuActivity offer(Cpzl_Activity leasing, int position, int count) throws Exception {
		return item(leasing, count, position, ProductChuZuActivity.class, R.id.title);
	}

	@Test
	public void leaseOfferDetailWithChatCallAndComments() throws Exception {
		TestServer.logIn("13800000003", "123456");
		// Position 2 of 3 is the oldest offer.
		ProductChuZuActivity offer = offer(leasing(), 2, 3);
		assertEquals("青花缠枝莲纹盘", text(offer, R.id.title));
		assertEquals("租金 60元/天", text(offer, R.id.price));
		assertEquals("尺寸：直径36cm", text(offer, R.id.size_tv));
		assertEquals("发布日期：2016-03-20", text(offer, R.id.publis_date));
		assertEquals("藏品详情：清中期青花大盘，适合厅堂陈设。", text(offer, R.id.info));
		// The latest comment is the offer's own, not that of the product numbered like its lease.
		TestServer.await(() -> text(offer, R.id.user_name).equals("王收藏"));
		assertEquals("2016-03-23", text(offer, R.id.user_time));
		click(offer, R.id.talk);
		Intent chat = shadowOf(offer).getNextStartedActivity();
		assertEquals(ChatUI.class.getName(), chat.getComponent().getClassName());
		// Chat goes to the offer's owner, user 2, with their nickname.
		assertEquals(2, chat.getIntExtra("userId", 0));
		assertEquals("李雅集", chat.getStringExtra("nickname"));
		click(offer, R.id.call);
		// call dials the owner's phone, while buy_btn dials the fixed Constants.PHONE.
		assertEquals("tel:13800000002", shadowOf(offer).getNextStartedActivity().getDataString());
		click(offer, R.id.buy_btn);
		assertEquals("tel:" + Constants.PHONE, shadowOf(offer).getNextStartedActivity().getDataString());
		click(offer, R.id.enterHall);
		// enterHall opens the owner's hall, id 2.
		assertEquals(2, next(offer, HallActivity.class).getIntent().getIntExtra("hallId", 0));
		click(offer, R.id.more_comment);
		CommentActivity comments = next(offer, CommentActivity.class);
		// The comment screen is keyed by the offer's product id, 1001, not by its ieid.
		assertEquals(1001, comments.getIntent().getIntExtra("proid", 0));
		// The comment field is found through the send button's parent, the box that holds both.
		View box = (View) comments.findViewById(R.id.commentBtn).getParent();
		((TextView) box.findViewById(R.id.commentText)).setText("能租三个月吗？");
		click(comments, R.id.commentBtn);
		// Four reviews in the seed plus this one make five, so the new one has peviewId 5.
		TestServer.await(() -> server.store.list("reviews").size() == 5);
		JSONObject review = server.store.find("reviews", "peviewId", 5);
		// The review is stored under product 1001, the same id the detail passed on.
		assertEquals(1001, review.getIntValue("productId"));
		assertEquals("能租三个月吗？", review.getString("peviewText"));
	}

	@Test
	public void offerLeftBeforeItsAnswerLoadsOnReturnAndShareWaitsForIt() throws Exception {
		// Created and shown, without the looper run that would deliver the answer.
		ActivityController<ProductChuZuActivity> offer = Robolectric.buildActivity(ProductChuZuActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProductChuZuActivity.class).putExtra("ieid", 2)).create().start().resume();
		// Share is tapped before the looper delivers the offer, and starts nothing while nothing
		// is loaded.
		offer.get().findViewById(R.id.share).performClick();
		assertNull(shadowOf(offer.get()).getNextStartedActivity());
		// The controller is stopped, restarted and resumed to return to the screen; the title of
		// ieid 2 then appears.
		offer.pause().stop().restart().resume();
		TestServer.await(() -> text(offer.get(), R.id.title).equals("山水中堂"));
	}

	private static ProductQiuZuActivity request(Cpzl_Activity leasing, int position) throws Exception {
		// Switches to the requests tab first, so a caller hands it the leasing screen.
		click(leasing, R.id.rightToggleButton);
		// Two requests; the supply count is the view the detail's load writes.
		return item(leasing, 2, position, ProductQiuZuActivity.class, R.id.gonghuo_count);
	}

	@Test
	public void leaseRequestDetailAndASupplyAnsweringIt() throws Exception {
		TestServer.logIn("13800000001", "123456");
		Cpzl_Activity leasing = leasing();
		ProductQiuZuActivity request = request(leasing, 1);
		assertEquals("求租红木家具一套", text(request, R.id.product_name));
		assertEquals("会所陈设用，要求品相完好。", text(request, R.id.product_info));
		assertEquals("150元/天", text(request, R.id.product_price));
		assertEquals("3个月", text(request, R.id.product_time));
		assertEquals("发布日期：2016-03-18", text(request, R.id.publis_date));
		assertEquals("1位藏家供货", text(request, R.id.gonghuo_count));
		ViewGroup supplies = request.findViewById(R.id.gonghuo_list);
		assertEquals("紫檀官帽椅", text(supplies.getChildAt(0), R.id.biaoti));
		assertEquals("租金：120元/天", text(supplies.getChildAt(0), R.id.zujin));
		assertEquals("租期：3个月", text(supplies.getChildAt(0), R.id.zuqi));
		// A supply row opens its offer, ieid 3.
		supplies.getChildAt(0).performClick();
		assertEquals(3, next(request, ProductChuZuActivity.class).getIntent().getIntExtra("ieid", 0));
		// 我要供货: the supply form, for this request.
		click(request, R.id.publish_btn);
		PublishGongHuoActivity supply = next(request, PublishGongHuoActivity.class);
		fill(supply);
		// fill's wheel choice 1, 1 shows 黄花梨 and is stored as classId 22.
		assertEquals("黄花梨", text(supply, R.id.product_type));
		click(supply, R.id.publish_btn);
		assertEquals("提交成功，请等待审核", confirm(supply));
		// The form also sets RESULT_OK for the request screen that started it.
		assertEquals(Activity.RESULT_OK, shadowOf(supply).getResultCode());
		// The new lease takes ieid 4 after the three seeded ones, and inid 1 ties it to the
		// request.
		JSONObject lease = server.store.find("leases", "ieid", 4);
		assertEquals(1, lease.getIntValue("inid"));
		assertEquals("红酸枝圈椅", lease.getString("name"));
		assertEquals(22, lease.getIntValue("classId"));
		assertEquals("高98cm", lease.getString("prodsize"));
		assertEquals("90", lease.getString("price"));
		assertEquals("3个月", lease.getString("timeLimit"));
		assertEquals("清晚期圈椅一对。", lease.getString("description"));
		// userId 1 is the account logged in at the start.
		assertEquals(1, lease.getIntValue("userId"));
		served(lease.getJSONArray("imgList"), 1);
		// The request now counts two supplies, the newest first.
		ProductQiuZuActivity again = request(leasing(), 1);
		assertEquals("2位藏家供货", text(again, R.id.gonghuo_count));
		assertEquals("红酸枝圈椅", text(((ViewGroup) again.findViewById(R.id.gonghuo_list)).getChildAt(0), R.id.biaoti));
	}

	@Test
	public void aSupplyAtAPriceChoiceAndAFailedUpload() throws Exception {
		TestServer.logIn("13800000001", "123456");
		TestServer.addRoots(122, 123, 132, 124);
		ProductQiuZuActivity request = request(leasing(), 1);
		click(request, R.id.publish_btn);
		PublishGongHuoActivity supply = next(request, PublishGongHuoActivity.class);
		// A root with no child categories picks nothing.
		chooseType(supply, R.id.chooseType, 4, 0);
		// The empty type shows that nothing was chosen.
		assertEquals("", text(supply, R.id.product_type));
		fill(supply);
		// A typed rent of 0 is refused; 面议 goes through.
		type(supply, R.id.product_price, "0");
		click(supply, R.id.publish_btn);
		assertEquals("租金请填写大于0的数字", toast());
		// my_cb selects 面议 and lets the form through.
		click(supply, R.id.my_cb);
		click(supply, R.id.publish_btn);
		assertEquals("提交成功，请等待审核", confirm(supply));
		// 面议 is stored as a price of 0.
		assertEquals("0", server.store.find("leases", "ieid", 4).getString("price"));
		// An upload that fails closes the progress dialog.
		click(request, R.id.publish_btn);
		PublishGongHuoActivity again = next(request, PublishGongHuoActivity.class);
		fill(again);
		uploadFailsBothWays(again);
	}

	/** Fills the supply form: 红酸枝圈椅, 珍木 > 黄花梨, size, 90 a day for 3 months, its text and the album's photo. */
	private static void fill(PublishGongHuoActivity supply) {
		// Fills every field the supply form checks, in the form's order.
		type(supply, R.id.product_name, "红酸枝圈椅");
		chooseType(supply, R.id.chooseType, 1, 1);
		type(supply, R.id.product_size, "高98cm");
		type(supply, R.id.product_price, "90");
		// Progress 2 gives 3个月, the timeLimit the lease stores.
		month(supply, 2);
		// flag starts the description editor for a result, which describeIn then answers.
		click(supply, R.id.flag);
		describeIn(supply, "清晚期圈椅一对。");
		gallery(supply, R.id.add_img);
	}

	/** Picks the category on the type popup's wheels and closes it with OK. */
	private static void chooseType(Activity form, int row, int root, int child) {
		// Opens the type popup from the row the form uses for it.
		click(form, row);
		((WheelView) popup().findViewById(R.id.country)).setCurrentItem(root);
		((WheelView) popup().findViewById(R.id.city)).setCurrentItem(child);
		// The wheels are set directly; OK copies the chosen root and child into the form.
		popup().findViewById(R.id.button_ok).performClick();
	}

	/** Writes the text in the editor the form has just opened, and hands it back. */
	private static void describeIn(Activity form, String text) {
		// The editor must already be started for a result by the form; this takes that pending
		// request.
		IntentForResult edit = shadowOf(form).getNextStartedActivityForResult();
		EditTextUI editor = open(EditTextUI.class, edit.intent);
		type(editor, R.id.text, text);
		click(editor, R.id.backBtn);
		// Hands the editor's result back to the form.
		shadowOf(form).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	@Test
	public void publishALeaseOffer() throws Exception {
		TestServer.logIn("13800000001", "123456");
		Cpzl_Activity leasing = leasing();
		click(leasing, R.id.btnPublish);
		PublishChuZuActivity form = next(leasing, PublishChuZuActivity.class);
		type(form, R.id.product_name, "紫砂提梁壶");
		// Wheel choice 2, 1 shows 紫砂, stored as classId 32.
		chooseType(form, R.id.product_type, 2, 1);
		assertEquals("紫砂", text(form, R.id.product_type));
		type(form, R.id.product_size, "容量400ml");
		type(form, R.id.product_price, "35.5");
		click(form, R.id.product_info);
		describeIn(form, "民国紫砂提梁壶，可租作茶会陈设。");
		camera(form, R.id.add_img);
		click(form, R.id.publish_btn);
		// This form ends with a toast and closes, where the others show a dialog.
		awaitToast("请等待审核");
		assertTrue(form.isFinishing());
		JSONObject lease = server.store.find("leases", "ieid", 4);
		// A new offer takes id 1004 and ieid 4; inid 0 means it answers no request.
		assertEquals(1004, lease.getIntValue("id"));
		assertEquals(0, lease.getIntValue("inid"));
		assertEquals(32, lease.getIntValue("classId"));
		assertEquals("35.5", lease.getString("price"));
		// timeLimit is 0, as this form sets no period.
		assertEquals("0", lease.getString("timeLimit"));
		// The offer's owner is kept as supplierId, not userId.
		assertEquals(1, lease.getIntValue("supplierId"));
		served(lease.getJSONArray("imgList"), 1);
		// It is the first offer of the list, and its detail opens.
		ProductChuZuActivity offer = offer(leasing(), 0, 4);
		assertEquals("紫砂提梁壶", text(offer, R.id.title));
		assertEquals("租金 35.5元/天", text(offer, R.id.price));
	}

	@Test
	public void publishALeaseRequestWithAPhoto() throws Exception {
		TestServer.logIn("13800000003", "123456");
		Cpzl_Activity leasing = leasing();
		click(leasing, R.id.rightToggleButton);
		click(leasing, R.id.btnPublish);
		PublishQiuZuActivity form = next(leasing, PublishQiuZuActivity.class);
		type(form, R.id.product_name, "求租翡翠摆件");
		type(form, R.id.product_price, "45");
		// Progress 1 is the second step, 2个月.
		month(form, 1);
		assertEquals("2个月", text(form, R.id.product_time));
		type(form, R.id.product_info, "婚宴陈设两个月。");
		// On this form do_publish_book is the photo button.
		assertTrue(form.findViewById(R.id.do_publish_book).isShown());
		gallery(form, R.id.do_publish_book);
		assertEquals(View.GONE, form.findViewById(R.id.dim2).getVisibility());
		// After one photo dim2 is gone and the row holds two views.
		assertEquals(2, ((ViewGroup) form.findViewById(R.id.product_imgs)).getChildCount());
		click(form, R.id.publish_btn);
		assertEquals("提交成功，请等待审核", confirm(form));
		JSONObject inquiry = server.store.find("inquiries", "id", 3);
		assertEquals("求租翡翠摆件", inquiry.getString("title"));
		assertEquals("婚宴陈设两个月。", inquiry.getString("contentText"));
		assertEquals("45", inquiry.getString("price"));
		assertEquals("2个月", inquiry.getString("timeLimit"));
		assertEquals(3, inquiry.getIntValue("userId"));
		// One uploaded file: the single album photo.
		assertEquals(1, server.store.files.size());
		// It leads the requests, with no supplies yet.
		Cpzl_Activity list = leasing();
		click(list, R.id.rightToggleButton);
		// Three requests now, the new one first.
		View first = grid(list, 3).getChildAt(0);
		assertEquals("求租翡翠摆件", text(first, R.id.prod_title));
		assertEquals("0位藏家供货", text(first, R.id.prod_count));
	}

	/** Each step fills something in; publishing is then refused with the toast after it. */
	private static void refused(Activity form, Object... steps) {
		// Steps come in pairs, a Runnable then the toast expected after a publish tap, so the
		// arguments must be even in number.
		for (int i = 0; i < steps.length; i += 2) {
			((Runnable) steps[i]).run();
			click(form, R.id.publish_btn);
			// Each step adds to the ones before it, so the toast is the first check that still
			// fails.
			assertEquals(steps[i + 1], toast());
		}
	}

	@Test
	public void formsCheckTheirFieldsAndPriceChoices() throws Exception {
		TestServer.logIn("13800000001", "123456");
		// 玉器 has no sub-types yet.
		server.store.list("categories").removeIf(c -> ((JSONObject) c).getIntValue("parentId") == 121);
		TabIndexActivity home = HomeTest.openHomeTab();
		home.jumpDetail("cprz");
		CprzPublishActivity rz = next(home, CprzPublishActivity.class);
		// For example, after the name, 1.5 fails the whole-number check; then 面议 skips the amount
		// and the period check fails next.
		refused(rz, (Runnable) () -> { }, "请填写项目名称", (Runnable) () -> type(rz, R.id.product_name, "质押"), "请填写融资金额",
				(Runnable) () -> type(rz, R.id.product_price, "1.5"), "融资金额请填写大于0的整数",
				// 面议 stands for a price of 0, which the amount check lets through; a typed 0 is refused.
				(Runnable) () -> click(rz, R.id.my_cb), "请选择融资期限",
				(Runnable) () -> click(rz, R.id.product_price_text), "请填写融资金额",
				(Runnable) () -> type(rz, R.id.product_price, "0"), "融资金额请填写大于0的整数",
				(Runnable) () -> type(rz, R.id.product_price, "5000"), "请选择融资期限",
				(Runnable) () -> month(rz, 2), "请填写藏品描述", (Runnable) () -> describe(rz, "玉璧"), "请至少选择上传一张照片");
		Cpzl_Activity leasing = leasing();
		click(leasing, R.id.btnPublish);
		PublishChuZuActivity offer = next(leasing, PublishChuZuActivity.class);
		// Root 3 with child 0 still reports no type, as that root lost its children; root 1 with
		// child 0 passes.
		refused(offer, (Runnable) () -> { }, "请填写藏品名称", (Runnable) () -> type(offer, R.id.product_name, "笔筒"), "请选择藏品类型",
				(Runnable) () -> chooseType(offer, R.id.product_type, 3, 0), "请选择藏品类型",
				(Runnable) () -> chooseType(offer, R.id.product_type, 1, 0), "请填写藏品尺寸",
				(Runnable) () -> type(offer, R.id.product_size, "高15cm"), "请填写租金",
				(Runnable) () -> click(offer, R.id.fmp_cb), "请填写藏品描述",
				(Runnable) () -> assertEquals("非卖品", text(offer, R.id.product_price_text)), "请填写藏品描述",
				(Runnable) () -> click(offer, R.id.fmp_cb), "请填写租金",
				(Runnable) () -> type(offer, R.id.product_price, "0"), "租金请填写大于0的数字",
				(Runnable) () -> type(offer, R.id.product_price, "20"),
				"请填写藏品描述", (Runnable) () -> {
					click(offer, R.id.product_info);
					describeIn(offer, "竹雕笔筒");
				}, "请至少选择上传一张照片");
		// request switches the leasing screen to the requests tab, which it stays on below.
		ProductQiuZuActivity request = request(leasing, 1);
		click(request, R.id.publish_btn);
		PublishGongHuoActivity supply = next(request, PublishGongHuoActivity.class);
		type(supply, R.id.product_name, "圈椅");
		chooseType(supply, R.id.chooseType, 1, 0);
		type(supply, R.id.product_size, "高98cm");
		type(supply, R.id.product_price, "90");
		// Name, type, size and rent are set first, so the first refusal is the period.
		refused(supply, (Runnable) () -> { }, "请填写租期", (Runnable) () -> month(supply, 3), "请填写藏品描述", (Runnable) () -> {
			click(supply, R.id.flag);
			describeIn(supply, "一对");
		}, "请至少选择上传一张照片");
		// Still on the requests tab, btnPublish opens the request form.
		click(leasing, R.id.btnPublish);
		PublishQiuZuActivity wanted = next(leasing, PublishQiuZuActivity.class);
		// A price of -5 gets the same toast as 0; a tap on the price field drops 面议 again.
		refused(wanted, (Runnable) () -> { }, "请填写求租标题", (Runnable) () -> type(wanted, R.id.product_name, "求租"), "请填写租金",
				(Runnable) () -> click(wanted, R.id.my_cb), "请填写租期",
				// A tap on the price field leaves 面议 for an empty price.
				(Runnable) () -> click(wanted, R.id.product_price), "请填写租金",
				(Runnable) () -> type(wanted, R.id.product_price, "-5"), "租金请填写大于0的数字",
				(Runnable) () -> type(wanted, R.id.product_price, "30"), "请填写租期", (Runnable) () -> month(wanted, 1), "请填写求租描述");
		// Two photos at most for a request.
		gallery(wanted, R.id.do_publish_book);
		gallery(wanted, R.id.do_publish_book);
		// A third tap on the photo button, with two photos added, is refused.
		click(wanted, R.id.do_publish_book);
		assertEquals("最多上传2张照片", toast());
		// Nothing reached the server: no financing and no uploaded file; leases and inquiries hold
		// their seeded five.
		assertEquals(0, server.store.list("finances").size() + server.store.files.size());
		assertEquals(5, server.store.list("leases").size() + server.store.list("inquiries").size());
	}

	/** Publishing whose upload fails: the waiting dialog closes and the user is asked to retry. */
	static void uploadFails(Activity form) throws Exception {
		// The toast read afterwards is this attempt's, not an earlier one.
		ShadowToast.reset();
		click(form, R.id.publish_btn);
		// Right after the tap, the latest dialog is the progress dialog; the wait ends once it
		// closes.
		Dialog waiting = ShadowDialog.getLatestDialog();
		TestServer.await(() -> !waiting.isShowing());
		assertEquals("您的网络不稳定，请重试", toast());
	}

	/** The upload fails with the server gone, and again when a page that is no JSON answers it. */
	static void uploadFailsBothWays(Activity form) throws Exception {
		// The first try fails with no server at all.
		TestServer.stop();
		uploadFails(form);
		// The second try fails against a server whose uploads answer with a page that is no JSON.
		TestServer.unreadableUploads();
		uploadFails(form);
	}

	@Test
	public void aFailedPublishGivesTheFormBack() throws Exception {
		// The returned user holds the auth key that is ended on the server below.
		UserInfo user = TestServer.logIn("13800000001", "123456");
		TabIndexActivity home = HomeTest.openHomeTab();
		home.jumpDetail("cprz");
		CprzPublishActivity rz = next(home, CprzPublishActivity.class);
		type(rz, R.id.product_name, "青花罐质押");
		type(rz, R.id.product_price, "200000");
		month(rz, 5);
		describe(rz, "明代青花罐一件。");
		gallery(rz, R.id.add_img);
		// The session has ended on the server: the request is refused and the button is back.
		server.store.logOut(user.getAuthKey());
		click(rz, R.id.publish_btn);
		awaitToast("服务器忙，请稍后重试!");
		// After the refusal the publish button is enabled again.
		assertTrue(rz.findViewById(R.id.publish_btn).isEnabled());
		Cpzl_Activity leasing = leasing();
		click(leasing, R.id.btnPublish);
		PublishChuZuActivity offer = next(leasing, PublishChuZuActivity.class);
		type(offer, R.id.product_name, "紫砂提梁壶");
		chooseType(offer, R.id.product_type, 2, 1);
		type(offer, R.id.product_size, "容量400ml");
		type(offer, R.id.product_price, "35.5");
		click(offer, R.id.product_info);
		describeIn(offer, "民国紫砂提梁壶。");
		gallery(offer, R.id.add_img);
		// The offer form stays filled while the leasing screen opens the request form, so all
		// three forms can fail in turn.
		click(leasing, R.id.rightToggleButton);
		click(leasing, R.id.btnPublish);
		PublishQiuZuActivity wanted = next(leasing, PublishQiuZuActivity.class);
		type(wanted, R.id.product_name, "求租翡翠摆件");
		type(wanted, R.id.product_price, "45");
		month(wanted, 1);
		type(wanted, R.id.product_info, "婚宴陈设。");
		gallery(wanted, R.id.do_publish_book);
		// The server is stopped before the three tries.
		TestServer.stop();
		uploadFails(rz);
		assertTrue(rz.findViewById(R.id.publish_btn).isEnabled());
		// The button's label is back to 发布.
		assertEquals("发布", text(rz, R.id.publish_btn));
		uploadFails(offer);
		uploadFails(wanted);
		// An upload answered by a page that is no JSON fails the same way.
		TestServer.unreadableUploads();
		uploadFails(rz);
		assertTrue(rz.findViewById(R.id.publish_btn).isEnabled());
		uploadFails(offer);
		uploadFails(wanted);
	}

	private static void sentToLogin(Activity form) {
		// The form shows the toast, finishes and starts the login screen.
		assertEquals("请先登录", toast());
		assertTrue(form.isFinishing());
		next(form, LoginActivity.class);
	}

	@Test
	public void loginNeededAndRefusals() throws Exception {
		// A guest is sent to log in from each form.
		TabIndexActivity home = HomeTest.openHomeTab();
		home.jumpDetail("cprz");
		// A guest is sent to login from the financing form.
		sentToLogin(next(home, CprzPublishActivity.class));
		Cpzl_Activity leasing = leasing();
		click(leasing, R.id.btnPublish);
		sentToLogin(next(leasing, PublishChuZuActivity.class));
		click(leasing, R.id.rightToggleButton);
		click(leasing, R.id.btnPublish);
		sentToLogin(next(leasing, PublishQiuZuActivity.class));
		ProductQiuZuActivity request = request(leasing, 1);
		click(request, R.id.publish_btn);
		// The request detail uses its own toast before starting login.
		assertEquals("您还未登录", toast());
		next(request, LoginActivity.class);
		// Back to the offers tab, to open an offer as a guest.
		click(leasing, R.id.leftToggleButton);
		ProductChuZuActivity offer = offer(leasing, 2, 3);
		click(offer, R.id.call);
		// call and talk use different toasts; for talk only the toast is checked.
		assertEquals("请您先登录", toast());
		next(offer, LoginActivity.class);
		click(offer, R.id.talk);
		assertEquals("请先登录", toast());
		// An offer no longer there closes its screen.
		ProductChuZuActivity gone = open(ProductChuZuActivity.class, new Intent(offer, ProductChuZuActivity.class).putExtra("ieid", 99));
		awaitToast("藏品已下架");
		assertTrue(gone.isFinishing());
		// A supply to a request no longer there is refused.
		TestServer.logIn("13800000002", "123456");
		PublishGongHuoActivity supply = open(PublishGongHuoActivity.class,
				new Intent(offer, PublishGongHuoActivity.class).putExtra("inid", 99));
		fill(supply);
		click(supply, R.id.publish_btn);
		awaitToast("服务器忙，请稍后重试!");
		// Still three leases: the refused supply stored nothing.
		assertEquals(3, server.store.list("leases").size());
	}

	@Test
	public void offersPageToTheEnd() throws Exception {
		// 61 more offers make 64: a page of 60, then the last 4.
		TestServer.copies("leases", "ieid", 1, 61);
		Cpzl_Activity leasing = leasing();
		// The first page holds 60 of the 64.
		GridView grid = grid(leasing, 60);
		PullToRefreshGridView pull = leasing.findViewById(R.id.pull_refresh_grid_hall1);
		// The tab tapped again while a page loads shows the first page once.
		TestServer.scrollToEnd(pull);
		click(leasing, R.id.leftToggleButton);
		// The count must hold at 60; the first page loaded twice would give 120.
		TestServer.awaitStill(() -> grid.getAdapter().getCount(), 60);
		// A page that fails with the server down is asked again by the next scroll.
		server = TestServer.down(() -> {
			TestServer.scrollToEnd(pull);
			TestServer.awaitToast("您的网络不稳定！");
			return null;
		});
		// Showing items 56 to 59 of 60, then going idle, reaches the end of the list and asks for
		// the page that failed.
		pull.onScroll(grid, 56, 4, 60);
		pull.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The last four arrive, making 64.
		grid(leasing, 64);
		// Position 63, the last, is lease ieid 1 itself.
		grid.performItemClick(grid, 63, 0);
		assertEquals(1, next(leasing, ProductChuZuActivity.class).getIntent().getIntExtra("ieid", 0));
	}
}
