/*
 * Fetches the member center data for the signed-in user with a blocking JSON-RPC 2.0 call
 * authenticated by the auth key.
 */
package com.lorvetix.engine;

import com.alibaba.fastjson.JSON;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.LogUtil;
import com.lorvetix.utils.MyJSUtil;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONObject;

public class MainEngine extends BaseEngine {



    /**
     * 个体会员用户中心信息
     */
    public UserInfo getMineList(UserInfo userInfo) {

        JSONRPCClient client = JSONRPCClient.create(Constants.URL,
                JSONRPCParams.Versions.VERSION_2);
        client.setConnectionTimeout(Constants.CONNECTIONTIME);
        client.setSoTimeout(Constants.CONNECTIONTIME);
        JSONObject parames = new JSONObject();
        try {
            parames.put("authKey", userInfo.getAuthKey());
            // On success, result.data is bound to a new UserInfo; the passed-in userInfo is only
            // read for its auth key and is not updated. A failed status, missing data or any
            // exception, including a null userInfo, returns null.
            JSONObject jsonObj = client.callJSONObject("GetMineList", parames);
            if (jsonObj != null && MyJSUtil.isSuccess(jsonObj)) {
                String str = jsonObj
                        .getJSONObject("result").getJSONObject("data").toString();
                UserInfo user = JSON.parseObject(str, UserInfo.class);
                LogUtil.info("result=result=" + user);
                return user;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
