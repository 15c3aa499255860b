/*
 * Stub server methods of a product: ProductDetail, its comments (productCommonList,
 * ProductReviewPublish) and the users' favourite products (DoProductFav, GetMyFavoriteProduct),
 * worked out on the store's products, halls, users, reviews and productFavs.
 */
package com.lorvetix.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ProductMethods {

	private final Store store;

	ProductMethods(StubServer server) {
		store = server.store;
		server.method("ProductDetail", this::detail);
		server.method("productCommonList", this::comments);
		server.method("ProductReviewPublish", this::publish);
		server.method("DoProductFav", this::toggleFavourite);
		server.method("GetMyFavoriteProduct", this::favourites);
	}

	/** The product with its hall and seller, its first comment and the caller's favourite flag. */
	private Object detail(JSONObject p) throws StubServer.Fault {
		JSONObject product = product(p.getIntValue("productId"));
		JSONObject user = store.userOrNull(p.getString("authKey"));
		JSONObject hall = store.find("halls", "supplierId", product.get("supplierId"));
		JSONObject seller = store.find("users", "userId", product.get("userId"));
		JSONObject detail = (JSONObject) product.clone();
		List<String> src = new ArrayList<String>();
		for (Object img : product.getJSONArray("imgList")) {
			src.add(((String) img).replace("{0}", ""));
		}
		detail.put("imgListSrc", src);
		detail.put("supplierName", hall.getString("shopName"));
		detail.put("telPhone", hall.getString("telPhone"));
		detail.put("nickname", seller == null ? hall.getString("shopName") : seller.getString("nickName"));
		detail.put("categoryPath", store.find("categories", "categoriesId", product.get("classId")).getString("parentId")
				+ "|" + product.getString("classId"));
		List<JSONObject> reviews = reviews(product.getIntValue("id"));
		detail.put("commentCount", reviews.size());
		detail.put("flag", user != null && favourite(user, product.getIntValue("id")) != null ? 1 : 0);
		JSONObject result = new JSONObject();
		result.put("product", detail);
		result.put("productreview", reviews.isEmpty() ? new JSONObject() : reviews.get(0));
		return result;
	}

	/** A page of the product's comments, newest first, with their total. */
	private Object comments(JSONObject p) {
		List<JSONObject> reviews = reviews(p.getIntValue("productId"));
		JSONObject result = new JSONObject();
		result.put("commonlist", Store.page(reviews, p.getIntValue("pageIndex"), p.getIntValue("pageSize")));
		result.put("list_count", reviews.size());
		return result;
	}

	/** Stores the caller's comment on the product, dated today. */
	private Object publish(JSONObject p) throws StubServer.Fault {
		JSONObject user = store.user(p.getString("authKey"));
		JSONObject review = new JSONObject();
		review.put("peviewId", store.nextId("reviews", "peviewId"));
		review.put("productId", product(p.getIntValue("productId")).getIntValue("id"));
		review.put("userId", user.getIntValue("userId"));
		review.put("peviewText", p.getString("previewText"));
		review.put("createdDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		store.list("reviews").add(review);
		return review;
	}

	/** Adds the product to the caller's favourites, or takes it out when it is one; answers whether it now is. */
	private Object toggleFavourite(JSONObject p) throws StubServer.Fault {
		JSONObject user = store.user(p.getString("authKey"));
		int productId = product(p.getIntValue("productId")).getIntValue("id");
		JSONObject favourite = favourite(user, productId);
		if (favourite != null) {
			store.list("productFavs").remove(favourite);
			return false;
		}
		favourite = new JSONObject();
		favourite.put("userId", user.getIntValue("userId"));
		favourite.put("productId", productId);
		store.list("productFavs").add(favourite);
		return true;
	}

	/** A page of the caller's favourite products still in the store, the latest first, as grid cells. */
	private Object favourites(JSONObject p) throws StubServer.Fault {
		int userId = store.user(p.getString("authKey")).getIntValue("userId");
		JSONArray cells = new JSONArray();
		for (Object o : store.list("productFavs")) {
			JSONObject favourite = (JSONObject) o;
			JSONObject product = store.find("products", "id", favourite.get("productId"));
			if (favourite.getIntValue("userId") == userId && product != null) {
				JSONObject cell = new JSONObject();
				for (String field : new String[] {"id", "name", "lowestsaleprice", "supplierId", "salestatus", "status"}) {
					cell.put(field, product.get(field));
				}
				cell.put("img", store.abs(product.getJSONArray("imgList").getString(0)));
				cell.put("flag", 1);
				cells.add(0, cell);
			}
		}
		return Store.data(Store.page(cells, p.getIntValue("pageIndex"), p.getIntValue("pageSize")));
	}

	/** The product of the id; a lease offer's product id (LeaseMethods) names the offer, so it takes comments too. */
	private JSONObject product(int id) throws StubServer.Fault {
		JSONObject product = store.find(store.find("products", "id", id) != null ? "products" : "leases", "id", id);
		if (product == null) {
			throw new StubServer.Fault("藏品已下架");
		}
		return product;
	}

	private JSONObject favourite(JSONObject user, int productId) {
		for (Object o : store.list("productFavs")) {
			JSONObject favourite = (JSONObject) o;
			if (favourite.getIntValue("userId") == user.getIntValue("userId") && favourite.getIntValue("productId") == productId) {
				return favourite;
			}
		}
		return null;
	}

	/** The product's comments, newest first, each with its writer's name and avatar. */
	private List<JSONObject> reviews(int productId) {
		List<JSONObject> reviews = new ArrayList<JSONObject>();
		for (Object o : store.list("reviews")) {
			JSONObject review = (JSONObject) o;
			if (review.getIntValue("productId") == productId) {
				JSONObject writer = store.find("users", "userId", review.get("userId"));
				JSONObject shown = (JSONObject) review.clone();
				shown.put("userNickName", writer.getString("nickName"));
				shown.put("userLogo", store.abs(writer.getString("headImage")));
				reviews.add(0, shown);
			}
		}
		return reviews;
	}
}
