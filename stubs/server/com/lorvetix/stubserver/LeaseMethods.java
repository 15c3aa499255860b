/*
 * Stub server methods of financing and leasing: financing requests (FinaceAdd, kept in
 * "finances"), lease offers (LeaseAdd, ProductListByLease, ProductDetailByLease, kept in "leases")
 * and lease requests (InquiryAdd, ProductListByInquiry, InquiryDetail, kept in "inquiries"). An
 * offer that names a request (inid) is a supply answering it and shows among its offers. Each
 * offer has its lease id (ieid) and a product id (id) of its own, from 1001 up, apart from the
 * products', under which its comments go (ProductMethods).
 */
package com.lorvetix.stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

class LeaseMethods {

	private final Store store;

	LeaseMethods(StubServer server) {
		store = server.store;
		server.method("FinaceAdd", this::finance);
		server.method("LeaseAdd", this::offer);
		server.method("InquiryAdd", this::request);
		server.method("ProductListByLease", p -> page(leases(0, true), p));
		server.method("ProductListByInquiry", p -> page(inquiries(), p));
		server.method("ProductDetailByLease", this::leaseDetail);
		server.method("InquiryDetail", this::inquiryDetail);
	}

	/** Stores the caller's financing request: name, text, amount, term and pictures. */
	private Object finance(JSONObject p) throws StubServer.Fault {
		JSONObject finance = item(p, "finances", "id", "name", "prodName", "description", "prodDesc", "price", "price",
				"timeLimit", "timeLimit");
		finance.put("imgList", pictures(p));
		return store.list("finances").add(finance);
	}

	/** Stores the caller's lease offer; one naming a request (inid) is a supply to that request. */
	private Object offer(JSONObject p) throws StubServer.Fault {
		if (p.getIntValue("inid") != 0) {
			inquiry(p.getIntValue("inid"));
		}
		JSONObject lease = item(p, "leases", "id", "name", "prodName", "description", "prodDesc", "prodsize", "prodSize",
				"price", "price", "timeLimit", "timeLimit");
		lease.put("ieid", store.nextId("leases", "ieid"));
		lease.put("inid", p.getIntValue("inid"));
		lease.put("supplierId", store.user(p.getString("authKey")).getIntValue("supplierId"));
		lease.put("classId", p.getIntValue("categoryId"));
		lease.put("imgList", pictures(p));
		return store.list("leases").add(lease);
	}

	/** Stores the caller's lease request: title, text, rent and term. */
	private Object request(JSONObject p) throws StubServer.Fault {
		return store.list("inquiries").add(item(p, "inquiries", "id", "title", "title", "contentText", "contentText",
				"price", "price", "timeLimit", "timeLimit"));
	}

	/**
	 * A new item of the list for the caller, with the next id, dated today, holding the form's
	 * fields, named in pairs: the item's name, then the form's.
	 */
	private JSONObject item(JSONObject p, String list, String idField, String... fields) throws StubServer.Fault {
		JSONObject item = new JSONObject();
		item.put(idField, store.nextId(list, idField));
		item.put("userId", store.user(p.getString("authKey")).getIntValue("userId"));
		item.put("addeddate", LocalDate.now().toString());
		for (int i = 0; i < fields.length; i += 2) {
			item.put(fields[i], p.getString(fields[i + 1]));
		}
		return item;
	}

	/** The uploaded pictures of the form ("|"-joined; none when empty). */
	private static JSONArray pictures(JSONObject p) {
		JSONArray pictures = new JSONArray();
		for (String picture : String.valueOf(p.getString("prodImgsArr")).split("\\|")) {
			if (picture.startsWith("/")) {
				pictures.add(picture);
			}
		}
		return pictures;
	}

	/** The offers, newest first, as the lists show them: all (inid 0 and all), or the supplies to one request. */
	private List<Object> leases(int inid, boolean all) {
		List<Object> found = new ArrayList<Object>();
		for (Object o : store.list("leases")) {
			JSONObject lease = (JSONObject) o;
			if (all || lease.getIntValue("inid") == inid) {
				JSONObject item = new JSONObject();
				for (String field : new String[] {"id", "ieid", "name", "price", "timeLimit"}) {
					item.put(field, lease.get(field));
				}
				JSONArray imgs = lease.getJSONArray("imgList");
				item.put("img", imgs.isEmpty() ? null : store.abs(imgs.getString(0).replace("{0}", "T350X350_")));
				found.add(0, item);
			}
		}
		return found;
	}

	/** The requests, newest first, each with the number of supplies answering it. */
	private List<Object> inquiries() {
		List<Object> found = new ArrayList<Object>();
		for (Object o : store.list("inquiries")) {
			JSONObject item = (JSONObject) ((JSONObject) o).clone();
			item.put("count", leases(item.getIntValue("id"), false).size());
			item.put("time", item.getString("addeddate"));
			found.add(0, item);
		}
		return found;
	}

	/** The offer as a product: its pictures, its publisher's name and phone. */
	private Object leaseDetail(JSONObject p) throws StubServer.Fault {
		JSONObject lease = store.find("leases", "ieid", p.getIntValue("ieid"));
		if (lease == null) {
			throw new StubServer.Fault("藏品已下架");
		}
		JSONObject owner = store.find("users", "userId", lease.get("userId"));
		JSONObject product = (JSONObject) lease.clone();
		List<String> src = new ArrayList<String>();
		for (Object img : lease.getJSONArray("imgList")) {
			src.add(((String) img).replace("{0}", ""));
		}
		product.put("imgListSrc", src);
		product.put("nickname", owner.getString("nickName"));
		product.put("telPhone", owner.getString("phone"));
		JSONObject result = new JSONObject();
		result.put("product", product);
		return result;
	}

	/** The request with the supplies answering it. */
	private Object inquiryDetail(JSONObject p) throws StubServer.Fault {
		JSONObject result = new JSONObject();
		result.put("inquiry", inquiry(p.getIntValue("inid")));
		result.put("data", leases(p.getIntValue("inid"), false));
		return result;
	}

	private JSONObject inquiry(int inid) throws StubServer.Fault {
		JSONObject inquiry = store.find("inquiries", "id", inid);
		if (inquiry == null) {
			throw new StubServer.Fault("求租信息不存在");
		}
		return inquiry;
	}

	private static JSONObject page(List<Object> list, JSONObject p) {
		return Store.data(Store.page(list, p.getIntValue("pageIndex"), p.getIntValue("pageSize")));
	}
}
