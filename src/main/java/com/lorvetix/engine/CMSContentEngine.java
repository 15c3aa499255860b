/*
 * Fetches pages of CMSContent items from the JSON-RPC server synchronously. Each method creates a
 * JSON-RPC 2.0 client for Constants.URL with connection and read timeouts, sends paging parameters
 * and parses the reply's result.data array with fastjson. The calling thread blocks until the
 * reply or a timeout. An unsuccessful reply, a missing field or any exception yields null, so
 * callers must check for it.
 */
package com.lorvetix.engine;

import com.alibaba.fastjson.JSON;
import com.lorvetix.bean.CMSContent;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.LogUtil;
import com.lorvetix.utils.MyJSUtil;

import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class CMSContentEngine extends BaseEngine {
	
	/**
	 *商城内容通过分类ID获取内容
	 */
	public List<CMSContent> getCMSContentByCatId(int classTypeID,int pageIndex,int pageSize) {
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		JSONObject jsonObj;
		List<CMSContent> list;
		JSONObject resultObj;
		JSONArray resultArray;
		try {
			// The page values are passed through unchanged; their base and upper limits are
			// whatever the server accepts.
			parames.put("classTypeID", classTypeID);
			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
			jsonObj = client.callJSONObject("GetCMSContentByCatId", parames);
			// A null reply and a reply that isSuccess rejects both fall through to the null return
			// at the end.
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				resultObj = jsonObj.getJSONObject("result");
				if (resultObj.length() < 0) {
					return null;
				} else {
					// getJSONArray throws JSONException when data is absent or not an array, and
					// the catch turns that into null.
					resultArray = resultObj.getJSONArray("data");
					String resultContent = resultArray.toString();
					// Re-serialises the org.json array to text so that fastjson can bind each
					// element to CMSContent.
					list = JSON.parseArray(resultContent, CMSContent.class);
					LogUtil.info("result=result=" + list);
					return list;
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 *获取最新的商城内容
	 */
	public List<CMSContent> getNewCMSContent(int pageIndex,int pageSize) {
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		JSONObject jsonObj;
		List<CMSContent> list;
		JSONObject resultObj;
		JSONArray resultArray;
		try {
			// Same request and parsing as getCMSContentByCatId, without a category id and calling
			// GetCMSContent.
			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
			jsonObj = client.callJSONObject("GetCMSContent", parames);
			if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
				resultObj = jsonObj.getJSONObject("result");
				if (resultObj.length() < 0) {
					return null;
				} else {
					resultArray = resultObj.getJSONArray("data");
					String resultContent = resultArray.toString();
					list = JSON.parseArray(resultContent, CMSContent.class);
					LogUtil.info("result=result=" + list);
					return list;
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
