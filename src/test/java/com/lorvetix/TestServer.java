package com.lorvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.DbUtils;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.engine.ProductCategoriesEngine;
import com.lorvetix.stubserver.StubServer;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.PreferenceUtil;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;

/**
 * The tests' one helper: starts the stub server in this JVM on the app's default address, on a
 * fresh store, and runs the main looper while the app's requests come back on their own threads;
 * with the few steps on a screen that every test takes (type, click, read a text or the toast).
 */
public final class TestServer {

	/**
	 * One server per JVM, shared by all the helpers.
	 */
	private static StubServer server;

	private TestServer() {
	}

	/** A fresh server on a fresh store, at the app's server address, replacing an earlier one. */
	public static StubServer start() throws Exception {
		// Stopped first, so the port is free again.
		stop();
		// The port is taken from Constants.SERVER, so the app's requests reach it unchanged.
		server = StubServer.start(URI.create(Constants.SERVER).getPort());
		return server;
	}

	public static void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Stops the server while the step runs, so the app's requests fail; then starts it again on the same data (not its logins). */
	public static StubServer down(Callable<?> step) throws Exception {
		// Keeps the seed's lists. Logins are not carried over, since the new store is fresh.
		Map<String, Object> data = server.store.seed;
		stop();
		step.call();
		// putAll puts the earlier list objects themselves into the new store. References a test
		// holds, such as an items array, stay live.
		start().store.seed.putAll(data);
		return server;
	}

	/** A server again, on a fresh store, whose uploads are answered by a page that is no JSON (as a failing gateway's); the toasts so far are cleared. */
	public static void unreadableUploads() throws Exception {
		// Cleared so that the next toast read comes from these uploads.
		ShadowToast.reset();
		start();
		for (String path : new String[] {"/upload/img", "/upload/head", "/upload/logo", "/upload/cms"}) {
			server.page(path, q -> "<html><body>502 Bad Gateway</body></html>");
		}
	}

	/** Logs in on the server as the app does and stores the user where the app keeps it. */
	public static UserInfo logIn(String phone, String password) throws Exception {
		JSONObject params = new JSONObject();
		params.put("UserName", phone);
		params.put("Password", password);
		JSONObject answer = JSONRPCClient.create(Constants.URL, JSONRPCParams.Versions.VERSION_2)
				.callJSONObject("Login", params);
		UserInfo user = JSON.parseObject(answer.getString("result"), UserInfo.class);
		DbUtils db = DbUtils.create(RuntimeEnvironment.getApplication(), "scdx");
		// Dropped first, so the table holds this user alone.
		db.dropTable(UserInfo.class);
		db.saveOrUpdate(user);
		return user;
	}

	/** Caches the categories as LaunchUI does at the start, and waits until they are stored. */
	public static void cacheCategories() throws Exception {
		AppController.getInstance().addToRequestQueue(new ProductCategoriesEngine().getProductCategories(new Handler()), "t");
		// Finished when the stored value is no longer the "[]" default.
		await(() -> !"[]".equals(PreferenceUtil.getValue(AppController.getInstance(), "scdx", "STORE_COlL_TYPE", "[]")));
	}

	/** A JSON-RPC error reply: it has no "result". */
	public static final String NO_RESULT = "{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":-32603,\"message\":\"Internal error\"}}";

	/**
	 * Hands the engine's request the reply as Volley does, and gives the "result" of the message
	 * it sends its handler (null when it sends none).
	 */
	public static Boolean answer(Function<Handler, JsonObjectRequest> call, String reply) throws Exception {
		// A one-element array lets the anonymous handler hand back the bundle.
		Bundle[] got = new Bundle[1];
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got[0] = msg.getData();
			}
		};
		// deliverResponse is protected in Volley; calling it hands over the reply without any
		// network.
		Method deliver = JsonRequest.class.getDeclaredMethod("deliverResponse", Object.class);
		deliver.setAccessible(true);
		deliver.invoke(call.apply(handler), new JSONObject(reply));
		// Delivers the message the request posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		return got[0] == null ? null : got[0].getBoolean("result");
	}

	/**
	 * Adds root categories with no child categories on the server (the app's wheels know eight roots),
	 * and caches the categories again.
	 */
	public static void addRoots(int... ids) throws Exception {
		for (int id : ids) {
			// parentId 0 makes the category a root.
			server.store.list("categories").add(JSON.parseObject("{\"categoriesId\":" + id + ",\"parentId\":0,\"typeName\":\"类" + id
					+ "\",\"imageUrl\":\"/img/cat" + id + ".png\"}"));
		}
		// Reset to "[]", so cacheCategories waits for the new answer instead of passing on the old
		// value.
		PreferenceUtil.saveValue(AppController.getInstance(), "scdx", "STORE_COlL_TYPE", "[]");
		cacheCategories();
	}

	/** Adds n copies of the row of the store's list whose key is id, with the keys 100, 101, ... */
	public static void copies(String list, String key, int id, int n) {
		for (int i = 0; i < n; i++) {
			// Cloned, so the copy's new key leaves the original row alone.
			com.alibaba.fastjson.JSONObject row = (com.alibaba.fastjson.JSONObject) server.store.find(list, key, id).clone();
			row.put(key, 100 + i);
			server.store.list(list).add(row);
		}
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		// Replies are posted from other threads. The looper is idled each round, and the 20 ms
		// sleep gives them time to come.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Waits for the count to reach n, and checks it still holds once the app's late replies are in. */
	public static void awaitStill(Callable<Integer> count, int n) throws Exception {
		await(() -> count.call() == n);
		// Half a second for late replies, which the idle then delivers.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(n, (int) count.call());
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs the work the click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Each try types a login name and a password and taps login, which is refused with its toast. */
	public static void refusedLogins(Activity a, String[][] tries) {
		for (String[] t : tries) {
			type(a, R.id.username_et, t[0]);
			type(a, R.id.password_et, t[1]);
			click(a, R.id.btnLogin);
			assertEquals(t[2], toast());
		}
	}

	/** What the grid tells its pull-to-refresh when a user scrolls to its end and lets go. */
	public static void scrollToEnd(PullToRefreshGridView pull) {
		GridView grid = pull.getRefreshableView();
		int count = grid.getAdapter().getCount();
		// The last four cells are visible: with 20 cells, the first visible is 16.
		pull.onScroll(grid, count - 4, 4, count);
		pull.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	public static String toast() {
		// Runs the looper so that a posted toast is shown before reading it.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	public static void awaitToast(String text) throws Exception {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
