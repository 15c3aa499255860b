/*
 * Stub server methods of the halls: the lists (latest by category and store group, 3D halls,
 * search by name), a hall with its products, following a hall (a toggle per user, kept in the
 * "hallFavorites" section), and the owner's own hall settings. Each 3D hall's link is a page this
 * server serves.
 */
package com.lorvetix.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

class HallMethods {

	private final Store store;

	HallMethods(StubServer server) {
		store = server.store;
		server.method("SuppliersLatestList", this::latestList);
		server.method("GetLTZG", p -> page(halls("", 0, 0, true), p));
		server.method("GetSupplierBySupName", p -> page(halls(p.getString("supplierName"), 0, 0, false), p));
		server.method("GetSupplierBySupId", this::hall);
		server.method("GetProductsBySupplierId", this::products);
		server.method("DoSupplierFav", this::follow);
		server.method("GetMyFavoriteSupplier", this::followed);
		server.method("LoadSupplierGallery", p -> hallView(ownHall(p)));
		server.method("UpdateSupplierGallery", this::update);
		for (Object o : store.list("halls")) {
			final JSONObject hall = (JSONObject) o;
			if (hall.getString("linkUrl") != null) {
				server.page(hall.getString("linkUrl"), q -> StubServer.page(hall.getString("shopName") + " 3D展厅",
						hall.getString("introduction")));
			}
		}
	}

	/** The halls of a category (cid 0: all) and of a store group (0: all). */
	private Object latestList(JSONObject p) {
		return page(halls("", p.getIntValue("cid"), p.getIntValue("storeGroup"), false), p);
	}

	/** The halls, newest first, whose name holds the text, of the category and group, with 3D links only if asked. */
	private List<Object> halls(String name, int cid, int group, boolean with3D) {
		List<Object> found = new ArrayList<Object>();
		for (Object o : store.list("halls")) {
			JSONObject hall = (JSONObject) o;
			if (hall.getString("shopName").contains(name) && (cid == 0 || hall.getIntValue("categoryId") == cid)
					&& (group == 0 || hall.getIntValue("storeGroup") == group) && (!with3D || hall.getString("linkUrl") != null)) {
				found.add(0, hallView(hall));
			}
		}
		return found;
	}

	private static JSONObject page(List<Object> list, JSONObject p) {
		return Store.data(Store.page(list, p.getIntValue("pageIndex"), p.getIntValue("pageSize")));
	}

	/** A copy of the hall with its image and link addresses absolute. */
	private JSONObject hallView(JSONObject hall) {
		JSONArray one = new JSONArray();
		one.add(hall);
		return store.withAbs(one, "logo", "backgroundPic", "linkUrl").getJSONObject(0);
	}

	private JSONObject findHall(int supplierId) throws StubServer.Fault {
		JSONObject hall = store.find("halls", "supplierId", supplierId);
		if (hall == null) {
			throw new StubServer.Fault("展厅不存在");
		}
		return hall;
	}

	/** The hall, whether the caller follows it (flag 1) or not (2), and its first page of products. */
	private Object hall(JSONObject p) throws StubServer.Fault {
		JSONObject hall = hallView(findHall(p.getIntValue("supplierId")));
		JSONObject user = store.userOrNull(p.getString("authKey"));
		hall.put("flag", user != null && favorite(user, hall.getIntValue("supplierId")) != null ? 1 : 2);
		hall.put("prodlist", Store.page(products(hall.getIntValue("supplierId")), p.getIntValue("pageIndex"), p.getIntValue("pageSize")));
		return hall;
	}

	private Object products(JSONObject p) {
		JSONObject answer = new JSONObject();
		answer.put("prodlist", Store.page(products(p.getIntValue("suppId")), p.getIntValue("pageIndex"), p.getIntValue("pageSize")));
		return answer;
	}

	/** The hall's products, newest first, as the app's ProductSupplier: the first image stands for each. */
	private List<Object> products(int supplierId) {
		List<Object> list = new ArrayList<Object>();
		for (Object o : store.list("products")) {
			JSONObject product = (JSONObject) o;
			if (product.getIntValue("supplierId") == supplierId) {
				JSONObject item = new JSONObject();
				for (String field : new String[] {"id", "name", "lowestsaleprice", "supplierId"}) {
					item.put(field, product.get(field));
				}
				item.put("img", store.abs(product.getJSONArray("imgList").getString(0)));
				list.add(0, item);
			}
		}
		return list;
	}

	private JSONObject favorite(JSONObject user, int supplierId) {
		for (Object o : store.list("hallFavorites")) {
			JSONObject fav = (JSONObject) o;
			if (fav.getIntValue("userId") == user.getIntValue("userId") && fav.getIntValue("supplierId") == supplierId) {
				return fav;
			}
		}
		return null;
	}

	/** Follows the hall, or stops following it when the caller already does; answers whether the caller follows it now. */
	private Object follow(JSONObject p) throws StubServer.Fault {
		JSONObject user = store.user(p.getString("authKey"));
		int supplierId = findHall(p.getIntValue("supplierId")).getIntValue("supplierId");
		JSONObject fav = favorite(user, supplierId);
		if (fav != null) {
			return !store.list("hallFavorites").remove(fav);
		}
		fav = new JSONObject();
		fav.put("userId", user.get("userId"));
		fav.put("supplierId", supplierId);
		return store.list("hallFavorites").add(fav);
	}

	/** The halls the caller follows, the last followed first. */
	private Object followed(JSONObject p) throws StubServer.Fault {
		JSONObject user = store.user(p.getString("authKey"));
		List<Object> list = new ArrayList<Object>();
		for (Object o : store.list("hallFavorites")) {
			if (((JSONObject) o).getIntValue("userId") == user.getIntValue("userId")) {
				list.add(0, hallView(findHall(((JSONObject) o).getIntValue("supplierId"))));
			}
		}
		return page(list, p);
	}

	/** The caller's own hall; a user who has none is refused. */
	private JSONObject ownHall(JSONObject p) throws StubServer.Fault {
		JSONObject hall = store.find("halls", "supplierId", store.user(p.getString("authKey")).getIntValue("supplierId"));
		if (hall == null) {
			throw new StubServer.Fault("您还没有展厅");
		}
		return hall;
	}

	/** Saves the owner's hall settings; an empty logo or background path keeps the old image. */
	private Object update(JSONObject p) throws StubServer.Fault {
		JSONObject hall = ownHall(p);
		hall.put("shopName", p.getString("ShopName"));
		hall.put("shopStatus", p.getString("shopStatus"));
		hall.put("introduction", p.getString("IntroductionTxt"));
		hall.put("telPhone", p.getString("telPhone"));
		hall.put("categoryId", p.getIntValue("cid"));
		if (!p.getString("logoPath").isEmpty()) {
			hall.put("logo", p.getString("logoPath"));
		}
		if (!p.getString("backgroundPath").isEmpty()) {
			hall.put("backgroundPic", p.getString("backgroundPath"));
		}
		return "成功";
	}
}
