/*
 * Stub server methods of the start and the home page: GetHomeList, GetProductCategories,
 * StartUpImg, computed from the store.
 */
package com.lorvetix.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class HomeMethods {

	private final Store store;

	HomeMethods(StubServer server) {
		store = server.store;
		server.method("GetHomeList", p -> Store.data(homeList()));
		server.method("GetProductCategories", p -> Store.data(store.withAbs(store.list("categories"), "imageUrl")));
		server.method("StartUpImg", p -> Store.data(launchImages()));
	}

	/** The home-page sections of ads, and the news, with absolute image addresses. */
	private JSONObject homeList() {
		JSONObject home = store.seed.getJSONObject("home");
		JSONObject data = new JSONObject();
		for (String section : home.keySet()) {
			data.put(section, store.withAbs(home.getJSONArray(section), "fileUrl", "linkUrl"));
		}
		data.put("news", store.withAbs(store.list("news"), "fileUrl", "linkUrl"));
		return data;
	}

	/** Launch images keep their relative fileUrl: the app prefixes its own site address. */
	private JSONArray launchImages() {
		JSONArray list = new JSONArray();
		for (Object path : store.list("launchImages")) {
			JSONObject img = new JSONObject();
			img.put("fileUrl", path);
			list.add(img);
		}
		return list;
	}
}
