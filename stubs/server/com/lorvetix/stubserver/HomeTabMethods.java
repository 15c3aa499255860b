/*
 * Stub server methods of the home tab: ProductListByClassId (a category's products, a root's
 * with its children's), GetProductsByProName (products whose name holds the words) and
 * SiteMessageList (the user's site messages), each paged, from the store; and the 快讯 page,
 * the news with links to their articles.
 */
package com.lorvetix.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

class HomeTabMethods {

	private final Store store;

	HomeTabMethods(StubServer server) {
		store = server.store;
		server.method("ProductListByClassId", p -> products(p, product -> inClass(product, p.getIntValue("classId"))));
		server.method("GetProductsByProName", p -> products(p, product -> product.getString("name").contains(p.getString("productName"))));
		server.method("SiteMessageList", this::siteMessages);
		server.page("/m/KuaiXun", q -> StubServer.page("最新快讯", newsLinks()));
	}

	/** The product is of the class, or of a child class of it. */
	private boolean inClass(JSONObject product, int classId) {
		JSONObject category = store.find("categories", "categoriesId", product.getIntValue("classId"));
		return product.getIntValue("classId") == classId || category != null && category.getIntValue("parentId") == classId;
	}

	/** The page of the products on sale that pass the test, as list items. */
	private JSONObject products(JSONObject p, Predicate<JSONObject> test) {
		List<Object> found = new ArrayList<Object>();
		for (Object o : store.list("products")) {
			JSONObject product = (JSONObject) o;
			if (product.getIntValue("salestatus") == 1 && test.test(product)) {
				found.add(item(store, product));
			}
		}
		return Store.data(Store.page(found, p.getIntValue("pageIndex"), p.getIntValue("pageSize")));
	}

	/** A product as the lists' ProductSupplier sees it: its first picture, absolute, as img. */
	static JSONObject item(Store store, JSONObject product) {
		JSONObject item = new JSONObject();
		for (String field : new String[] {"id", "name", "lowestsaleprice", "supplierId", "salestatus", "status"}) {
			item.put(field, product.get(field));
		}
		item.put("minDescription", product.getString("description"));
		item.put("img", store.abs(product.getJSONArray("imgList").getString(0)));
		return item;
	}

	private String newsLinks() {
		StringBuilder links = new StringBuilder();
		for (Object o : store.list("news")) {
			JSONObject news = (JSONObject) o;
			links.append("<a href=\"").append(news.getString("linkUrl")).append("\">").append(news.getString("title")).append("</a><br>");
		}
		return links.toString();
	}

	/** The logged-in user's messages, newest first. */
	private JSONObject siteMessages(JSONObject p) throws StubServer.Fault {
		int userId = store.user(p.getString("authKey")).getIntValue("userId");
		JSONArray mine = new JSONArray();
		for (Object o : store.list("messages")) {
			if (((JSONObject) o).getIntValue("userId") == userId) {
				mine.add(0, o);
			}
		}
		return Store.data(Store.page(mine, p.getIntValue("pageIndex"), p.getIntValue("pageSize")));
	}
}
