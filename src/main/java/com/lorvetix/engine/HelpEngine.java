/*
 * Makes synchronous help and version-check calls to the JSON-RPC server. Each method creates a
 * JSON-RPC 2.0 client with the shared URL and timeouts, sends at most one id parameter and blocks
 * until the reply. Unlike the CMS and chat calls, it reads the reply's result field as text and
 * binds that text directly with fastjson, as a list for HelpList and as a single object for
 * HelpDetail and checkVersion. An unsuccessful reply or any exception yields null.
 */
package com.lorvetix.engine;

import com.alibaba.fastjson.JSON;
import com.lorvetix.bean.Help;
import com.lorvetix.bean.VersionInfo;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.MyJSUtil;

import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONObject;

public class HelpEngine extends BaseEngine {

	/**
	 * 获取服务栏帮助列表
	 */
	public List<Help> getServiceHelpList(int helpId) {
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		JSONObject jsonObj;
		List<Help> list;
		String resultContent;
		try {
			parames.put("classid", helpId);
			jsonObj = client.callJSONObject("HelpList", parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				// getString returns an array or object result as its JSON text, which fastjson
				// then parses; a missing result key throws and ends in null.
				resultContent = jsonObj.getString("result");
				if (resultContent != null) {
					// An empty array parses to an empty list, which is returned as is, not as
					// null.
					list = JSON.parseArray(resultContent, Help.class);
					return list;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 获取服务栏帮助详情
	 */
	public Help getServiceHelpDetailList(int id) {
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		JSONObject jsonObj;
		Help help;
		String resultContent;
		try {
			parames.put("contentid", id);
			jsonObj = client.callJSONObject("HelpDetail", parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				resultContent = jsonObj.getString("result");
				// Binds the single result object to Help; a parse error in fastjson throws and
				// ends in the null return.
				help = JSON.parseObject(resultContent, Help.class);
				return help;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 检查版本更新
	 * 
	 * @return
	 */
	public VersionInfo getServiceCheckVersion() {
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		JSONObject jsonObj;
		VersionInfo version;
		String resultContent;
		try {
			// Sends an empty parameter object, so the reply cannot depend on anything the client
			// supplies.
			jsonObj = client.callJSONObject("checkVersion", parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				resultContent = jsonObj.getString("result");
				// Binds the result object to VersionInfo; if isSuccess rejects the reply, the
				// method returns null.
				version = JSON.parseObject(resultContent, VersionInfo.class);
				return version;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
