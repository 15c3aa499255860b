/*
 * Wraps two blocking JSON-RPC 2.0 calls about messages tied to a product: one pages through the
 * message list, the other posts a message text. Each call builds a fresh client with the same
 * connect and read timeout and sends the user's auth key with the product id. Any exception
 * becomes the failure value: null for the list, false for the send.
 */
package com.lorvetix.engine;

import com.alibaba.fastjson.JSON;
import com.lorvetix.bean.Info;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.LogUtil;
import com.lorvetix.utils.MyJSUtil;

import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class InfoEngine extends BaseEngine {
    /**
     * 获取信息列表
     */
    public List<Info> getInfo(UserInfo userInfo, Info info, int pageIndex, int pageSize) {

        // The call blocks the calling thread until a reply arrives or the Constants.CONNECTIONTIME
        // timeout passes, so it belongs off the UI thread.
        JSONRPCClient client = JSONRPCClient.create(Constants.URL,
                JSONRPCParams.Versions.VERSION_2);
        client.setConnectionTimeout(Constants.CONNECTIONTIME);
        client.setSoTimeout(Constants.CONNECTIONTIME);
        JSONObject parames = new JSONObject();
        try {
            // A null userInfo or info throws here and is caught, so the method returns null
            // without calling the server.
            parames.put("authKey", userInfo.getAuthKey());
            parames.put("productId", info.getProductId());
            parames.put("pageIndex", pageIndex);
            parames.put("pageSize", pageSize);
            JSONObject jsonObj = client.callJSONObject(
                    "GetInfoList", parames);
            if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
                JSONObject result = jsonObj
                        .getJSONObject("result");
                if (result.length() < 0) {
                    return null;
                }
                // Messages are read from result.messageList. An absent key throws and yields null,
                // while an empty array yields an empty list.
                JSONArray jsonArray = result
                        .getJSONArray("messageList");
                String resultContent = jsonArray.toString();
                List<Info> list = JSON.parseArray(resultContent, Info.class);
                LogUtil.info("result=result=" + list);
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 发送信息
     */
    public boolean sendMessage(Info info, UserInfo userInfo) {
        JSONRPCClient client = JSONRPCClient.create(Constants.URL,
                JSONRPCParams.Versions.VERSION_2);
        client.setConnectionTimeout(Constants.CONNECTIONTIME);
        client.setSoTimeout(Constants.CONNECTIONTIME);
        JSONObject parames = new JSONObject();
        try {
            // messageText comes from info.getContent(). A failed status, a reply without a result
            // object, or any exception returns false.
            parames.put("productId", info.getProductId());
            parames.put("messageText", info.getContent());
            parames.put("authKey", userInfo.getAuthKey());
            JSONObject jsonObj = client.callJSONObject(
                    "SendMessageByPrdid", parames);
            if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
                JSONObject result = jsonObj
                        .getJSONObject("result");
                if (result.length() < 0) {
                    return false;
                }
                return true;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
