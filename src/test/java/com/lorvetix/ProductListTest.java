package com.lorvetix;

import static com.lorvetix.HomeTest.openHomeTab;
import static com.lorvetix.TestServer.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lorvetix.activity.ProductActivity;
import com.lorvetix.activity.ProductTypeActivity;
import com.lorvetix.activity.SearchProductActivity;
import com.lorvetix.activity.TabIndexActivity;
import com.lorvetix.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A category's products (from the home tab's category grid) and the product search. */
@RunWith(RobolectricTestRunner.class)
public class ProductListTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestServer.start();
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	/** Opens the category of the home tab's category grid at the index. */
	private ProductTypeActivity openCategory(int index) throws Exception {
		TabIndexActivity home = openHomeTab();
		GridView categories = home.findViewById(R.id.GridView);
		// The click passes the grid's child view at the index as well as the index.
		categories.performItemClick(categories.getChildAt(index), index, 0);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ProductTypeActivity.class.getName(), next.getComponent().getClassName());
		// Built from the started intent so the picked category reaches the new screen.
		return Robolectric.buildActivity(ProductTypeActivity.class, next).setup().get();
	}

	private static GridView grid(android.app.Activity activity, int id) {
		return ((PullToRefreshGridView) activity.findViewById(id)).getRefreshableView();
	}

	/** Waits for the grid to hold that many products. */
	private static void awaitCount(GridView grid, int count) throws Exception {
		// The adapter stays null until the first page arrives.
		TestServer.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
	}

	@Test
	public void categoryShowsItsProductsAndSubCategories() throws Exception {
		ProductTypeActivity type = openCategory(2);
		GridView grid = grid(type, R.id.pull_refresh_grid_type_list);
		// 陶瓷 lists the products of 青花瓷 and 紫砂.
		awaitCount(grid, 2);
		assertEquals("陶瓷", ((TextView) type.findViewById(R.id.typeName)).getText().toString());
		assertEquals("青花瓷瓶", text(grid.getChildAt(0), R.id.prod_title));
		assertEquals("非卖品", text(grid.getChildAt(1), R.id.prod_price));
		// The slide menu lists the sub-categories; 紫砂 narrows the grid, the root widens it again.
		type.findViewById(R.id.btn_menu).performClick();
		// Idling the main looper lets the menu finish opening before isOpen is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(type.getSlideMenu().isOpen());
		ListView menu = type.findViewById(R.id.typeList);
		assertEquals(2, menu.getAdapter().getCount());
		// Item 1 is 紫砂, as the heading checked next shows.
		menu.performItemClick(menu.getChildAt(1), 1, 0);
		awaitCount(grid, 1);
		assertEquals("陶瓷 >> 紫砂", ((TextView) type.findViewById(R.id.typeName)).getText().toString());
		assertEquals("紫砂壶", text(grid.getChildAt(0), R.id.prod_title));
		// A null type stands for the root category.
		type.typeSelected(null);
		awaitCount(grid, 2);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent product = shadowOf(type).getNextStartedActivity();
		assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
		assertEquals(2, product.getIntExtra("proid", 0));
	}

	@Test
	public void lastItemVisibleLoadsPagesToTheEnd() throws Exception {
		// 书画 holds 2 products; 61 more make two pages of 60.
		TestServer.copies("products", "id", 1, 61);
		ProductTypeActivity type = openCategory(0);
		PullToRefreshGridView pull = type.findViewById(R.id.pull_refresh_grid_type_list);
		GridView grid = pull.getRefreshableView();
		// Pages hold 60 products, so the first load stops at 60 of the 63.
		awaitCount(grid, 60);
		TestServer.scrollToEnd(pull);
		// The short second page is the last: scrolling to the end again loads nothing more.
		awaitCount(grid, 63);
		assertEquals(160, grid.getAdapter().getItemId(62));
		TestServer.scrollToEnd(pull);
		// The wait lets a wrongly started load arrive before the count is checked again.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(63, grid.getAdapter().getCount());
	}

	/**
	 * Runs the grid's pages to the end: the end seen twice while the second page loads asks for it
	 * once, and the third page, cancelled by leaving the screen while it loads, is asked again.
	 */
	private static void pages(ActivityController<?> screen, int id, int total) throws Exception {
		PullToRefreshGridView pull = screen.get().findViewById(id);
		awaitCount(pull.getRefreshableView(), 60);
		// Both scrolls come before the second page arrives. Settling at 120 (60 + 60) shows the
		// page was asked for once, since a second request would add its products again.
		TestServer.scrollToEnd(pull);
		TestServer.scrollToEnd(pull);
		TestServer.awaitStill(() -> pull.getRefreshableView().getAdapter().getCount(), 120);
		// The third page is asked for, then the pause and stop cancel it, and the next scroll must
		// ask for it again.
		TestServer.scrollToEnd(pull);
		screen.pause().stop().restart().resume();
		TestServer.scrollToEnd(pull);
		TestServer.awaitStill(() -> pull.getRefreshableView().getAdapter().getCount(), total);
	}

	@Test
	public void listsShowEachPageOnceForTheListShown() throws Exception {
		// 121 more 山水国画 (国画, under 书画): 书画 and the search for 山水 run to three pages.
		TestServer.copies("products", "id", 1, 121);
		TestServer.cacheCategories();
		ActivityController<ProductTypeActivity> type = Robolectric.buildActivity(ProductTypeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ProductTypeActivity.class)).setup();
		// 123 is 书画's 2 products plus the 121 copies.
		pages(type, R.id.pull_refresh_grid_type_list, 123);
		// 书法 picked while 国画's first page loads shows its own product only.
		ListView menu = type.get().findViewById(R.id.typeList);
		// 国画 and 书法 are picked back to back, so the first one's page is still loading when the
		// second is asked for.
		menu.performItemClick(null, 0, 0);
		menu.performItemClick(null, 1, 0);
		GridView grid = grid(type.get(), R.id.pull_refresh_grid_type_list);
		TestServer.awaitStill(() -> grid.getAdapter().getCount(), 1);
		// A count still at 1 and the id of 书法's own product show that 国画's late page was dropped.
		assertEquals(5, grid.getAdapter().getItemId(0));
		// The search alike, and a new search while the earlier one's first page loads.
		ActivityController<SearchProductActivity> search = Robolectric.buildActivity(SearchProductActivity.class).setup();
		EditText key = search.get().findViewById(R.id.search_input);
		key.setText("山水");
		search.get().findViewById(R.id.search_btn).performClick();
		// 122 is the one seeded 山水 product plus its 121 copies.
		pages(search, R.id.pull_refresh_grid_search_product, 122);
		// The same key is searched again, then replaced by 翡翠 while that first page loads. Only
		// 翡翠's single result may stay.
		search.get().findViewById(R.id.search_btn).performClick();
		key.setText("翡翠");
		search.get().findViewById(R.id.search_btn).performClick();
		GridView found = grid(search.get(), R.id.pull_refresh_grid_search_product);
		TestServer.awaitStill(() -> found.getAdapter().getCount(), 1);
	}

	@Test
	public void searchFindsProductsByName() throws Exception {
		TabIndexActivity home = openHomeTab();
		home.findViewById(R.id.search_input).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchProductActivity.class.getName(), next.getComponent().getClassName());
		SearchProductActivity search = Robolectric.buildActivity(SearchProductActivity.class, next).setup().get();
		((EditText) search.findViewById(R.id.search_input)).setText("紫檀");
		search.findViewById(R.id.search_btn).performClick();
		GridView grid = grid(search, R.id.pull_refresh_grid_search_product);
		awaitCount(grid, 1);
		assertEquals("紫檀笔筒", text(grid.getChildAt(0), R.id.prod_title));
		assertEquals("￥3,200", text(grid.getChildAt(0), R.id.prod_price));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals(3, shadowOf(search).getNextStartedActivity().getIntExtra("proid", 0));
	}

	@Test
	public void searchRefusesAnEmptyKeyAndTellsWhenNothingIsFound() throws Exception {
		SearchProductActivity search = Robolectric.setupActivity(SearchProductActivity.class);
		EditText key = search.findViewById(R.id.search_input);
		GridView grid = grid(search, R.id.pull_refresh_grid_search_product);
		// A key of spaces only counts as empty: it brings a toast and no request, so the adapter
		// stays null.
		key.setText("  ");
		search.findViewById(R.id.search_btn).performClick();
		assertEquals("请输入藏品关键字", ShadowToast.getTextOfLatestToast());
		assertNull(grid.getAdapter());
		key.setText("宋代官窑");
		search.findViewById(R.id.search_btn).performClick();
		// A search with no results leaves the grid empty and shows its empty view with this text.
		TestServer.await(() -> "没找到？试试别的关键词".equals(((TextView) grid.getEmptyView()).getText().toString()));
		// Spaces around a name still find it.
		key.setText(" 翡翠 ");
		search.findViewById(R.id.search_btn).performClick();
		awaitCount(grid, 1);
		assertEquals("翡翠挂件", text(grid.getChildAt(0), R.id.prod_title));
	}
}
