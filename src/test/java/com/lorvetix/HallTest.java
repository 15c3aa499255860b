/*
 * Drives the hall screens under Robolectric against a stub server, started with its categories
 * cached before each test and stopped after it. Screens are built from the intents the app starts,
 * as the platform would start them, and tabs from the tab host's content intents. Where the app
 * hands work to other apps, helpers answer for them: a provider registered under the media store's
 * authority, and a crop reply that writes a JPEG of the requested size. Checks read grid adapters,
 * views, toasts and the server store's halls, follows and uploaded files. The paging tests at the
 * end grow the store so that lists run over several pages.
 */
package com.lorvetix;

import static com.lorvetix.TestServer.click;
import static com.lorvetix.TestServer.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lorvetix.activity.HallActivity;
import com.lorvetix.activity.HallSettingActivity;
import com.lorvetix.activity.IndexActivity;
import com.lorvetix.activity.MyFaveHallActivity;
import com.lorvetix.activity.SearchHallActivity;
import com.lorvetix.activity.SpecialHallListActivity;
import com.lorvetix.activity.TabHallActivity;
import com.lorvetix.activity.TabMineActivity;
import com.lorvetix.activity.WebViewActivity;
import com.lorvetix.bean.SupplierList;
import com.lorvetix.stubserver.StubServer;
import com.lorvetix.utils.AccountUtils;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Jobs 27-32: the hall tab, a hall, hall search, followed halls, hall settings, latest halls. */
@RunWith(RobolectricTestRunner.class)
public class HallTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
		TestServer.cacheCategories();
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Intent intent) throws Exception {
		// The class comes from the intent's component name at run time, so T is unchecked: a
		// caller expecting another type fails with ClassCastException at the assignment, and an
		// unknown name fails in Class.forName.
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	/** The activity the screen started last, built and shown. */
	private static <T extends Activity> T next(Activity from) throws Exception {
		// getNextStartedActivity takes the oldest start not yet taken, so calls made after several
		// starts step through them in order.
		return open(shadowOf(from).getNextStartedActivity());
	}

	/** The tab host's tab, built from its content intent as the host would start it. */
	private static <T extends Activity> T tab(String tag) throws Exception {
		IndexActivity host = Robolectric.buildActivity(IndexActivity.class).setup().get();
		// A new host is built on each call, and the tab is built on its own from the spec's
		// content intent, outside the host.
		return open(shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
	}

	private static GridView grid(Activity a, int id) {
		return ((PullToRefreshGridView) a.findViewById(id)).getRefreshableView();
	}

	/** The shop names the grid shows, once its first load has come back. */
	private static List<String> names(GridView grid, int count) throws Exception {
		// Waits for exactly count items, so a list showing any other number keeps it waiting
		// instead of passing early.
		TestServer.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			names.add(((SupplierList) grid.getAdapter().getItem(i)).getShopName());
		}
		return names;
	}

	private static void popup(int id) {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		// Idling the main looper runs the work the click posted, so its effects are in place
		// before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void write(File file, int width, int height) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
	}

	/** The host has no media store: this one lists the one photo, gives it for a camera's new entry, and a file's scan answers the file. */
	static void mediaStore(File photo) {
		ContentProvider media = new ContentProvider() {
			@Override
			public Bundle call(String method, String arg, Bundle extras) {
				Bundle out = new Bundle();
				// Answers every method the same way: the file named by arg, as a file Uri under
				// EXTRA_STREAM.
				out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
				return out;
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				// One row whose only value is the photo's path, so a query must ask for a single
				// column; MatrixCursor rejects a row whose length differs from the projection.
				MatrixCursor cursor = new MatrixCursor(projection);
				cursor.addRow(new Object[] {photo.getPath()});
				return cursor;
			}

			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return Uri.withAppendedPath(uri, "1");
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		// attachInfo gives the provider its context and authority; registering under
		// MediaStore.AUTHORITY routes the app's media-store calls here.
		media.attachInfo(RuntimeEnvironment.getApplication(), info);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
	}

	/** The host has no crop screen: this answers the app's crop request as one would, at the size asked. */
	private static void crop(Activity a, int width, int height) throws Exception {
		// The crop request must be the next activity started for a result, with the crop action
		// and the expected output size.
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(width, crop.intent.getIntExtra("outputX", 0));
		assertEquals(height, crop.intent.getIntExtra("outputY", 0));
		// The image is written to the file EXTRA_OUTPUT names, and the result carries no data, so
		// the app must read that file. For the background, 1200 by 400 is a 3:1 crop.
		write(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), width, height);
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null);
	}

	/**
	 * Returns the supplier ids a user follows, in the store's order, which the list equality
	 * checks rely on.
	 */
	private List<Integer> followed(int userId) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object o : server.store.list("hallFavorites")) {
			if (((JSONObject) o).getIntValue("userId") == userId) {
				ids.add(((JSONObject) o).getIntValue("supplierId"));
			}
		}
		return ids;
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/**
	 * The seeded tab lists three halls. Picking the third root category leaves only hall 2, and
	 * the 3D toggle hides the category menu and lists only the halls that have a link.
	 */
	@Test
	public void hallTabListsByCategoryAnd3DHalls() throws Exception {
		TabHallActivity tab = tab("hall");
		GridView grid = grid(tab, R.id.pull_refresh_grid_hall);
		assertEquals(List.of("玉器珍藏馆", "雅集瓷器馆", "张氏书画馆"), names(grid, 3));
		// The slide menu of root categories: 陶瓷 keeps its hall only.
		click(tab, R.id.typeMenu);
		assertTrue(tab.getSlideMenu().isOpen());
		LinearLayout types = tab.findViewById(R.id.typeList);
		assertEquals("陶瓷", ((TextView) types.getChildAt(2).findViewById(R.id.item_text)).getText());
		types.getChildAt(2).performClick();
		assertEquals("陶瓷", text(tab, R.id.typeName));
		assertEquals(List.of("雅集瓷器馆"), names(grid, 1));
		grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
		HallActivity hall = next(tab);
		assertEquals(2, hall.getIntent().getIntExtra("hallId", 0));
		// 3D halls: those with a link, each a page of the server opened in the web view.
		click(tab, R.id.rightToggleButton);
		assertEquals(View.GONE, tab.findViewById(R.id.typeMenu).getVisibility());
		assertEquals(List.of("雅集瓷器馆", "张氏书画馆"), names(grid, 2));
		grid.performItemClick(null, 1, grid.getAdapter().getItemId(1));
		Intent web = shadowOf(tab).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The url extra is fetched from the running stub server, and the page must carry this
		// hall's 3D title.
		assertTrue(web.getBooleanExtra("otherBrowser", false));
		assertTrue(get(web.getStringExtra("url")).contains("张氏书画馆 3D展厅"));
		click(tab, R.id.search_input);
		assertEquals(SearchHallActivity.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * In the seed, user 3 follows halls 1 and 3. The grid's third item is hall 1, and the test
	 * opens it.
	 */
	@Test
	public void hallShowsItsHeaderProductsShareAndFollow() throws Exception {
		TestServer.logIn("13800000003", "123456");
		String intro = "专营近现代名家书画。\n件件保真。\n欢迎品鉴。\n长期收购。";
		server.store.find("halls", "supplierId", 1).put("introduction", intro);
		TabHallActivity tab = tab("hall");
		GridView grid = grid(tab, R.id.pull_refresh_grid_hall);
		names(grid, 3);
		grid.performItemClick(null, 2, grid.getAdapter().getItemId(2));
		HallActivity hall = next(tab);
		TestServer.await(() -> text(hall, R.id.hall_name).equals("张氏书画馆"));
		// A long introduction shows two lines until the panel is tapped.
		TextView info = hall.findViewById(R.id.hall_info);
		assertEquals(intro, info.getText().toString());
		assertEquals(2, info.getMaxLines());
		assertEquals(View.VISIBLE, hall.findViewById(R.id.arrow).getVisibility());
		click(hall, R.id.hall_panel);
		assertTrue(info.getMaxLines() > 2);
		// User 3 follows hall 1 in the seed; its three products come two to a row.
		assertTrue(((ToggleButton) hall.findViewById(R.id.hall_follow)).isChecked());
		LinearLayout rows = hall.findViewById(R.id.listView);
		// Three products at two to a row make two rows: three divided by two, rounded up.
		assertEquals(2, rows.getChildCount());
		assertEquals("行书对联", ((TextView) rows.getChildAt(0).findViewById(R.id.column1).findViewById(R.id.product_name)).getText());
		assertEquals(View.VISIBLE, hall.findViewById(R.id.noMore).getVisibility());
		rows.getChildAt(0).findViewById(R.id.column2).performClick();
		assertEquals(3, shadowOf(hall).getNextStartedActivity().getIntExtra("proid", 0));
		click(hall, R.id.share_btn);
		// Sharing starts a chooser; the wrapped intent in EXTRA_INTENT carries the text, which
		// ends with hall 1's store path.
		Intent share = shadowOf(hall).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/m/Store/1"));
		click(hall, R.id.hall_follow);
		// Unfollowing hall 1 leaves user 3 following only hall 3, and the toggle unchecked.
		TestServer.await(() -> followed(3).equals(List.of(3)));
		assertFalse(((ToggleButton) hall.findViewById(R.id.hall_follow)).isChecked());
	}

	/**
	 * Logged out, a follow tap is answered by the login hint and the toggle is set back to
	 * unchecked. After login, a follow is stored, shown checked on a newly built screen, and
	 * removed by another tap.
	 */
	@Test
	public void followNeedsLoginAndTogglesOnAndOff() throws Exception {
		HallActivity hall = open(new Intent(RuntimeEnvironment.getApplication(), HallActivity.class).putExtra("hallId", 2));
		TestServer.await(() -> text(hall, R.id.hall_name).equals("雅集瓷器馆"));
		click(hall, R.id.hall_follow);
		assertEquals(hall.getString(R.string.login_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(((ToggleButton) hall.findViewById(R.id.hall_follow)).isChecked());
		TestServer.logIn("13800000001", "123456");
		click(hall, R.id.hall_follow);
		TestServer.await(() -> followed(1).equals(List.of(2)));
		HallActivity again = open(hall.getIntent());
		TestServer.await(() -> text(again, R.id.hall_name).length() > 0);
		assertTrue(((ToggleButton) again.findViewById(R.id.hall_follow)).isChecked());
		click(again, R.id.hall_follow);
		TestServer.await(() -> followed(1).isEmpty());
	}

	/**
	 * An empty search is refused at once. A name padded with spaces still finds hall 2, so the
	 * input is expected to be trimmed. A word that no hall has fills the empty view's text.
	 */
	@Test
	public void searchFindsHallsByName() throws Exception {
		SearchHallActivity search = open(new Intent(RuntimeEnvironment.getApplication(), SearchHallActivity.class));
		click(search, R.id.search_btn);
		assertEquals("请输入展厅名称", ShadowToast.getTextOfLatestToast());
		GridView grid = grid(search, R.id.pull_refresh_grid_search_hall);
		((EditText) search.findViewById(R.id.search_input)).setText(" 瓷器 ");
		click(search, R.id.search_btn);
		assertEquals(List.of("雅集瓷器馆"), names(grid, 1));
		grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
		assertEquals(2, shadowOf(search).getNextStartedActivity().getIntExtra("hallId", 0));
		((EditText) search.findViewById(R.id.search_input)).setText("青铜");
		click(search, R.id.search_btn);
		TestServer.await(() -> "没找到？试试别的关键词".equals(((TextView) ((PullToRefreshGridView) search
				.findViewById(R.id.pull_refresh_grid_search_hall)).getRefreshableView().getEmptyView()).getText()));
	}

	/**
	 * Deleting the ticked first hall in edit mode removes it from both the grid and the store.
	 */
	@Test
	public void followedHallsListAndUnfollow() throws Exception {
		TestServer.logIn("13800000003", "123456");
		TabMineActivity mine = tab("mine");
		click(mine, R.id.myFavHall_ll);
		MyFaveHallActivity fave = next(mine);
		GridView grid = grid(fave, R.id.pull_refresh_grid_fave_hall);
		assertEquals(List.of("玉器珍藏馆", "张氏书画馆"), names(grid, 2));
		click(fave, R.id.editBtn);
		grid.getChildAt(0).findViewById(R.id.deleteCheck).performClick();
		click(fave, R.id.deleteBtn);
		assertEquals(List.of("张氏书画馆"), names(grid, 1));
		TestServer.await(() -> followed(3).equals(List.of(1)));
		// Editing again starts with nothing ticked: the reused row does not keep the old tick.
		click(fave, R.id.editBtn);
		assertFalse(((CheckBox) grid.getChildAt(0).findViewById(R.id.deleteCheck)).isChecked());
		grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
		assertEquals(1, shadowOf(fave).getNextStartedActivity().getIntExtra("hallId", 0));
	}

	/**
	 * User 1 owns hall 1. The test changes its type, open state and name, uploads a background
	 * from the camera and a logo from the gallery, submits, and checks the server's hall, the
	 * served images and the stored user.
	 */
	@Test
	public void hallSettingsEditTheOwnHall() throws Exception {
		TestServer.logIn("13800000001", "123456");
		TabMineActivity mine = tab("mine");
		click(mine, R.id.hallSetting_ll);
		HallSettingActivity setting = next(mine);
		TestServer.await(() -> text(setting, R.id.hall_name).equals("张氏书画馆"));
		assertEquals("书画", text(setting, R.id.hall_type));
		// The type wheel: 陶瓷 is the third root category.
		click(setting, R.id.types);
		((WheelView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.country)).setCurrentItem(2);
		// Wheel index 2 is the third root category; after OK the label shows it, and the hall is
		// saved with categoryId 120.
		popup(R.id.button_ok);
		assertEquals("陶瓷", text(setting, R.id.hall_type));
		click(setting, R.id.hall_open_state);
		((EditText) setting.findViewById(R.id.hall_name)).setText("张氏书画新馆");
		File photo = new File(setting.getExternalFilesDir(null), "photo.jpg");
		write(photo, 900, 900);
		// The photo lies in the app's external files dir and is the one item the provider lists
		// for the gallery.
		mediaStore(photo);
		// The background: a photo from the camera (the host's storage mounted), cropped 3:1.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(setting, R.id.hall_bg);
		popup(R.id.take_photo);
		// The camera request names its file in EXTRA_OUTPUT; a 1600 by 900 shot is written there
		// before the result is delivered.
		IntentForResult shot = shadowOf(setting).getNextStartedActivityForResult();
		write(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 1600, 900);
		shadowOf(setting).receiveResult(shot.intent, Activity.RESULT_OK, null);
		crop(setting, 1200, 400);
		TestServer.await(() -> server.store.files.size() == 1);
		// The logo: a photo picked in the app's gallery, which lists the host's media store.
		click(setting, R.id.hall_logo);
		popup(R.id.choose_photo);
		IntentForResult pick = shadowOf(setting).getNextStartedActivityForResult();
		// The pick is answered by the app's own gallery, built from the pick intent; its first
		// item is the provider's one photo.
		CustomGalleryActivity gallery = open(pick.intent);
		((GridView) gallery.findViewById(R.id.gridGallery)).performItemClick(null, 0, 0);
		assertEquals(photo.getPath(), shadowOf(gallery).getResultIntent().getStringExtra("single_path"));
		shadowOf(setting).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		crop(setting, 800, 800);
		// The picked photo is still 900 wide, because the crop wrote to another file.
		assertEquals(900, BitmapFactory.decodeFile(photo.getPath()).getWidth());
		TestServer.await(() -> server.store.files.size() == 2);
		click(setting, R.id.submit_btn);
		TestServer.await(() -> "成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject hall = server.store.find("halls", "supplierId", 1);
		assertEquals("张氏书画新馆", hall.getString("shopName"));
		assertEquals(120, hall.getIntValue("categoryId"));
		assertEquals("2", hall.getString("shopStatus"));
		for (String image : new String[] {hall.getString("logo"), hall.getString("backgroundPic")}) {
			// Each saved image path, made absolute by the store, must serve exactly the bytes the
			// store holds for it.
			assertArrayEquals(server.store.files.get(image), new URL(server.store.abs(image)).openStream().readAllBytes());
		}
		assertFalse(hall.getString("logo").equals(hall.getString("backgroundPic")));
		assertEquals("张氏书画新馆", AccountUtils.getLoginUser(setting).getShopName());
		click(setting, R.id.right_btn);
		assertEquals(1, shadowOf(setting).getNextStartedActivity().getIntExtra("hallId", 0));
		// With the server gone, or a page that is no JSON answering, the upload fails and says so.
		TestServer.stop();
		// Each pass delivers the gallery's result again, so each pass crops and uploads anew; the
		// unreadableUploads call at the end of the first pass sets up the second.
		for (int i = 0; i < 2; i++) {
			shadowOf(setting).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
			crop(setting, 800, 800);
			TestServer.awaitToast("您的网络不稳定，请重试");
			TestServer.unreadableUploads();
		}
	}

	@Test
	public void hallSettingsFormChecks() throws Exception {
		// A user without a hall has nothing to edit: the screen closes.
		TestServer.logIn("13800000003", "123456");
		HallSettingActivity none = open(new Intent(RuntimeEnvironment.getApplication(), HallSettingActivity.class));
		TestServer.await(none::isFinishing);
		TestServer.logIn("13800000001", "123456");
		// Submit before the hall has arrived sends nothing.
		Robolectric.buildActivity(HallSettingActivity.class).create().get().findViewById(R.id.submit_btn).performClick();
		server.store.find("halls", "supplierId", 1).put("categoryId", 0);
		HallSettingActivity setting = open(new Intent(RuntimeEnvironment.getApplication(), HallSettingActivity.class));
		TestServer.await(() -> text(setting, R.id.hall_name).equals("张氏书画馆"));
		click(setting, R.id.submit_btn);
		assertEquals("请选择展厅类型", ShadowToast.getTextOfLatestToast());
		((EditText) setting.findViewById(R.id.hall_name)).setText("  ");
		click(setting, R.id.submit_btn);
		assertEquals("请输入展厅名称", ShadowToast.getTextOfLatestToast());
		// A name of spaces is refused like an empty one, and none of the refusals changes the
		// stored name.
		assertEquals("张氏书画馆", server.store.find("halls", "supplierId", 1).getString("shopName"));
	}

	/**
	 * The title comes from the name extra; in the seed only hall 2 is in group one.
	 */
	@Test
	public void specialHallsListTheLatestOfGroupOne() throws Exception {
		SpecialHallListActivity special = open(new Intent(RuntimeEnvironment.getApplication(), SpecialHallListActivity.class)
				.putExtra("name", "特色展馆"));
		assertEquals("特色展馆", text(special, R.id.title));
		GridView grid = grid(special, R.id.pull_refresh_grid_hall);
		assertEquals(List.of("雅集瓷器馆"), names(grid, 1));
		grid.performItemClick(null, 0, grid.getAdapter().getItemId(0));
		assertEquals(2, shadowOf(special).getNextStartedActivity().getIntExtra("hallId", 0));
	}

	/** 121 more halls of 陶瓷 and group 1, with 3D pages, all followed by user 3: each hall list runs to three pages. */
	private void moreHalls() {
		// Clones of hall 2 with supplier ids 100 to 220. With them the tab lists 124 halls, hall
		// 2's category and group one 122 each, and user 3 follows 123. At 60 a page each list
		// needs three pages, for example 124 = 60 + 60 + 4.
		for (int i = 0; i < 121; i++) {
			// clone() gives a shallow copy; only supplierId is replaced, so nested values stay
			// shared with hall 2.
			JSONObject h = (JSONObject) server.store.find("halls", "supplierId", 2).clone();
			h.put("supplierId", 100 + i);
			server.store.list("halls").add(h);
			server.store.list("hallFavorites").add(JSONObject.parseObject("{\"userId\":3,\"supplierId\":" + (100 + i) + "}"));
		}
	}

	private static int count(PullToRefreshGridView pull) {
		return pull.getRefreshableView().getAdapter().getCount();
	}

	/**
	 * Two races while a page loads: a second scroll to the end, and a change of category.
	 */
	@Test
	public void hallListsShowEachPageOnceForTheListShown() throws Exception {
		moreHalls();
		// Followed halls: the end seen twice while the second page loads asks for it once.
		TestServer.logIn("13800000003", "123456");
		MyFaveHallActivity fave = open(new Intent(RuntimeEnvironment.getApplication(), MyFaveHallActivity.class));
		PullToRefreshGridView favePull = fave.findViewById(R.id.pull_refresh_grid_fave_hall);
		names(favePull.getRefreshableView(), 60);
		TestServer.scrollToEnd(favePull);
		TestServer.scrollToEnd(favePull);
		TestServer.awaitStill(() -> count(favePull), 120);
		// The hall tab: a category chosen while a page loads shows its own halls only.
		TabHallActivity tab = tab("hall");
		PullToRefreshGridView pull = tab.findViewById(R.id.pull_refresh_grid_hall);
		names(pull.getRefreshableView(), 60);
		// The second page of all halls is still loading when the first type-list entry is chosen.
		TestServer.scrollToEnd(pull);
		((LinearLayout) tab.findViewById(R.id.typeList)).getChildAt(0).performClick();
		// The count must settle at 1: the late page of all halls is not added to the new
		// category's list.
		TestServer.awaitStill(() -> count(pull), 1);
		assertEquals(List.of("张氏书画馆"), names(pull.getRefreshableView(), 1));
		// Volume keys keep their default handling.
		assertFalse(tab.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	/**
	 * For the tab and then the special list, a page that fails while the server is down is
	 * requested again by the next scroll once the server is back.
	 */
	@Test
	public void hallListsAskAFailedPageAgain() throws Exception {
		moreHalls();
		TabHallActivity tab = tab("hall");
		SpecialHallListActivity special = open(new Intent(RuntimeEnvironment.getApplication(), SpecialHallListActivity.class));
		for (Activity screen : new Activity[] {tab, special}) {
			PullToRefreshGridView pull = screen.findViewById(R.id.pull_refresh_grid_hall);
			names(pull.getRefreshableView(), 60);
			// Cleared so that awaitToast sees this screen's failure toast, not the one left from
			// the previous pass.
			ShadowToast.reset();
			server = TestServer.down(() -> {
				TestServer.scrollToEnd(pull);
				TestServer.awaitToast("您的网络不稳定！");
				return null;
			});
			TestServer.scrollToEnd(pull);
			TestServer.awaitStill(() -> count(pull), 120);
		}
	}

	@Test
	public void pagingRunsToTheEnd() throws Exception {
		// 36 products: a hall page holds 30, the button loads the last 6.
		TestServer.copies("products", "id", 1, 33);
		HallActivity hall = open(new Intent(RuntimeEnvironment.getApplication(), HallActivity.class).putExtra("hallId", 1));
		LinearLayout rows = hall.findViewById(R.id.listView);
		// 30 products at two to a row make 15 rows; the no-more line stays hidden while more
		// products remain.
		TestServer.await(() -> rows.getChildCount() == 15);
		assertEquals(View.GONE, hall.findViewById(R.id.noMore).getVisibility());
		click(hall, R.id.bt_load);
		// The last 6 products add 3 rows, making 18, and the end shows: the no-more line is
		// visible and the load area is gone.
		TestServer.await(() -> rows.getChildCount() == 18);
		assertEquals(View.VISIBLE, hall.findViewById(R.id.noMore).getVisibility());
		assertEquals(View.GONE, hall.findViewById(R.id.moredata).getVisibility());
		// 64 halls: the tab's grid takes 60 a page, the last item seen loads the other 4, then stops.
		TestServer.copies("halls", "supplierId", 3, 61);
		TabHallActivity tab = tab("hall");
		PullToRefreshGridView ptr = tab.findViewById(R.id.pull_refresh_grid_hall);
		GridView grid = ptr.getRefreshableView();
		names(grid, 60);
		for (int i = 0; i < 2; i++) {
			int count = grid.getAdapter().getCount();
			// Reports the last six items as visible: first visible 54 plus 6 visible reaches 60,
			// the total, so the end is on screen; going idle then starts the next page.
			ptr.onScroll(grid, count - 6, 6, count);
			ptr.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			// The second pass is already at 64 and must stay there: a scroll at the end loads
			// nothing more.
			names(grid, 64);
		}
	}
}
