/*
 * Stub server methods of publishing: ProductAdd (a product of the caller's hall, on sale at once,
 * so the category, search and hall lists show it), GetProductsByUId (the caller's products with
 * their sale status, newest first, paged), ProductModify and DelProduct (the caller's own only).
 */
package com.lorvetix.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class PublishMethods {

	private final Store store;

	PublishMethods(StubServer server) {
		store = server.store;
		server.method("ProductAdd", this::add);
		server.method("GetProductsByUId", this::mine);
		server.method("ProductModify", p -> fill(own(p, p.getIntValue("prodId")), p));
		server.method("DelProduct", p -> store.list("products").remove(own(p, p.getIntValue("productId"))));
	}

	/** Stores the product under the caller's hall, dated today. */
	private Object add(JSONObject p) throws StubServer.Fault {
		JSONObject user = store.user(p.getString("authKey"));
		if (store.find("halls", "supplierId", user.getIntValue("supplierId")) == null) {
			throw new StubServer.Fault("您还没有展厅");
		}
		JSONObject product = new JSONObject();
		product.put("id", store.nextId("products", "id"));
		product.put("supplierId", user.get("supplierId"));
		product.put("userId", user.get("userId"));
		product.put("addeddate", LocalDate.now().toString());
		product.put("status", 1);
		product.put("salestatus", 1);
		fill(product, p);
		return store.list("products").add(product);
	}

	/** Sets the product's fields from the form: category, name, text, size, price, pictures ("|"-joined). */
	private boolean fill(JSONObject product, JSONObject p) throws StubServer.Fault {
		if (store.find("categories", "categoriesId", p.getString("prodClassId")) == null) {
			throw new StubServer.Fault("藏品类型不存在");
		}
		product.put("classId", p.getIntValue("prodClassId"));
		product.put("name", p.getString("prodName"));
		product.put("description", p.getString("prodDesc"));
		product.put("prodsize", p.getString("prodSize"));
		product.put("lowestsaleprice", p.get("prodprice"));
		product.put("imgList", new JSONArray(new ArrayList<Object>(Arrays.asList(p.getString("prodImgsArr").split("\\|")))));
		return true;
	}

	/** The product of the id if it is the caller's. */
	private JSONObject own(JSONObject p, int id) throws StubServer.Fault {
		JSONObject product = store.find("products", "id", id);
		if (product == null || product.getIntValue("userId") != store.user(p.getString("authKey")).getIntValue("userId")) {
			throw new StubServer.Fault("不是您的藏品");
		}
		return product;
	}

	private Object mine(JSONObject p) throws StubServer.Fault {
		int userId = store.user(p.getString("authKey")).getIntValue("userId");
		List<Object> list = new ArrayList<Object>();
		for (Object o : store.list("products")) {
			if (((JSONObject) o).getIntValue("userId") == userId) {
				list.add(0, HomeTabMethods.item(store, (JSONObject) o));
			}
		}
		return Store.data(Store.page(list, p.getIntValue("pageIndex"), p.getIntValue("pageSize")));
	}
}
