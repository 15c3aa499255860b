/*
 * The stub server's store: the data of the app's back end, held in memory, seeded from one small
 * JSON file (categories, halls, products, home-page ads, news, launch images) and changed by the
 * methods that write. Image paths are kept relative and made absolute with the server's own
 * address where the app expects absolute ones.
 */
package com.lorvetix.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Store {

	/** The server's own address, e.g. http://127.0.0.1:8765, for absolute image addresses. */
	public final String base;
	public final JSONObject seed;
	/** Uploaded files by the path they are served under. */
	public final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** Logged-in users: auth key to user id. */
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();

	Store(String seedFile, String base) throws IOException {
		this.base = base;
		seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8));
	}

	public JSONArray list(String name) {
		return seed.getJSONArray(name);
	}

	/** The item of the list whose field holds the value, or null. */
	public JSONObject find(String list, String field, Object value) {
		for (Object o : list(list)) {
			if (String.valueOf(value).equals(((JSONObject) o).getString(field))) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	/** The next id for a new item of the list: one more than the largest id in it. */
	public int nextId(String list, String field) {
		int max = 0;
		for (Object o : list(list)) {
			max = Math.max(max, ((JSONObject) o).getIntValue(field));
		}
		return max + 1;
	}

	/** A fresh auth key for the user; "0", the app's logged-out key, is never one. */
	public String logIn(JSONObject user) {
		String key = java.util.UUID.randomUUID().toString().replace("-", "");
		sessions.put(key, user.getInteger("userId"));
		return key;
	}

	public void logOut(String authKey) {
		sessions.remove(authKey);
	}

	/** The user the auth key belongs to; an unknown key, or "0", is refused. */
	public JSONObject user(String authKey) throws StubServer.Fault {
		JSONObject user = userOrNull(authKey);
		if (user == null) {
			throw new StubServer.Fault("请先登录");
		}
		return user;
	}

	/** The user the auth key belongs to, or null for "0" or an unknown key (anonymous calls). */
	public JSONObject userOrNull(String authKey) {
		Integer id = authKey == null ? null : sessions.get(authKey);
		return id == null ? null : find("users", "userId", id);
	}

	/** A path on this server ("/…") made absolute with its address; anything else as it is. */
	public String abs(String path) {
		return path != null && path.startsWith("/") ? base + path : path;
	}

	/** Copies of the items with the named fields made absolute. */
	public JSONArray withAbs(List<Object> items, String... fields) {
		JSONArray list = new JSONArray();
		for (Object o : items) {
			JSONObject item = (JSONObject) ((JSONObject) o).clone();
			for (String field : fields) {
				item.put(field, abs(item.getString(field)));
			}
			list.add(item);
		}
		return list;
	}

	/** The page (1-based) of the list, of at most pageSize items; past the end, an empty page. */
	public static <T> List<T> page(List<T> all, int pageIndex, int pageSize) {
		int from = Math.max(0, (pageIndex - 1) * pageSize);
		return new ArrayList<T>(from >= all.size() ? new ArrayList<T>() : all.subList(from, Math.min(all.size(), from + pageSize)));
	}

	/** {"data": list}, the shape most list methods answer with. */
	public static JSONObject data(Object list) {
		JSONObject o = new JSONObject();
		o.put("data", list);
		return o;
	}
}
