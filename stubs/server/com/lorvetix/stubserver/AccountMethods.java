/*
 * Stub server methods of the account: Login, checking the password against the store's users and
 * issuing a fresh auth key.
 */
package com.lorvetix.stubserver;

import com.alibaba.fastjson.JSONObject;

class AccountMethods {

	private final Store store;

	AccountMethods(StubServer server) {
		store = server.store;
		server.method("Login", this::login);
	}

	private Object login(JSONObject p) throws StubServer.Fault {
		JSONObject user = store.find("users", "phone", p.getString("UserName"));
		if (user == null || !user.getString("password").equals(p.getString("Password"))) {
			throw new StubServer.Fault("用户名或密码错误");
		}
		return userInfo(user, store.logIn(user));
	}

	/** The user as the app's UserInfo sees it, with the auth key of the session. */
	JSONObject userInfo(JSONObject user, String authKey) {
		JSONObject info = new JSONObject();
		for (String field : new String[] {"userId", "nickName", "phone", "email", "sex", "supplierId"}) {
			info.put(field, user.get(field));
		}
		info.put("headImage", store.abs(user.getString("headImage")));
		JSONObject hall = store.find("halls", "supplierId", user.getIntValue("supplierId"));
		info.put("shopName", hall == null ? "" : hall.getString("shopName"));
		info.put("authKey", authKey);
		return info;
	}
}
