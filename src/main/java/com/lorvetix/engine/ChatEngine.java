/*
 * Wraps the chat calls to the JSON-RPC server in two styles. getChatHis, sendMessage and
 * delMsgInfo call synchronously through a new JSONRPCClient, block the caller and return the
 * parsed result, with null or false on failure. getMsgSessionList and delSession only build a
 * Volley request, which the caller must add to a queue. Their listeners unwrap the reply, record
 * success in a Bundle and post it to the given Handler through the inherited sendMessage with
 * WHAT_GET_MSG_SESSION_LIST or WHAT_DEL_SESSION. Each call sends the user's authKey. The
 * synchronous methods catch a null user, but the request builders throw.
 */
package com.lorvetix.engine;

import android.os.Bundle;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvetix.R;
import com.lorvetix.bean.Chat;
import com.lorvetix.bean.ChatSession;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.JsonRPCRequest;
import com.lorvetix.utils.MyJSUtil;
import com.lorvetix.utils.ToastUtil;

import java.io.Serializable;
import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatEngine extends BaseEngine {

	/**
	 * 获取聊天记录列表
	 * 
	 * @param user
	 * @param rid
	 * @param pageIndex
	 * @param pageSize
	 * @return
	 */
	public List<Chat> getChatHis(UserInfo user, int rid, int pageIndex,
			int pageSize) {
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		JSONObject jsonObj;
		JSONObject resultObj;
		JSONArray resultArray;
		// Starts null, so every failure path, including an exception thrown after the call,
		// returns null rather than an empty list.
		List<Chat> result = null;
		try {
			parames.put("authKey", user.getAuthKey());
			parames.put("rid", rid);
			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
			// The reply must carry result.data as an array that fastjson can bind to Chat.
			jsonObj = client.callJSONObject("GetInfoList", parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				resultObj = jsonObj.getJSONObject("result");
				resultArray = resultObj.getJSONArray("data");
				result = JSON.parseArray(resultArray.toString(), Chat.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 发送对话
	 * 
	 * @param user
	 * @param receiverId
	 * @param contentMsg
	 * @return
	 */
	public boolean sendMessage(UserInfo user, int receiverId, String contentMsg) {
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		JSONObject jsonObj;
		boolean result;
		try {
			parames.put("authKey", user.getAuthKey());
			parames.put("receiverId", receiverId);
			parames.put("contentMsg", contentMsg);
			jsonObj = client.callJSONObject("SendMessage", parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				// getBoolean throws when result is missing or is not a boolean or a "true"/"false"
				// string; the catch then leads to false.
				result = jsonObj.getBoolean("result");
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Failures, including exceptions and unsuccessful replies, return false.
		return false;
	}
	
	/**
	 * 获取对话session
	 * 
	 * @param handler
	 * @param user
	 */
	public JsonObjectRequest getMsgSessionList(final Handler handler,
			UserInfo user) {
		// Shared by both listeners of this one request; each fills it with a result flag before
		// posting it.
		final Bundle bundle = new Bundle();
		JSONObject parames = new JSONObject();
		try {
			parames.put("authKey", user.getAuthKey());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL,
				"GetMsgSessionList", parames,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// The listener treats the outer reply's result field as JSON text and
							// parses it again. isSuccess and the lookups below then apply to this
							// inner object, so the list sits at result, then result, then data.
							response = new JSONObject(response
									.getString("result"));
							if (response != null && MyJSUtil.isSuccess(response)) {
								JSONObject resultObj = response.getJSONObject("result");
								JSONArray resultArray = resultObj.getJSONArray("data");
								List<ChatSession> result = JSON.parseArray(
										resultArray.toString(), ChatSession.class);
								// The Handler reads the session list under response and the
								// success flag under result.
								bundle.putSerializable("response",(Serializable) result);
								bundle.putBoolean("result", true);
							} else {
								bundle.putBoolean("result", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// On a parse failure the Handler still gets a message, with result
							// false and no response entry.
							bundle.putBoolean("result", false);
						}
						// Posts on both the success and failure branches, so each delivered
						// response produces one WHAT_GET_MSG_SESSION_LIST message.
						sendMessage(handler, bundle, BaseEngine.WHAT_GET_MSG_SESSION_LIST);
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Shows the generic error toast, then reports failure under the same code,
						// so the Handler needs only one branch for that code.
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);
						sendMessage(handler, bundle, BaseEngine.WHAT_GET_MSG_SESSION_LIST);
					}
				});
		return requset;
	}
	
	/**
	 * 删除对话记录
	 * 
	 * @param user
	 * @param id
	 * @return
	 */
	public boolean delMsgInfo(UserInfo user, int id) {
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		JSONObject jsonObj;
		try {
			parames.put("authKey", user.getAuthKey());
			parames.put("msgId", id);
			// Success depends only on isSuccess accepting the reply; the result value itself is
			// never read.
			jsonObj = client.callJSONObject("DelMsgInfo", parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 删除单聊session
	 * 
	 * @param handler
	 * @param user
	 * @param receiverId
	 */
	public JsonObjectRequest delSession(final Handler handler,
			UserInfo user, int receiverId) {
		final Bundle bundle = new Bundle();
		final JSONObject parames = new JSONObject();
		try {
			parames.put("authKey", user.getAuthKey());
			parames.put("receiverId", receiverId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JsonObjectRequest requset = new JsonRPCRequest(Constants.URL, 
				"DelSession", parames,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// The same double unwrapping as getMsgSessionList: success is judged
							// on the object parsed from the result string.
							response = new JSONObject(response
									.getString("result"));
							if (response != null && MyJSUtil.isSuccess(response)) {
								bundle.putBoolean("result", true);
							} else {
								bundle.putBoolean("result", false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							bundle.putBoolean("result", false);
						}
						// The Handler receives only the boolean result for WHAT_DEL_SESSION, with
						// no payload.
						sendMessage(handler, bundle, WHAT_DEL_SESSION);
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(R.string.error);
						bundle.putBoolean("result", false);
					    sendMessage(handler, bundle, WHAT_DEL_SESSION);
					}
				});
		return requset;
	}

}
