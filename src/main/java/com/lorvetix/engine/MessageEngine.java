/*
 * Loads one page of site messages with a blocking JSON-RPC 2.0 call and binds them to Message
 * beans.
 */
package com.lorvetix.engine;

import com.alibaba.fastjson.JSON;
import com.lorvetix.bean.Message;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.MyJSUtil;

import java.util.ArrayList;
import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class MessageEngine extends BaseEngine {
    /**
     * 获取信息列表
     */
    public List<Message> getMessageList(int pageIndex, int pageSize, String authKey) {
        // Starts as an empty list and is replaced only when data has elements. Exceptions, a
        // failed status and an empty page therefore all return an empty list rather than null,
        // unlike InfoEngine.getInfo.
        List<Message> list = new ArrayList<>();
        JSONRPCClient client = JSONRPCClient.create(Constants.URL,
                JSONRPCParams.Versions.VERSION_2);
        client.setConnectionTimeout(Constants.CONNECTIONTIME);
        client.setSoTimeout(Constants.CONNECTIONTIME);
        JSONObject parames = new JSONObject();
        try {
            // pageIndex and pageSize are passed to the server as given, with no range check here.
            parames.put("pageIndex", pageIndex);
            parames.put("pageSize", pageSize);
            parames.put("authKey", authKey);
            JSONObject jsonObj = client.callJSONObject(
                    "SiteMessageList", parames);
            if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
                JSONArray result = jsonObj
                        .getJSONObject("result").getJSONArray("data");
                if (result.length() > 0) {
                    String resultContent = result.toString();
                    list = JSON.parseArray(resultContent, Message.class);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
