/*
 * Stub server methods of the account: sign-up with an SMS code, Login (checking the password
 * against the store's users and issuing a fresh auth key), the password sent by SMS and changed,
 * the profile and head image, the mine tab's counts, logout, devices, feedback, the agreement and
 * the version check; and the mine tab's per-user pages. The SMS gateway is the store's "outbox":
 * what it sends to a phone is listed there and on the page /sms (?phone= for one number).
 */
package com.lorvetix.stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

class AccountMethods {

	/** The mine tab's per-user pages (Constants), each with its title. */
	private static final String[][] USER_PAGES = {{"/m/User/TeJia", "特价订单"}, {"/m/User/TouZiDingDan", "投资订单"},
			{"/m/User/ZhangDan", "我的账单"}, {"/m/User/QiuGou", "我的求购"}, {"/m/User/RongZi", "我的融资"},
			{"/m/User/ChuZu", "我的出租"}, {"/m/User/QiuZu", "我的求租"}, {"/m/User/DuoBao", "夺宝记录"},
			{"/m/User/QuanFan", "全返订单"}, {"/m/User/KuaiXun", "我的快讯"}};

	private final Store store;
	/** The sign-up code last sent to each phone. */
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Random random = new Random();

	AccountMethods(StubServer server) {
		store = server.store;
		server.method("Login", this::login);
		server.method("SendSMS", this::sendSms);
		server.method("RegisterUser", this::register);
		server.method("FindPwdBySMS", this::findPassword);
		server.method("ChangePassword", this::changePassword);
		server.method("UpdateUserInfo", this::updateUser);
		server.method("UpdateGravatar", this::updateHead);
		server.method("GetMineList", p -> userInfo(store.user(p.getString("authKey")), p.getString("authKey")));
		server.method("LogOut", p -> {
			store.logOut(p.getString("authKey"));
			return true;
		});
		server.method("UsersDevices", this::device);
		server.method("LiveMessage", this::feedback);
		server.method("registerStatement", p -> html(store.seed.getJSONObject("pages").getJSONObject("/m/Register/Statement")));
		server.method("checkVersion", p -> {
			JSONObject version = (JSONObject) store.seed.getJSONObject("version").clone();
			version.put("downloadUrl", store.abs(version.getString("downloadUrl")));
			return version;
		});
		server.page("/sms", this::outbox);
		server.page("/m/User/Logout", q -> StubServer.page("退出登录", "您已退出网页登录。"));
		for (String[] page : USER_PAGES) {
			server.page(page[0], q -> userPage(page[0], page[1], store.userOrNull(q.get("authkey"))));
		}
	}

	private Object login(JSONObject p) throws StubServer.Fault {
		JSONObject user = store.find("users", "phone", p.getString("UserName"));
		if (user == null || !user.getString("password").equals(p.getString("Password"))) {
			throw new StubServer.Fault("用户名或密码错误");
		}
		return userInfo(user, store.logIn(user));
	}

	/** 1 sent, -3 the phone is registered already, 0 a message went to it less than a minute ago. */
	private Object sendSms(JSONObject p) {
		String phone = p.getString("phone");
		if (store.find("users", "phone", phone) != null) {
			return -3;
		}
		if (sentLately(phone)) {
			return 0;
		}
		codes.put(phone, sixDigits());
		sms(phone, "您的注册验证码是" + codes.get(phone) + "，请在注册页填入。");
		return 1;
	}

	private Object register(JSONObject p) throws StubServer.Fault {
		String phone = p.getString("Phone");
		if (store.find("users", "phone", phone) != null) {
			throw new StubServer.Fault("手机号码已注册");
		}
		if (codes.get(phone) == null || !codes.get(phone).equals(p.getString("smsCheckCode"))) {
			throw new StubServer.Fault("验证码错误");
		}
		codes.remove(phone);
		JSONObject user = new JSONObject();
		user.put("userId", store.nextId("users", "userId"));
		user.put("phone", phone);
		user.put("password", p.getString("Password"));
		user.put("nickName", p.getString("NickName"));
		user.put("sex", "1");
		user.put("email", "");
		user.put("supplierId", 0);
		store.list("users").add(user);
		return userInfo(user, store.logIn(user));
	}

	/** 1 a new password was sent, 2 the phone is not registered, 0 a message went to it lately. */
	private Object findPassword(JSONObject p) {
		JSONObject user = store.find("users", "phone", p.getString("phone"));
		if (user == null) {
			return 2;
		}
		if (sentLately(user.getString("phone"))) {
			return 0;
		}
		user.put("password", sixDigits());
		sms(user.getString("phone"), "您的新密码是" + user.getString("password") + "，请登录后修改。");
		return 1;
	}

	/** Refusals carry {"message"}, which is what the change-password screen shows. */
	private Object changePassword(JSONObject p) throws StubServer.Fault {
		JSONObject user = store.userOrNull(p.getString("authKey"));
		if (user == null || !user.getString("password").equals(p.getString("password"))) {
			JSONObject refusal = new JSONObject();
			refusal.put("message", user == null ? "请先登录" : "原密码错误");
			throw new StubServer.Fault(refusal);
		}
		user.put("password", p.getString("NewPassword"));
		return true;
	}

	private Object updateUser(JSONObject p) throws StubServer.Fault {
		JSONObject user = store.user(p.getString("authKey"));
		JSONObject owner = store.find("users", "phone", p.getString("Phone"));
		if (owner != null && owner != user) {
			throw new StubServer.Fault("该手机号码已被使用");
		}
		user.put("phone", p.getString("Phone"));
		user.put("email", p.getString("Email"));
		user.put("nickName", p.getString("NickName"));
		user.put("sex", p.getString("Sex"));
		return true;
	}

	/** The head image is a file uploaded to /upload/head; its "{0}" size mark is dropped. */
	private Object updateHead(JSONObject p) throws StubServer.Fault {
		String path = p.getString("fileName").replace("{0}", "");
		if (!store.files.containsKey(path)) {
			throw new StubServer.Fault("头像文件不存在");
		}
		store.user(p.getString("authKey")).put("headImage", path);
		return true;
	}

	/** Keeps one entry per device: the user and push id it was last bound to. */
	private Object device(JSONObject p) {
		store.list("devices").removeIf(d -> Objects.equals(((JSONObject) d).getString("deviceID"), p.getString("deviceID")));
		JSONObject device = new JSONObject();
		for (String field : new String[] {"deviceID", "registrationID", "userID", "os", "verson"}) {
			device.put(field, p.get(field));
		}
		store.list("devices").add(device);
		return true;
	}

	/** Feedback is kept with the sender's user id, 0 when nobody is logged in. */
	private Object feedback(JSONObject p) {
		JSONObject user = store.userOrNull(p.getString("authKey"));
		JSONObject message = new JSONObject();
		message.put("userId", user == null ? 0 : user.getIntValue("userId"));
		for (String field : new String[] {"telephone", "email", "content"}) {
			message.put(field, p.getString(field));
		}
		store.list("feedback").add(message);
		return true;
	}

	/**
	 * The user as the app's UserInfo sees it, with the auth key of the session, the counts of the
	 * mine tab (own products, favourite products, followed halls) and the wallet.
	 */
	JSONObject userInfo(JSONObject user, String authKey) {
		JSONObject info = new JSONObject();
		for (String field : new String[] {"userId", "nickName", "phone", "email", "sex", "supplierId", "balance", "collectCoin"}) {
			info.put(field, user.get(field));
		}
		info.put("headImage", store.abs(user.getString("headImage")));
		JSONObject hall = store.find("halls", "supplierId", user.getIntValue("supplierId"));
		info.put("shopName", hall == null ? "" : hall.getString("shopName"));
		info.put("authKey", authKey);
		info.put("myProducts", count("products", user));
		info.put("myFavProducts", count("productFavs", user));
		info.put("myFavSupplier", count("hallFavorites", user));
		info.put("balanceTxt", "余额");
		info.put("collectCoinTxt", "藏币");
		return info;
	}

	/** How many items of the list belong to the user. */
	private int count(String list, JSONObject user) {
		return (int) store.list(list).stream().filter(o -> ((JSONObject) o).getIntValue("userId") == user.getIntValue("userId")).count();
	}

	private String sixDigits() {
		return String.valueOf(100000 + random.nextInt(900000));
	}

	/** The SMS gateway: the message is put in the outbox. */
	private void sms(String phone, String text) {
		JSONObject sms = new JSONObject();
		sms.put("phone", phone);
		sms.put("text", text);
		sms.put("time", System.currentTimeMillis());
		store.list("outbox").add(sms);
	}

	private boolean sentLately(String phone) {
		return store.list("outbox").stream().anyMatch(o -> ((JSONObject) o).getString("phone").equals(phone)
				&& System.currentTimeMillis() - ((JSONObject) o).getLongValue("time") < 60000);
	}

	/** The outbox, newest first, all of it or what went to ?phone=. */
	private String outbox(Map<String, String> query) {
		StringBuilder list = new StringBuilder();
		for (int i = store.list("outbox").size() - 1; i >= 0; i--) {
			JSONObject sms = store.list("outbox").getJSONObject(i);
			if (query.get("phone") == null || query.get("phone").equals(sms.getString("phone"))) {
				list.append("<br>").append(new Date(sms.getLongValue("time"))).append(" ").append(sms.getString("phone"))
						.append("：").append(sms.getString("text"));
			}
		}
		return StubServer.page("短信发件箱", list.length() == 0 ? "（空）" : list.substring(4));
	}

	/** A page of the mine tab made for the user of its authkey; the bill shows the wallet. */
	private String userPage(String path, String title, JSONObject user) {
		if (user == null) {
			return StubServer.page(title, "请先登录");
		}
		String text = path.endsWith("/ZhangDan") && user.getString("balance") != null
				? "余额：" + user.getString("balance") + "<br>藏币：" + user.getString("collectCoin") : "暂无记录";
		return StubServer.page(title, user.getString("nickName") + "（" + user.getString("phone") + "）<br>" + text);
	}

	private static String html(JSONObject page) {
		return StubServer.page(page.getString("title"), page.getString("text"));
	}
}
