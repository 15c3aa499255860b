/*
 * Robolectric tests run the publish and edit forms, the my-products list and the text editor
 * against a stub server, with categories cached before each test. The helpers answer the type
 * popup, the text editor and the photo picker the way those screens return to the form: they pick
 * wheel positions, hand back result intents, and write real JPEG files. The tests then check
 * toasts, views and what the store holds. Several tests stop the server or make uploads unreadable
 * partway through, to check that the publish button comes back after a failure and that a retry
 * does not save pictures twice.
 */
package com.lorvetix;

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
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lorvetix.activity.EditProductActivity;
import com.lorvetix.activity.EditTextUI;
import com.lorvetix.activity.ForgetActivity;
import com.lorvetix.activity.IndexActivity;
import com.lorvetix.activity.MyProductActivity;
import com.lorvetix.activity.ProductActivity;
import com.lorvetix.activity.ProductTypeActivity;
import com.lorvetix.activity.RegisterActivity;
import com.lorvetix.activity.SearchProductActivity;
import com.lorvetix.activity.TabMineActivity;
import com.lorvetix.activity.TabPublishActivity;
import com.lorvetix.bean.Product;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.engine.ProductsEngine;
import com.lorvetix.stubserver.StubServer;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.CustomGalleryActivity;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Jobs 33-36: publish a product, my products, edit a product, the text editor; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {

	/**
	 * Tests read and change this server's store directly to set up data and check results.
	 */
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		// Category data is cached up front; the wheel positions passed to chooseType are read
		// against it.
		TestServer.cacheCategories();
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/**
	 * setup runs the whole lifecycle from create to visible, so the returned activity can be
	 * clicked at once.
	 */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The screen of that class the activity started last, built from its intent. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		// Intents of other classes are skipped until one of the wanted class turns up; when none
		// remain, getNextStartedActivity gives null and the loop condition throws.
		Intent intent;
		do {
			intent = shadowOf(from).getNextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(screen.getName()));
		return open(screen, intent);
	}

	/**
	 * The tab host is built, and the tab's screen is opened from the intent its tab spec holds
	 * rather than through the host's own tab view.
	 */
	private static <T extends Activity> T tab(String tag, Class<T> screen) {
		IndexActivity host = Robolectric.buildActivity(IndexActivity.class).setup().get();
		return open(screen, shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
	}

	static View popup() {
		// The content view of the popup window shown most recently anywhere in the application.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Picks the category on the type popup's wheels and closes it with OK. */
	static void chooseType(Activity a, int root, int child) {
		// root sets the country wheel and child sets the city wheel; for example, 2, 1 gives the
		// category the publish test reads back as classId 32, 0, 1 gives 12, and 0, 0 gives 11.
		click(a, R.id.product_type);
		((WheelView) popup().findViewById(R.id.country)).setCurrentItem(root);
		((WheelView) popup().findViewById(R.id.city)).setCurrentItem(child);
		// OK is clicked on the popup looked up again, after both wheels are set.
		popup().findViewById(R.id.button_ok).performClick();
	}

	/** Writes the description in the text editor the screen opens, and hands it back. */
	static void describe(Activity a, String text) {
		click(a, R.id.product_info);
		// The editor is started for a result, and its intent is kept so the result can be routed
		// back to the form.
		IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
		EditTextUI editor = open(EditTextUI.class, edit.intent);
		type(editor, R.id.text, text);
		click(editor, R.id.backBtn);
		// receiveResult passes the editor's result code and intent to the form, the same as
		// returning from the editor.
		shadowOf(a).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
	}

	/** Opens the album picker and answers it with that many new photos; gives the count it allowed. */
	static int pick(Activity a, int count) throws Exception {
		// Uses .jpg photos from the default photo button.
		return pick(a, R.id.add_img, count, ".jpg");
	}

	/** The same from that photo button, with photos named by the suffix ("": paths with no dot at all). */
	static int pick(Activity a, int button, int count, String suffix) throws Exception {
		click(a, button);
		// The photo button opens a popup, and choose_photo there starts the album picker for a
		// result.
		popup().findViewById(R.id.choose_photo).performClick();
		IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(CustomGalleryActivity.class.getName(), picker.intent.getComponent().getClassName());
		// The picker must be CustomGalleryActivity, started with its multiple-pick action.
		assertEquals("luminous.ACTION_MULTIPLE_PICK", picker.intent.getAction());
		String[] paths = new String[count];
		for (int i = 0; i < count; i++) {
			// With a suffix, files go in the app's external files directory; with "", the
			// directory is null, so Java's temp directory is used and the name gets no suffix.
			File photo = File.createTempFile("photo", suffix, suffix.isEmpty() ? null : a.getExternalFilesDir(null));
			try (FileOutputStream out = new FileOutputStream(photo)) {
				// Each file is a real 400x300 JPEG at quality 80, so the form has an image it can
				// read and upload.
				Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
			paths[i] = photo.getPath();
		}
		// The paths are handed back under all_path as a String array.
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("all_path", paths));
		// size is how many photos the form let the picker return: 5 with no photos yet, and 2
		// after 3 are added.
		return picker.intent.getIntExtra("size", 0);
	}

	/**
	 * The adapter is null until the screen sets it, so that is checked before the count, which
	 * must be exactly count.
	 */
	private static GridView grid(Activity a, int id, int count) throws Exception {
		GridView grid = ((PullToRefreshGridView) a.findViewById(id)).getRefreshableView();
		TestServer.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
		return grid;
	}

	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// Reads the whole body of the response at url.
			return in.readAllBytes();
		}
	}

	private JSONObject product(int id) {
		// The delete test waits for this to give null once product 5 is gone.
		return server.store.find("products", "id", id);
	}

	/** Fills the whole publish form: 陶瓷 > 紫砂, a name, text, size, price and two photos. */
	private static void fill(TabPublishActivity tab, String name) throws Exception {
		// Wheel positions 2 and 1 give the category saved as classId 32.
		chooseType(tab, 2, 1);
		type(tab, R.id.product_name, name);
		describe(tab, "清晚期紫砂壶，品相完好。");
		type(tab, R.id.product_size, "容量200ml");
		type(tab, R.id.product_price, "12000");
		// Two photos plus the add button make three children in product_imgs.
		pick(tab, 2);
	}

	@Test
	public void publishAProductAfterLoggingInOnTheTab() throws Exception {
		TabPublishActivity tab = tab("publish", TabPublishActivity.class);
		// A guest sees the inline login page on the publish tab.
		assertEquals(View.VISIBLE, tab.findViewById(R.id.login_page).getVisibility());
		type(tab, R.id.username_et, "13800000001");
		type(tab, R.id.password_et, "123456");
		click(tab, R.id.btnLogin);
		// Logging in as user 1 switches to the form, which shows that user's hall.
		TestServer.await(() -> tab.findViewById(R.id.main_page).getVisibility() == View.VISIBLE);
		assertEquals("张氏书画馆", text(tab, R.id.product_hall));
		assertEquals(View.GONE, tab.findViewById(R.id.login_page).getVisibility());
		fill(tab, "石瓢紫砂壶");
		assertEquals("紫砂", text(tab, R.id.product_type));
		assertEquals("清晚期紫砂壶，品相完好。", text(tab, R.id.product_info));
		assertEquals(3, ((ViewGroup) tab.findViewById(R.id.product_imgs)).getChildCount());
		click(tab, R.id.publish_btn);
		awaitToast("发布成功");
		// The new product gets id 9; the refusal test shows the store holding 8 products before
		// anything is published.
		JSONObject product = product(9);
		assertEquals("石瓢紫砂壶", product.getString("name"));
		assertEquals(32, product.getIntValue("classId"));
		assertEquals("容量200ml", product.getString("prodsize"));
		assertEquals(12000, product.getIntValue("lowestsaleprice"));
		// The owner is user 1, the one logged in on the tab.
		assertEquals(1, product.getIntValue("userId"));
		// Its hall's list (GetProductsBySupplierId) reads the products of the supplier.
		assertEquals(1, product.getIntValue("supplierId"));
		// Each photo was uploaded and is served, its thumbnail name too.
		JSONArray imgs = product.getJSONArray("imgList");
		assertEquals(2, imgs.size());
		for (Object img : imgs) {
			// Each imgList path carries a {0} placeholder: taken out, it names the uploaded file;
			// replaced with T350X350_, it names the thumbnail, whose served bytes must equal the
			// uploaded ones.
			byte[] file = server.store.files.get(((String) img).replace("{0}", ""));
			assertArrayEquals(file, get(server.store.abs(((String) img).replace("{0}", "T350X350_"))));
		}
		// Publishing clears the form, leaving an empty name and only the add button among the
		// images.
		assertEquals("", text(tab, R.id.product_name));
		assertEquals(1, ((ViewGroup) tab.findViewById(R.id.product_imgs)).getChildCount());
		// It is first among my products, in its category and found by its name.
		GridView mine = grid(next(tab, MyProductActivity.class), R.id.pull_refresh_grid_my_prod, 4);
		// User 1 now has four products, with the new one first.
		assertEquals("石瓢紫砂壶", text(mine.getChildAt(0), R.id.prod_title));
		// The price 12000 is shown with a thousands separator.
		assertEquals("￥12,000", text(mine.getChildAt(0), R.id.prod_price));
		ProductTypeActivity category = open(ProductTypeActivity.class,
				new Intent(tab, ProductTypeActivity.class).putExtra("categoryIndex", 2));
		// Category index 2 lists three products, with the new id 9 at position 2.
		assertEquals(9, grid(category, R.id.pull_refresh_grid_type_list, 3).getAdapter().getItemId(2));
		SearchProductActivity search = open(SearchProductActivity.class, new Intent(tab, SearchProductActivity.class));
		type(search, R.id.search_input, "石瓢");
		click(search, R.id.search_btn);
		// Searching for part of the name finds only the new product.
		assertEquals(9, grid(search, R.id.pull_refresh_grid_search_product, 1).getAdapter().getItemId(0));
	}

	@Test
	public void myProductsFromTheMineTabAndDeleting() throws Exception {
		TestServer.logIn("13800000001", "123456");
		// Product 3 gets status -1 and price 0.3, so the grid shows its title with the unreviewed
		// prefix and its price as ￥0.3.
		product(3).put("salestatus", -1);
		product(3).put("lowestsaleprice", 0.3);
		TabMineActivity mineTab = tab("mine", TabMineActivity.class);
		click(mineTab, R.id.myHall);
		MyProductActivity mine = next(mineTab, MyProductActivity.class);
		// User 1 has three products.
		GridView grid = grid(mine, R.id.pull_refresh_grid_my_prod, 3);
		// Newest first, the title with its sale status.
		assertEquals("行书对联", text(grid.getChildAt(0), R.id.prod_title));
		assertEquals("面议", text(grid.getChildAt(0), R.id.prod_price));
		assertEquals("(未审核)紫檀笔筒", text(grid.getChildAt(1), R.id.prod_title));
		assertEquals("￥0.3", text(grid.getChildAt(1), R.id.prod_price));
		// Tapping a cell starts a screen with the product id under the extra id.
		grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
		assertEquals(3, shadowOf(mine).getNextStartedActivity().getIntExtra("id", 0));
		click(mine, R.id.editBtn);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.deleteBtn).getVisibility());
		// Ticking one row puts the count of ticked rows into the delete button's text.
		grid.getChildAt(0).findViewById(R.id.deleteCheck).performClick();
		assertEquals("删除（1）", text(mine, R.id.deleteBtn));
		// The row drawn again shows its tick.
		assertTrue(((CheckBox) grid.getAdapter().getView(0, null, grid).findViewById(R.id.deleteCheck)).isChecked());
		// Delete removes the row from the grid at once and leaves edit mode; the store is then
		// polled until product 5 is gone, so the ticked first row was product 5.
		click(mine, R.id.deleteBtn);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(View.GONE, mine.findViewById(R.id.deleteBtn).getVisibility());
		TestServer.await(() -> product(5) == null);
		// A user with no products is asked to publish.
		TestServer.logIn("13800000003", "123456");
		// User 3 has no products, so the grid's empty view shows the prompt to publish.
		MyProductActivity none = open(MyProductActivity.class, new Intent(mine, MyProductActivity.class));
		TextView empty = (TextView) ((PullToRefreshGridView) none.findViewById(R.id.pull_refresh_grid_my_prod)).getRefreshableView().getEmptyView();
		TestServer.await(() -> empty.getText().toString().equals("您还没有藏品，快去发布"));
	}

	@Test
	public void myProductsAskEachPageOnce() throws Exception {
		// 121 more products of user 1 make 124: pages of 60, 60 and 4.
		TestServer.logIn("13800000001", "123456");
		// 121 copies of product 1 are added to user 1's three products.
		TestServer.copies("products", "id", 1, 121);
		MyProductActivity mine = open(MyProductActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyProductActivity.class));
		PullToRefreshGridView pull = mine.findViewById(R.id.pull_refresh_grid_my_prod);
		grid(mine, R.id.pull_refresh_grid_my_prod, 60);
		// Two scrolls must settle at 120. Page two asked twice would give 180, and page three
		// loaded too would give 124.
		TestServer.scrollToEnd(pull);
		TestServer.scrollToEnd(pull);
		TestServer.awaitStill(() -> pull.getRefreshableView().getAdapter().getCount(), 120);
	}

	private EditProductActivity edit(int id) throws Exception {
		// The name field matching the stored name is taken as the sign that the product has
		// loaded.
		EditProductActivity edit = open(EditProductActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditProductActivity.class).putExtra("id", id));
		TestServer.await(() -> text(edit, R.id.product_name).equals(product(id).getString("name")));
		return edit;
	}

	@Test
	public void editAProductAndSaveIt() throws Exception {
		TestServer.logIn("13800000001", "123456");
		EditProductActivity edit = edit(1);
		assertEquals("国画", text(edit, R.id.product_type));
		// The stored price is shown as a double, 12000.0.
		assertEquals("12000.0", text(edit, R.id.product_price));
		assertEquals("张氏书画馆", text(edit, R.id.product_hall));
		ViewGroup imgs = edit.findViewById(R.id.product_imgs);
		// Product 1's two pictures plus the add button make three children.
		assertEquals(3, imgs.getChildCount());
		click(edit, R.id.showDetail);
		// showDetail opens the product screen with the id under proid.
		assertEquals(1, next(edit, ProductActivity.class).getIntent().getIntExtra("proid", 0));
		// Wheel positions 0 and 1 give the category saved as classId 12.
		chooseType(edit, 0, 1);
		assertEquals("书法", text(edit, R.id.product_type));
		type(edit, R.id.product_name, "山水国画立轴");
		describe(edit, "近代山水立轴。");
		// my_cb is the negotiable box; with it ticked, the saved price is 0.
		click(edit, R.id.my_cb);
		// The first picture goes, a new one comes: five at most, so four may be picked.
		imgs.getChildAt(0).findViewById(R.id.del).performClick();
		assertEquals(4, pick(edit, 1));
		click(edit, R.id.publish_btn);
		awaitToast("已保存");
		assertTrue(edit.isFinishing());
		JSONObject product = product(1);
		assertEquals("山水国画立轴", product.getString("name"));
		assertEquals("近代山水立轴。", product.getString("description"));
		assertEquals(12, product.getIntValue("classId"));
		assertEquals(0, product.getIntValue("lowestsaleprice"));
		List<Object> pictures = product.getJSONArray("imgList");
		// The kept picture p1b comes first, still with its placeholder, and the new upload follows
		// it.
		assertEquals("/img/{0}p1b.png", pictures.get(0));
		assertTrue(server.store.files.containsKey(((String) pictures.get(1)).replace("{0}", "")));
	}

	@Test
	public void textEditorHandsBackItsText() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTextUI.class)
				.putExtra("title", "藏品介绍").putExtra("text", "旧的介绍");
		EditTextUI editor = open(EditTextUI.class, intent);
		assertEquals("藏品介绍", text(editor, R.id.title));
		assertEquals("旧的介绍", text(editor, R.id.text));
		type(editor, R.id.text, "新的介绍");
		click(editor, R.id.backBtn);
		// The back button hands back RESULT_OK with the typed text under text.
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		assertEquals("新的介绍", shadowOf(editor).getResultIntent().getStringExtra("text"));
		// The Back key leaves without handing anything back.
		EditTextUI left = open(EditTextUI.class, intent);
		// The Back key finishes the editor without setting a result, so the code stays
		// RESULT_CANCELED.
		left.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(left.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
	}

	@Test
	public void publishFormChecksPriceChoicesAndFivePhotos() throws Exception {
		TestServer.logIn("13800000001", "123456");
		TabPublishActivity tab = tab("publish", TabPublishActivity.class);
		// Each click reports the first check that fails, in this order: type, name, description,
		// price, a numeric price, then photos.
		click(tab, R.id.publish_btn);
		assertEquals("请选择藏品类型", toast());
		chooseType(tab, 0, 0);
		click(tab, R.id.publish_btn);
		assertEquals("请填写藏品名称", toast());
		// A name made only of spaces counts as empty.
		type(tab, R.id.product_name, "  ");
		click(tab, R.id.publish_btn);
		assertEquals("请填写藏品名称", toast());
		type(tab, R.id.product_name, "花鸟小品");
		click(tab, R.id.publish_btn);
		assertEquals("请填写藏品介绍", toast());
		describe(tab, "设色花鸟。");
		click(tab, R.id.publish_btn);
		assertEquals("请填写藏品参考价", toast());
		// Price text that is not digits is refused.
		type(tab, R.id.product_price, "一千");
		click(tab, R.id.publish_btn);
		assertEquals("参考价只能为数字", toast());
		// 面议 and 非卖品 exclude each other; unticking brings the price field back, empty.
		click(tab, R.id.my_cb);
		assertEquals("面议", text(tab, R.id.product_price_text));
		assertEquals(View.GONE, tab.findViewById(R.id.product_price).getVisibility());
		click(tab, R.id.fmp_cb);
		assertFalse(((android.widget.CheckBox) tab.findViewById(R.id.my_cb)).isChecked());
		assertEquals("非卖品", text(tab, R.id.product_price_text));
		// Unticking fmp_cb brings the price field back.
		click(tab, R.id.fmp_cb);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.product_price).getVisibility());
		assertEquals("", text(tab, R.id.product_price));
		// Ticked again, so the product is saved as not for sale, with price -1.
		click(tab, R.id.fmp_cb);
		click(tab, R.id.publish_btn);
		assertEquals("请至少选择上传一张照片", toast());
		// Five photos at most: the picker is told how many are left, then not opened at all.
		assertEquals(5, pick(tab, 3));
		// With 3 photos taken, the picker allows 2, which fills all five; a sixth add is then
		// refused with a toast and no picker.
		assertEquals(2, pick(tab, 2));
		click(tab, R.id.add_img);
		assertEquals("最多上传5张照片", toast());
		assertNull(shadowOf(tab).getNextStartedActivityForResult());
		ViewGroup imgs = tab.findViewById(R.id.product_imgs);
		// Deleting the fifth image frees one slot, so the picker allows 1.
		imgs.getChildAt(4).findViewById(R.id.del).performClick();
		assertEquals(1, pick(tab, 1));
		click(tab, R.id.publish_btn);
		awaitToast("发布成功");
		assertEquals(-1, product(9).getIntValue("lowestsaleprice"));
		// Wheel positions 0 and 0 give classId 11.
		assertEquals(11, product(9).getIntValue("classId"));
		assertEquals(5, product(9).getJSONArray("imgList").size());
	}

	@Test
	public void inlineLoginChecksAndAUserWithoutAHall() throws Exception {
		TabPublishActivity tab = tab("publish", TabPublishActivity.class);
		// Each row holds a login name, a password and the toast that refuses them; the rows are
		// handed to TestServer.refusedLogins with the tab.
		String[][] tries = {{"", "", "登录名不能为空"}, {"1", "", "登录名2位以上"}, {"13800000003", " ", "密码不能为空"},
				{"13800000003", "12345", "密码6位以上"}};
		TestServer.refusedLogins(tab, tries);
		// A wrong password for an existing user is refused, and the login page stays.
		type(tab, R.id.password_et, "654321");
		click(tab, R.id.btnLogin);
		awaitToast("用户名或密码错误");
		assertEquals(View.VISIBLE, tab.findViewById(R.id.login_page).getVisibility());
		// The sign-up and forgot-password links start their screens; next skips any other intents
		// started before them.
		click(tab, R.id.btnSignUp);
		next(tab, RegisterActivity.class);
		click(tab, R.id.forget_password_tv);
		next(tab, ForgetActivity.class);
		// The login name left by the last row is reused with the right password.
		type(tab, R.id.password_et, "123456");
		click(tab, R.id.btnLogin);
		TestServer.await(() -> tab.findViewById(R.id.main_page).getVisibility() == View.VISIBLE);
		// Without a hall the server refuses; the button is back for another try.
		fill(tab, "无馆之作");
		click(tab, R.id.publish_btn);
		awaitToast("服务器忙，请稍后重试!");
		assertTrue(tab.findViewById(R.id.publish_btn).isEnabled());
		assertEquals("发布", text(tab, R.id.publish_btn));
		assertEquals(8, server.store.list("products").size());
		// A photo whose path has no dot is taken too; an upload that fails gives the button back.
		pick(tab, R.id.add_img, 1, "");
		// With the server stopped, the upload fails.
		TestServer.stop();
		click(tab, R.id.publish_btn);
		awaitToast("您的网络不稳定，请重试");
		assertTrue(tab.findViewById(R.id.publish_btn).isEnabled());
		assertEquals("发布", text(tab, R.id.publish_btn));
		// So does one answered by a page that is no JSON.
		TestServer.unreadableUploads();
		// LeaseTest.uploadFails runs the failing publish on this tab.
		LeaseTest.uploadFails(tab);
		assertTrue(tab.findViewById(R.id.publish_btn).isEnabled());
	}

	@Test
	public void editAfterARefusalAFailedUploadAndAnEmptyRoot() throws Exception {
		TestServer.logIn("13800000001", "123456");
		// Roots built from these ids are added, so the wheels reach position 4, which the later
		// choice shows to be a root with no children.
		TestServer.addRoots(122, 123, 132, 124);
		// The type picker works before the product has come (this one never does).
		EditProductActivity none = open(EditProductActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditProductActivity.class).putExtra("id", 99));
		// Product 99 is not in the store, so the form never loads, yet choosing a category still
		// sets the type text.
		chooseType(none, 1, 1);
		assertEquals("黄花梨", text(none, R.id.product_type));
		// A root with no child categories picks nothing.
		EditProductActivity edit = edit(1);
		// Root 4 with child 0 leaves the type as it was.
		chooseType(edit, 4, 0);
		assertEquals("国画", text(edit, R.id.product_type));
		// The server refuses the save: the button is back, and the next try saves each picture once.
		pick(edit, 1);
		// Giving product 1 another owner makes the server refuse the save.
		product(1).put("userId", 2);
		click(edit, R.id.publish_btn);
		awaitToast("服务器忙，请稍后重试!");
		assertTrue(edit.findViewById(R.id.publish_btn).isEnabled());
		// The progress dialog is closed after the refusal.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With the owner restored, the retry must save the two kept pictures and the new one
		// exactly once, three in all.
		product(1).put("userId", 1);
		click(edit, R.id.publish_btn);
		awaitToast("已保存");
		List<Object> pictures = product(1).getJSONArray("imgList");
		assertEquals(List.of("/img/{0}p1a.png", "/img/{0}p1b.png"), pictures.subList(0, 2));
		assertEquals(3, pictures.size());
		// An upload that fails gives the button back too.
		EditProductActivity other = edit(5);
		pick(other, 1);
		TestServer.stop();
		click(other, R.id.publish_btn);
		awaitToast("您的网络不稳定，请重试");
		assertTrue(other.findViewById(R.id.publish_btn).isEnabled());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// So does one answered by a page that is no JSON.
		TestServer.unreadableUploads();
		LeaseTest.uploadFails(other);
		assertTrue(other.findViewById(R.id.publish_btn).isEnabled());
	}

	@Test
	public void editChecksAndOnlyOwnProductsChange() throws Exception {
		UserInfo user = TestServer.logIn("13800000001", "123456");
		// Product 5 loads as negotiable, so its form shows that label.
		EditProductActivity edit = edit(5);
		assertEquals("面议", text(edit, R.id.product_price_text));
		// Tapping the price leaves 面议 with an empty price, which the check catches.
		click(edit, R.id.product_price);
		click(edit, R.id.publish_btn);
		assertEquals("请填写藏品参考价", toast());
		// After three more photos the form is full, so the add button is refused.
		pick(edit, 3);
		click(edit, R.id.add_img);
		assertEquals("最多上传5张照片", toast());
		// Product 2 is user 2's: neither changed nor deleted for user 1.
		Product other = new Product();
		// A Product aimed at user 2's product is sent straight through ProductsEngine as user 1.
		other.setId(2);
		other.setClassId("31");
		other.setName("改名");
		other.setImgList(new ArrayList<String>(List.of("/img/{0}p2a.png")));
		// The update gives an empty string and the delete gives false, and the stored name stays
		// the same.
		assertEquals("", new ProductsEngine().productUpdate(other, user));
		assertFalse(new ProductsEngine().delProduct(user, 2));
		assertEquals("青花瓷瓶", product(2).getString("name"));
	}
}
