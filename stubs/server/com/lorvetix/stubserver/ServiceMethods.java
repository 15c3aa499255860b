/*
 * Stub server methods of the service tab (ServicesInfoList: its banners and its grid) and of the
 * full-refund (全返, section "reimburse", items by sfid) and investment (投资, section "invest",
 * items by ipid) offers: their slider pictures and booking totals, their paged lists, details and
 * bookings. Each offer puts a product of the store on offer at its own price for a number of
 * places; its section keeps the bookings ("orders"), and an offer whose places are all booked is
 * sold out (status 2).
 */
package com.lorvetix.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class ServiceMethods {

	private final Store store;

	ServiceMethods(StubServer server) {
		store = server.store;
		server.method("ServicesInfoList", p -> services());
		server.method("ProductListByReimburse", p -> list("reimburse", "sfid", p));
		server.method("ProductListByInvest", p -> list("invest", "ipid", p));
		server.method("ProductDetailByReimburse", p -> detail("reimburse", "sfid", p));
		server.method("ProductDetailByInvest", p -> detail("invest", "ipid", p));
		server.method("OrderByReimburseAdd", p -> book("reimburse", "sfid", p));
		server.method("OrderByInvestAdd", p -> book("invest", "ipid", p));
		server.method("GetReimburseCollectCoin", p -> totals("reimburse"));
		server.method("GetInvestBalance", p -> totals("invest"));
	}

	/** The service banners and grid, their pictures and web links made absolute. */
	private Object services() {
		JSONObject services = store.seed.getJSONObject("services");
		JSONObject data = new JSONObject();
		data.put("bannerAdArry", store.withAbs(services.getJSONArray("bannerAdArry"), "fileUrl", "linkUrl"));
		data.put("contentArry", store.withAbs(services.getJSONArray("contentArry"), "fileUrl", "linkUrl"));
		return Store.data(data);
	}

	private JSONObject section(String kind) {
		return store.seed.getJSONObject(kind);
	}

	/** The slider pictures, and the amounts booked in all and today, with their labels. */
	private Object totals(String kind) {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		long sum = 0;
		long day = 0;
		for (Object o : section(kind).getJSONArray("orders")) {
			JSONObject order = (JSONObject) o;
			sum += order.getLongValue("amount");
			day += order.getString("date").startsWith(today) ? order.getLongValue("amount") : 0;
		}
		JSONObject data = new JSONObject();
		data.put("sumExpenses", String.valueOf(sum));
		data.put("daySumExpenses", String.valueOf(day));
		data.put("sumExpensesTxt", section(kind).getString("sumExpensesTxt"));
		data.put("daySumExpensesTxt", section(kind).getString("daySumExpensesTxt"));
		data.put("pic", store.withAbs(section(kind).getJSONArray("pic"), "fileUrl", "linkUrl"));
		return Store.data(data);
	}

	private JSONObject offer(String kind, String idField, int id) throws StubServer.Fault {
		for (Object o : section(kind).getJSONArray("items")) {
			if (((JSONObject) o).getIntValue(idField) == id) {
				return (JSONObject) o;
			}
		}
		throw new StubServer.Fault("藏品已下架");
	}

	private List<JSONObject> orders(String kind, String idField, int id) {
		List<JSONObject> orders = new ArrayList<JSONObject>();
		for (Object o : section(kind).getJSONArray("orders")) {
			if (((JSONObject) o).getIntValue(idField) == id) {
				orders.add((JSONObject) o);
			}
		}
		return orders;
	}

	/** The offer as its product with the offer's price, labels and fields; sold out (2) when every place is booked. */
	private JSONObject view(String kind, String idField, JSONObject offer) {
		JSONObject product = store.find("products", "id", offer.get("productId"));
		JSONObject view = (JSONObject) product.clone();
		view.putAll(section(kind).getJSONObject("labels"));
		view.putAll(offer);
		view.put("lowestsaleprice", offer.get("price"));
		view.put("status", orders(kind, idField, offer.getIntValue(idField)).size() < offer.getIntValue("places") ? 1 : 2);
		view.put("img", store.abs(product.getJSONArray("imgList").getString(0)));
		return view;
	}

	/** A page of the offers, the newest first. */
	private Object list(String kind, String idField, JSONObject p) {
		List<Object> views = new ArrayList<Object>();
		for (Object o : section(kind).getJSONArray("items")) {
			views.add(0, view(kind, idField, (JSONObject) o));
		}
		return Store.data(Store.page(views, p.getIntValue("pageIndex"), p.getIntValue("pageSize")));
	}

	/** The offer with its hall and seller, its product's comments counted and the newest one, and how many booked it. */
	private Object detail(String kind, String idField, JSONObject p) throws StubServer.Fault {
		JSONObject offer = offer(kind, idField, p.getIntValue(idField));
		JSONObject product = view(kind, idField, offer);
		JSONObject hall = store.find("halls", "supplierId", product.get("supplierId"));
		JSONObject seller = store.find("users", "userId", product.get("userId"));
		List<String> src = new ArrayList<String>();
		for (Object img : product.getJSONArray("imgList")) {
			src.add(((String) img).replace("{0}", ""));
		}
		product.put("imgListSrc", src);
		product.put("supplierName", hall.getString("shopName"));
		product.put("nickname", seller == null ? hall.getString("shopName") : seller.getString("nickName"));
		JSONObject newest = null;
		int comments = 0;
		for (Object o : store.list("reviews")) {
			if (((JSONObject) o).getIntValue("productId") == product.getIntValue("id")) {
				newest = (JSONObject) o;
				comments++;
			}
		}
		JSONObject review = newest == null ? new JSONObject() : (JSONObject) newest.clone();
		if (newest != null) {
			JSONObject writer = store.find("users", "userId", newest.get("userId"));
			review.put("userNickName", writer.getString("nickName"));
			review.put("userLogo", store.abs(writer.getString("headImage")));
		}
		product.put("commentCount", comments);
		int booked = orders(kind, idField, offer.getIntValue(idField)).size();
		JSONObject result = new JSONObject();
		result.put("userCount", "已有<font color=\"#e4393c\">" + booked + "</font>人预订，剩余"
				+ (offer.getIntValue("places") - booked) + "份");
		result.put("product", product);
		result.put("productreview", review);
		return result;
	}

	/** Books a place of the offer for the caller; a sold-out offer is refused. */
	private Object book(String kind, String idField, JSONObject p) throws StubServer.Fault {
		JSONObject user = store.user(p.getString("authKey"));
		JSONObject offer = offer(kind, idField, p.getIntValue(idField));
		int booked = orders(kind, idField, offer.getIntValue(idField)).size();
		if (booked >= offer.getIntValue("places")) {
			throw new StubServer.Fault("已抢光");
		}
		JSONArray orders = section(kind).getJSONArray("orders");
		JSONObject order = new JSONObject();
		order.put("orderId", orders.size() + 1);
		order.put(idField, offer.getIntValue(idField));
		order.put("proid", offer.getIntValue("productId"));
		order.put("userId", user.getIntValue("userId"));
		for (String field : new String[] {"contact", "phone", "remark"}) {
			order.put(field, p.getString(field));
		}
		order.put("amount", offer.getLongValue("price"));
		order.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		orders.add(order);
		JSONObject result = new JSONObject();
		result.put("message", "预订成功！您是第" + (booked + 1) + "位预订者，客服将尽快与您联系。");
		return result;
	}
}
