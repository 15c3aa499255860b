/*
 * Builds Volley JSON-RPC requests for the home page, the recommended supplier list and the launch
 * images, and reads the cached home page back from preferences. Each builder returns a request
 * without sending it. Once the caller queues it, the listener unwraps the reply: the RPC "result"
 * holds JSON text, and that text's own "result" carries the payload. The listener then answers
 * through sendMessage with a Bundle whose "result" boolean marks success. Home page and launch
 * image payloads are stored as text in the "scdx" preferences, and getIndexListOnDisk parses the
 * STORE_HOME_PAGE entry written by getIndexList into typed lists.
 */
package com.lorvetix.engine;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvetix.R;
import com.lorvetix.bean.Advertisement;
import com.lorvetix.bean.CMSContent;
import com.lorvetix.bean.ProductSupplier;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.JsonRPCRequest;
import com.lorvetix.utils.LogUtil;
import com.lorvetix.utils.MyJSUtil;
import com.lorvetix.utils.PreferenceUtil;
import com.lorvetix.utils.ToastUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexEngine extends BaseEngine {

    /**
     * 首页请求
     */
    public JsonObjectRequest getIndexList(final Handler handler) {
        // One Bundle per request is captured by both listeners, so whichever listener runs fills
        // it and sends it.
        final Bundle bundle = new Bundle();
        // GetHomeList is called with an empty params object; nothing about the user or page is
        // sent.
        JSONObject parames = new JSONObject();

        // The request is only built here; neither listener runs until the caller adds it to a
        // Volley request queue.
        JsonObjectRequest requset = new JsonRPCRequest(Constants.URL,
                "GetHomeList", parames,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The RPC "result" field is read as a string and parsed again, so a
                            // missing field or non-JSON text throws JSONException, which reports
                            // a failure.
                            JSONObject objRes = new JSONObject(response.getString("result"));
                            if (objRes != null && MyJSUtil.isSuccess(objRes)) {
                                // The success path expects {"result":{"data":{...}}} inside the
                                // parsed text. A missing level throws JSONException and falls to
                                // the catch, so nothing is cached.
                                JSONObject result = objRes
                                        .getJSONObject("result")
                                        .getJSONObject("data");
                                // Caches the whole data object as text under STORE_HOME_PAGE in
                                // "scdx". getIndexListOnDisk reads this same entry, so a change to
                                // the key or file name here must be mirrored there.
                                PreferenceUtil.saveValue(AppController.getInstance(),
                                        "scdx", "STORE_HOME_PAGE", result.toString());
                                bundle.putBoolean("result", true);
                            } else {
                                bundle.putBoolean("result", false);
                            }
                            // Sent for both success and a failed status; a parse error sends
                            // false from the catch below.
                            sendMessage(handler, bundle, WHAT_GET_INDEX_LIST);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            bundle.putBoolean("result", false);
                            sendMessage(handler, bundle, WHAT_GET_INDEX_LIST);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport failure also shows the generic error toast before reporting false;
                // status and parse failures above report false without a toast.
                ToastUtil.showToast(R.string.error);
                bundle.putBoolean("result", false);
                sendMessage(handler, bundle, WHAT_GET_INDEX_LIST);
            }
        });
        return requset;
    }

    /**
     * Rebuilds the home page sections from the cached text, keyed by the same names as the JSON
     * arrays: "news" holds CMSContent items and the other nine keys hold Advertisement items.
     */
    public HashMap<String, List> getIndexListOnDisk(Context context) {
        // Defaults to "{}" when nothing was cached, as before the first successful getIndexList.
        // That object has no "banner", so getJSONArray throws and the empty map is returned.
        String str = PreferenceUtil.getValue(context, "scdx", "STORE_HOME_PAGE", "{}");
        HashMap<String, List> result = new HashMap<String, List>();
        try {
            JSONObject jsonObj = new JSONObject(str);
            if (jsonObj == null) {
                return result;
            }

            // All ten arrays are fetched before any put, so if any one key is missing the
            // JSONException skips every put and the caller gets an empty map rather than a partial
            // one.
            String indexAd = jsonObj.getJSONArray("banner").toString();
            String news = jsonObj.getJSONArray("news").toString();
            String recommend = jsonObj.getJSONArray("recommend").toString();
            String collectShuhua = jsonObj.getJSONArray("collectShuhua").toString();
            String collectZhenmu = jsonObj.getJSONArray("collectZhenmu").toString();
            String collectTaoci = jsonObj.getJSONArray("collectTaoci").toString();
            String ccshy = jsonObj.getJSONArray("ccshy").toString();
            String zstj = jsonObj.getJSONArray("zstj").toString();
            String collectYpggt = jsonObj.getJSONArray("collectYpggt").toString();
            String syzq = jsonObj.getJSONArray("syzq").toString();

            // Each array was turned back into text so fastjson can bind it to bean classes; the
            // raw List value type leaves callers to cast by key.
            result.put("banner", JSON.parseArray(indexAd, Advertisement.class));
            result.put("news", JSON.parseArray(news, CMSContent.class));
            result.put("recommend", JSON.parseArray(recommend, Advertisement.class));
            result.put("collectShuhua", JSON.parseArray(collectShuhua, Advertisement.class));
            result.put("collectZhenmu", JSON.parseArray(collectZhenmu, Advertisement.class));
            result.put("collectTaoci", JSON.parseArray(collectTaoci, Advertisement.class));
            result.put("ccshy", JSON.parseArray(ccshy, Advertisement.class));
            result.put("zstj", JSON.parseArray(zstj, Advertisement.class));
            result.put("collectYpggt", JSON.parseArray(collectYpggt, Advertisement.class));
            result.put("syzq", JSON.parseArray(syzq, Advertisement.class));

            LogUtil.info("result=result=" + result);
        } catch (Exception e) {
            // Failures are only logged; the method returns the map in every case, never null.
            e.printStackTrace();
        }
        return result;
    }

    /***
     * 首页推荐服务商列表
     */
    public JsonObjectRequest productRecommendList(final Handler handler) {
        final Bundle bundle = new Bundle();
        JSONObject parames = new JSONObject();

        // Same request shape as getIndexList but for ProductRecommendList; here the payload is an
        // array and travels in the message instead of being cached.
        JsonObjectRequest requset = new JsonRPCRequest(Constants.URL,
                "ProductRecommendList", parames,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject objRes = new JSONObject(response.getString("result"));
                            if (objRes != null && MyJSUtil.isSuccess(objRes)) {

                                JSONArray result = objRes
                                        .getJSONObject("result")
                                        .getJSONArray("data");
                                // Binds each data element to a ProductSupplier. The list goes in
                                // the Bundle under "response" only on success, so a handler must
                                // check "result" before reading it.
                                List<ProductSupplier> ps = JSON.parseArray(
                                        result.toString(), ProductSupplier.class);
                                bundle.putSerializable("response", (Serializable) ps);
                                bundle.putBoolean("result", true);
                            } else {
                                bundle.putBoolean("result", false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            bundle.putBoolean("result", false);
                        }

                        // Unlike getIndexList, one send after the try covers success, a failed
                        // status and a JSONException alike.
                        sendMessage(handler, bundle, WHAT_PRODUCT_RECOMMEND_LIST);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.showToast("ProductRecommendList2131230738");
                bundle.putBoolean("result", false);
                sendMessage(handler, bundle, WHAT_PRODUCT_RECOMMEND_LIST);
            }
        });
        return requset;
    }


    /**
     * Fetches StartUpImg and caches its data array as text under STORE_LAUNCH_IMGS. Only the
     * boolean reaches the handler, so the images themselves must be read from that preference
     * entry.
     */
    public JsonObjectRequest getLaunchImgs(final Handler handler) {
        final Bundle bundle = new Bundle();
        JSONObject parames = new JSONObject();

        JsonObjectRequest requset = new JsonRPCRequest(Constants.URL,
                "StartUpImg", parames,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject objRes = new JSONObject(response.getString("result"));
                            if (objRes != null && MyJSUtil.isSuccess(objRes)) {

                                JSONArray result = objRes
                                        .getJSONObject("result")
                                        .getJSONArray("data");

                                PreferenceUtil.saveValue(AppController.getInstance(),
                                        "scdx", "STORE_LAUNCH_IMGS", result.toString());
                                bundle.putBoolean("result", true);
                            } else {
                                bundle.putBoolean("result", false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            bundle.putBoolean("result", false);
                        }

                        sendMessage(handler, bundle, WHAT_GET_LAUNCH_IMGS);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtil.showToast("ProductRecommendList2131230738");
                bundle.putBoolean("result", false);
                sendMessage(handler, bundle, WHAT_GET_LAUNCH_IMGS);
            }
        });
        return requset;
    }
}
