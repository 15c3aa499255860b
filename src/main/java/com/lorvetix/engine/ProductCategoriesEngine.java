/*
 * Keeps the product category list in the "scdx" preferences. getProductCategories builds a Volley
 * JSON-RPC request whose reply caches the data array as text under STORE_COlL_TYPE. The two OnDesk
 * readers parse that cached text back into ProductCategories beans, either all of them or only the
 * roots. The readers see only what the last successful request stored, so until it has run once
 * they parse the "[]" default.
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
import com.lorvetix.bean.ProductCategories;
import com.lorvetix.utils.AppController;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.JsonRPCRequest;
import com.lorvetix.utils.MyJSUtil;
import com.lorvetix.utils.PreferenceUtil;
import com.lorvetix.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCategoriesEngine extends BaseEngine {

    /**
     * 获取收藏类型(已经在手机中的)
     */
    public List<ProductCategories> getProductCategoriesOnDesk(Context context) {
        // No network access happens here; an empty cache gives the "[]" default and so no
        // categories.
        String resultContent = PreferenceUtil.getValue(context, "scdx", "STORE_COlL_TYPE", "[]");
        List<ProductCategories> list = JSON.parseArray(resultContent, ProductCategories.class);
        return list;
    }
    /**
     * 获取收藏类型(已经在手机中的)
     * 这里只返回根目录的结果
     */
    public List<ProductCategories> getProductCategoriesRootOnDesk(Context context) {
        String resultContent = PreferenceUtil.getValue(context, "scdx", "STORE_COlL_TYPE", "[]");
        List<ProductCategories> list = JSON.parseArray(resultContent, ProductCategories.class);
        List<ProductCategories> root = new ArrayList<>();
        // A category is a root when its parent id is 0. For example, cached entries with parent
        // ids 0, 5, 0 yield the first and third, in cached order.
        for (ProductCategories pro : list){
            if(pro.getParentId()==0){
                root.add(pro);
            }
        }
        return root;
    }


    /**
     * 获取收藏类型
     */
    public JsonObjectRequest getProductCategories(final Handler handler) {
        final Bundle bundle = new Bundle();
        // GetProductCategories takes no arguments; like the other builders, the request runs only
        // after the caller queues it.
        JSONObject parames = new JSONObject();

        JsonObjectRequest requset = new JsonRPCRequest(Constants.URL,
                "GetProductCategories", parames,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject objRes = new JSONObject(response.getString("result"));
                            if (objRes != null && MyJSUtil.isSuccess(objRes)) {
                                JSONObject result = objRes
                                        .getJSONObject("result");
                                if (result.length() < 0) {
                                    bundle.putBoolean("result", false);
                                } else {
                                    // The array must sit at result.data inside the parsed text. If
                                    // it is absent, getJSONArray throws and the catch reports
                                    // false without touching the cache.
                                    JSONArray data = result
                                            .getJSONArray("data");
                                    // Overwrites the cached list that the OnDesk readers parse; a
                                    // successful reply with an empty array stores "[]".
                                    PreferenceUtil.saveValue(AppController.getInstance(),
                                            "scdx", "STORE_COlL_TYPE", data.toString());
                                    bundle.putBoolean("result", true);
                                }
                            } else {
                                bundle.putBoolean("result", false);
                            }
                            // A failed status or a parse exception sends false for message 6.
                            sendMessage(handler, bundle, WHAT_GET_PRODUCT_CATEGORIES);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            bundle.putBoolean("result", false);
                            sendMessage(handler, bundle, WHAT_GET_PRODUCT_CATEGORIES);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors show the generic error toast; failed statuses and parse errors
                // report false without one.
                ToastUtil.showToast(R.string.error);
                bundle.putBoolean("result", false);
                sendMessage(handler, bundle, WHAT_GET_PRODUCT_CATEGORIES);
            }
        });
        return requset;
    }


}
