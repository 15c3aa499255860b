/*
 * Stub server methods of the messages and the web screen's forms: the chat (GetMsgSessionList,
 * the caller's conversations with their last message; GetInfoList, a conversation's history,
 * newest first, paged; SendMessage, one message both sides see until each deletes it; DelMsgInfo,
 * DelSession), PubContent (a news post, awaiting review), RequirementAdd (a purchase request,
 * awaiting review) and OfferAdd (an offer for an open request). The push server's stand-in is the
 * "pushes" outbox: each message sent is pushed there for its receiver, as JPush's custom message
 * would carry it. The web pages whose `native` bridge opens the forms: 我的求购 and 我的快讯 (made
 * here with the caller's requests and posts, in place of AccountMethods' plain pages, since this
 * class registers after it) and 求购大厅, the open requests. /pay/charge is the payment's charge
 * server: it records each charge, never paid.
 */
package com.lorvetix.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MessageMethods {

	private final Store store;

	MessageMethods(StubServer server) {
		store = server.store;
		server.method("GetMsgSessionList", this::sessions);
		server.method("GetInfoList", this::history);
		server.method("SendMessage", this::send);
		server.method("DelMsgInfo", this::deleteMessage);
		server.method("DelSession", this::deleteSession);
		server.method("PubContent", this::publishNews);
		server.method("RequirementAdd", this::addRequirement);
		server.method("OfferAdd", this::addOffer);
		server.page("/m/User/QiuGou", q -> myRequirements(store.userOrNull(q.get("authkey"))));
		server.page("/m/QiuGou", q -> StubServer.page("求购大厅", openRequirements()));
		server.page("/m/User/KuaiXun", q -> myPosts(store.userOrNull(q.get("authkey"))));
		server.page("/pay/charge", q -> charge(JSON.parseObject(q.get("body"))));
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** The messages between the user and the other one (0: anyone) the user has not deleted, oldest first. */
	private List<JSONObject> chats(int userId, int other) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Object o : store.list("chats")) {
			JSONObject chat = (JSONObject) o;
			int sender = chat.getIntValue("senderId");
			int receiver = chat.getIntValue("receiverId");
			if ((sender == userId && (other == 0 || receiver == other) || receiver == userId && (other == 0 || sender == other))
					&& !chat.getJSONArray("hiddenFor").contains(userId)) {
				list.add(chat);
			}
		}
		return list;
	}

	/** One session per partner, the latest conversation first, with its last message. */
	private Object sessions(JSONObject p) throws StubServer.Fault {
		int userId = store.user(p.getString("authKey")).getIntValue("userId");
		Map<Integer, JSONObject> partners = new LinkedHashMap<Integer, JSONObject>();
		for (JSONObject chat : chats(userId, 0)) {
			int partner = chat.getIntValue("senderId") == userId ? chat.getIntValue("receiverId") : chat.getIntValue("senderId");
			JSONObject session = new JSONObject();
			session.put("userid", partner);
			session.put("nickname", store.find("users", "userId", partner).getString("nickName"));
			session.put("content", chat.getString("content"));
			session.put("unread", 0);
			partners.remove(partner);
			partners.put(partner, session);
		}
		List<Object> list = new ArrayList<Object>(partners.values());
		java.util.Collections.reverse(list);
		return Store.data(list);
	}

	/** The conversation with rid, newest first, paged, each message with both sides' head images. */
	private Object history(JSONObject p) throws StubServer.Fault {
		int userId = store.user(p.getString("authKey")).getIntValue("userId");
		List<Object> list = new ArrayList<Object>();
		for (JSONObject chat : chats(userId, p.getIntValue("rid"))) {
			JSONObject item = new JSONObject();
			for (String field : new String[] {"id", "senderId", "receiverId", "content", "date"}) {
				item.put(field, chat.get(field));
			}
			item.put("senderIco", store.abs(store.find("users", "userId", chat.get("senderId")).getString("headImage")));
			item.put("receivIco", store.abs(store.find("users", "userId", chat.get("receiverId")).getString("headImage")));
			list.add(0, item);
		}
		return Store.data(Store.page(list, p.getIntValue("pageIndex"), p.getIntValue("pageSize")));
	}

	/** Stores the message for both sides and pushes it to the receiver. */
	private Object send(JSONObject p) throws StubServer.Fault {
		JSONObject user = store.user(p.getString("authKey"));
		JSONObject receiver = store.find("users", "userId", p.getIntValue("receiverId"));
		if (receiver == null) {
			throw new StubServer.Fault("用户不存在");
		}
		if (p.getString("contentMsg") == null || p.getString("contentMsg").trim().isEmpty()) {
			throw new StubServer.Fault("消息不能为空");
		}
		JSONObject chat = new JSONObject();
		chat.put("id", store.nextId("chats", "id"));
		chat.put("senderId", user.get("userId"));
		chat.put("receiverId", receiver.get("userId"));
		chat.put("content", p.getString("contentMsg"));
		chat.put("date", now());
		chat.put("hiddenFor", new JSONArray());
		store.list("chats").add(chat);
		JSONObject message = new JSONObject();
		message.put("content", chat.get("content"));
		message.put("senderId", chat.get("senderId"));
		message.put("date", chat.get("date"));
		message.put("senderIco", store.abs(user.getString("headImage")));
		JSONObject push = new JSONObject();
		push.put("userId", receiver.get("userId"));
		push.put("message", message.toJSONString());
		store.list("pushes").add(push);
		return true;
	}

	/** Hides the message from the caller; the other side keeps it. */
	private Object deleteMessage(JSONObject p) throws StubServer.Fault {
		int userId = store.user(p.getString("authKey")).getIntValue("userId");
		for (JSONObject chat : chats(userId, 0)) {
			if (chat.getIntValue("id") == p.getIntValue("msgId")) {
				return chat.getJSONArray("hiddenFor").add(userId);
			}
		}
		throw new StubServer.Fault("消息不存在");
	}

	/** Hides the whole conversation with receiverId from the caller. */
	private Object deleteSession(JSONObject p) throws StubServer.Fault {
		int userId = store.user(p.getString("authKey")).getIntValue("userId");
		for (JSONObject chat : chats(userId, p.getIntValue("receiverId"))) {
			chat.getJSONArray("hiddenFor").add(userId);
		}
		return true;
	}

	/** A new item of the list, by the caller, dated now, with the fields of the params named. */
	private JSONObject add(String list, JSONObject user, JSONObject p, String... fields) {
		JSONObject item = new JSONObject();
		item.put("id", store.nextId(list, "id"));
		item.put("userId", user.get("userId"));
		for (String field : fields) {
			item.put(field, p.get(field));
		}
		item.put("status", 0);
		item.put("date", now());
		store.list(list).add(item);
		return item;
	}

	private Object publishNews(JSONObject p) throws StubServer.Fault {
		add("posts", store.user(p.getString("authKey")), p, "classId", "title", "content", "img");
		return true;
	}

	private Object addRequirement(JSONObject p) throws StubServer.Fault {
		JSONObject user = store.user(p.getString("authKey"));
		category(p);
		add("requirements", user, p, "prodClassId", "title", "requireContent", "prodImgsArr");
		return true;
	}

	/** An offer for an open purchase request. */
	private Object addOffer(JSONObject p) throws StubServer.Fault {
		JSONObject user = store.user(p.getString("authKey"));
		JSONObject requirement = store.find("requirements", "id", p.getIntValue("requireId"));
		if (requirement == null || requirement.getIntValue("status") != 1) {
			throw new StubServer.Fault("求购信息不存在");
		}
		category(p);
		add("offers", user, p, "requireId", "prodName", "prodPrice", "prodDesc", "prodSize", "prodClassId", "prodImgsArr");
		return true;
	}

	private JSONObject category(JSONObject p) throws StubServer.Fault {
		JSONObject category = store.find("categories", "categoriesId", p.getIntValue("prodClassId"));
		if (category == null) {
			throw new StubServer.Fault("藏品类型不存在");
		}
		return category;
	}

	private static String status(JSONObject item) {
		return item.getIntValue("status") == 1 ? "已通过" : "待审核";
	}

	private static String who(JSONObject user) {
		return user.getString("nickName") + "（" + user.getString("phone") + "）<br>";
	}

	private static String button(String text, String script) {
		return "<a href=\"javascript:" + script + "\">" + text + "</a>";
	}

	/** The user's purchase requests, newest first, with the offers each has had. */
	private String myRequirements(JSONObject user) {
		if (user == null) {
			return StubServer.page("我的求购", "请先登录");
		}
		StringBuilder list = new StringBuilder();
		for (Object o : store.list("requirements")) {
			JSONObject requirement = (JSONObject) o;
			if (requirement.getIntValue("userId") == user.getIntValue("userId")) {
				int offers = 0;
				for (Object offer : store.list("offers")) {
					offers += ((JSONObject) offer).getIntValue("requireId") == requirement.getIntValue("id") ? 1 : 0;
				}
				list.insert(0, "<br>" + requirement.getString("title") + "（" + typeName(requirement) + "，" + status(requirement)
						+ "，供货" + offers + "条）");
			}
		}
		return StubServer.page("我的求购", who(user) + button("发布求购", "native.openQiugou()") + " <a href=\"/m/QiuGou\">求购大厅</a>"
				+ list);
	}

	private String typeName(JSONObject item) {
		return store.find("categories", "categoriesId", item.getIntValue("prodClassId")).getString("typeName");
	}

	/** The open purchase requests, newest first, each with its 我有货 button. */
	private String openRequirements() {
		StringBuilder text = new StringBuilder();
		for (Object o : store.list("requirements")) {
			JSONObject requirement = (JSONObject) o;
			if (requirement.getIntValue("status") == 1) {
				text.insert(0, "<p>" + requirement.getString("title") + "（" + typeName(requirement) + "）<br>"
						+ requirement.getString("requireContent") + " " + button("我有货", "native.openWyh("
						+ requirement.getIntValue("id") + "," + requirement.getIntValue("prodClassId") + ")") + "</p>");
			}
		}
		return text.length() == 0 ? "暂无求购" : text.toString();
	}

	/** The user's news posts, newest first. */
	private String myPosts(JSONObject user) {
		if (user == null) {
			return StubServer.page("我的快讯", "请先登录");
		}
		StringBuilder text = new StringBuilder();
		for (Object o : store.list("posts")) {
			JSONObject post = (JSONObject) o;
			if (post.getIntValue("userId") == user.getIntValue("userId")) {
				text.insert(0, "<br>" + post.getString("title") + "（" + post.getString("date") + "，" + status(post) + "）");
			}
		}
		return StubServer.page("我的快讯", who(user) + button("发布快讯", "native.openKuaiXun()") + text);
	}

	/** Records the charge for the order; nothing here ever pays it. */
	private String charge(JSONObject order) {
		JSONObject charge = new JSONObject();
		charge.put("object", "charge");
		charge.put("paid", false);
		for (String field : new String[] {"channel", "amount", "order_no"}) {
			charge.put(field, order.get(field));
		}
		charge.put("created", System.currentTimeMillis() / 1000);
		synchronized (store) {
			charge.put("id", "ch_" + (store.list("charges").size() + 1));
			store.list("charges").add(charge);
		}
		return charge.toJSONString();
	}
}
