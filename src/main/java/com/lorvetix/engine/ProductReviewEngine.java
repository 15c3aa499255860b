/*
 * Wraps the product review, review listing and product detail JSON-RPC calls to the server at
 * Constants.URL, in two styles. The methods that take a Handler only build a Volley JsonRPCRequest
 * and return it unsent, so the caller must enqueue it. When the reply or a network error arrives,
 * a listener fills that call's own Bundle with a boolean "result" (and on success a "response"
 * JSON string) and passes it to the inherited sendMessage with a per-call what code. The other
 * methods create a fresh JSONRPCClient per call, block until the server answers or the timeout
 * passes, and return the parsed value, or null or false on failure.
 */
package com.lorvetix.engine;

import android.os.Bundle;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvetix.R;
import com.lorvetix.bean.ProductReview;
import com.lorvetix.bean.UserInfo;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.JsonRPCRequest;
import com.lorvetix.utils.LogUtil;
import com.lorvetix.utils.MyJSUtil;
import com.lorvetix.utils.ToastUtil;

import java.util.List;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductReviewEngine extends BaseEngine{
	/**
	 * 发布评论
	 * @param handler
	 * @param productReview
	 * @param userInfo
	 * @return
	 */
	public JsonObjectRequest productReviewPublish (final Handler handler,ProductReview productReview ,UserInfo userInfo){
		// Created per call and captured by both listeners, so each request reports through its own
		// Bundle.
		final Bundle bundle = new Bundle();
		JSONObject parames = new JSONObject();
		try {
			parames.put("productId", productReview.getProductId());
			parames.put("previewText", productReview.getPeviewText());
			parames.put("authKey", userInfo.getAuthKey());
		} catch (JSONException e2) {
			// A put failure is only logged; the request still goes out with whichever fields were
			// added before it.
			e2.printStackTrace();
		}
		JsonObjectRequest requset=new JsonRPCRequest(Constants.URL,"ProductReviewPublish",parames,
		new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					// The RPC payload under "result" is read as a string and parsed again, so it
					// must hold JSON object text; if it is absent or not an object, the catch
					// branch reports false.
					JSONObject obj=new JSONObject(response.getString("result"));
					// MyJSUtil.isSuccess judges success from the server's own status inside that
					// object; a failure status still ends in a message, with result false.
					if(obj!=null && MyJSUtil.isSuccess(obj)){
						bundle.putBoolean("result", true);
					}else{
						bundle.putBoolean("result", false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					bundle.putBoolean("result", false);
				}
				// Every path through onResponse reaches this call, so the handler gets one message
				// for each reply Volley delivers to this listener.
				sendMessage(handler, bundle, WHAT_PRODUCT_REVIEW_PUBLISH);
				
			}
			
		},			
	    		new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError error) {
	                	// Network or HTTP errors show a generic toast, then report under the same
	                	// what code as the success path, so the handler needs only one case for
	                	// both outcomes.
	                	ToastUtil.showToast(R.string.error);
	                	bundle.putBoolean("result", false);
	                	sendMessage(handler, bundle, WHAT_PRODUCT_REVIEW_PUBLISH);
	                }
	            });
		
		return requset;
	}
	/**
	 * 获取评论根据产品Id
	 * @param pageIndex
	 * @param pageSize
	 * @return
	 */
	public JsonObjectRequest getProductReviewsByPId(final Handler handler,int productId,int pageIndex,int pageSize){
		final Bundle bundle = new Bundle();
		JSONObject parames = new JSONObject();
		try {
			parames.put("productId", productId);
			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest requset=new JsonRPCRequest(Constants.URL,"productCommonList",parames,
		new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject obj=new JSONObject(response.getString("result"));
					if(obj!=null && MyJSUtil.isSuccess(obj)){
						// The nested "result" object is passed on as text under "response", and
						// the handler must parse it back; if that nested object is missing, the
						// catch reports false.
						JSONObject result = obj.getJSONObject("result");
						bundle.putString("response", result.toString());
						bundle.putBoolean("result", true);
					}else{
						bundle.putBoolean("result", false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					bundle.putBoolean("result", false);
				}
				sendMessage(handler, bundle, WHAT_GET_PRODUCT_REVIEWS_BY_PID);
				
			}
			
		},			
	    		new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError error) {
	                	ToastUtil.showToast(R.string.error);
	                	bundle.putBoolean("result", false);
	                	sendMessage(handler, bundle, WHAT_GET_PRODUCT_REVIEWS_BY_PID);
	                }
	            });
		
		return requset;
	}
	/**
	 * 得到投资理财金详情
	 * @param handler
	 * @param sfid
	 * @param userInfo
	 * @return
	 */
	
	public JsonObjectRequest getProductDetailByInvest(final Handler handler,int sfid,UserInfo userInfo){
		final Bundle bundle = new Bundle();
		JSONObject parames = new JSONObject();
		try {
			parames.put("ipid", sfid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest requset=new JsonRPCRequest(Constants.URL,"ProductDetailByInvest",parames,
		new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject obj=new JSONObject(response.getString("result"));
					if(obj!=null && MyJSUtil.isSuccess(obj)){
						JSONObject result = obj.getJSONObject("result");
						bundle.putString("response", result.toString());
						bundle.putBoolean("result", true);
					}else{
						bundle.putBoolean("result", false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					bundle.putBoolean("result", false);
				}
				// Uses the literal what code 25 instead of a named constant, so the receiving
				// handler has to match that number; the error listener sends the same value.
				sendMessage(handler, bundle, 25);
				
			}
			
		},			
	    		new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError error) {
	                	ToastUtil.showToast(R.string.error);
	                	bundle.putBoolean("result", false);
	                	sendMessage(handler, bundle, 25);
	                }
	            });
		
		return requset;
	}
	/**
	 * 得到投资理财金详情根据企业报销Id
	 * @param handler
	 * @param sfid
	 * @param userInfo
	 * @return
	 */
	public JsonObjectRequest getProductDetailByReimburseId(final Handler handler,int sfid,UserInfo userInfo){
		final Bundle bundle = new Bundle();
		JSONObject parames = new JSONObject();
		try {
			parames.put("sfid", sfid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JsonObjectRequest requset=new JsonRPCRequest(Constants.URL,"ProductDetailByReimburse",parames,
		new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject obj=new JSONObject(response.getString("result"));
					if(obj!=null && MyJSUtil.isSuccess(obj)){
						JSONObject result = obj.getJSONObject("result");
						bundle.putString("response", result.toString());
						bundle.putBoolean("result", true);
					}else{
						bundle.putBoolean("result", false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					bundle.putBoolean("result", false);
				}
				sendMessage(handler, bundle, WHAT_PRODUCT_DETAIL_BY_REIMBURSE);
				
			}
			
		},			
	    		new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError error) {
	                	ToastUtil.showToast(R.string.error);
	                	bundle.putBoolean("result", false);
	                	sendMessage(handler, bundle, WHAT_PRODUCT_DETAIL_BY_REIMBURSE);
	                }
	            });
		
		return requset;
	}
	/**
	 * 获取评论根据产品Id
	 * @param pageIndex
	 * @param pageSize
	 * @return
	 */
	public JSONObject getProductReviewsByPId(int productId,int pageIndex,int pageSize){
		// This is the blocking counterpart of the Handler-based overload. The same timeout applies
		// to both connecting and reading, and callJSONObject holds the calling thread until an
		// answer or the timeout.
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject resultObj = null;
		JSONObject parames = new JSONObject();
		JSONObject result;
		try {
			parames.put("productId", productId);
			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
			JSONObject jsonObj = client.callJSONObject("ProductCommonList", parames);
			if (jsonObj != null) {
				if (MyJSUtil.isSuccess(jsonObj)) {
					result = jsonObj.getJSONObject("result");
					resultObj = result ;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays null when the reply is missing, reports failure, or any exception such as a
		// timeout occurs, so callers must check for null.
		return resultObj;
	}
	
	/**
	 * Looks up reviews by the user's authKey rather than a product id. It maps the "data" array of
	 * the result with fastjson into ProductReview beans, so the array's field names must match the
	 * bean's properties.
	 */
	public List<ProductReview> getProductReviewsByUId(UserInfo userInfo ,int pageIndex, int pageSize){
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		try {
			parames.put("authKey", userInfo.getAuthKey());
			parames.put("pageIndex", pageIndex);
			parames.put("pageSize", pageSize);
			JSONObject jsonObj = client.callJSONObject("GetProductReviewsByUId",
					parames);

			if (jsonObj != null) {
				if (MyJSUtil.isSuccess(jsonObj)) {
					JSONObject resultObj = jsonObj.getJSONObject("result");
					if (resultObj.length() < 0) {
						return null;
					} else {
						JSONArray resultArray = resultObj.getJSONArray("data");
						String resultContent = resultArray.toString();
						List<ProductReview> list = JSON.parseArray(resultContent, ProductReview.class);
						LogUtil.info("result=result=" + list);
						return list;
					}

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Null here covers a missing reply, a failure status and any exception alike, so callers
		// cannot tell these cases apart.
		return null;
		
	}
	/**
	 * Sends the whole review bean plus the user's authKey. Returns true only when the server
	 * reports success, and false on a failure status or any exception.
	 */
	public boolean productReviewUpdate(ProductReview productReview ,UserInfo userInfo){
		Boolean result = false;
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		try {
			// The bean is put in as a JSON object of its fields.
			parames.put("productReview", new JSONObject(JSON.toJSONString(productReview)));
			parames.put("authKey", userInfo.getAuthKey());
			JSONObject jsonObj = client.callJSONObject(
					"ProductReviewUpdate", parames);
			if (jsonObj != null) {
				if (MyJSUtil.isSuccess(jsonObj)) {
					result = true;
					LogUtil.info("result=result="+result);
					return result;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Same shape as productReviewUpdate: the full bean and the authKey are sent, and the result is
	 * true only on a success status.
	 */
	public boolean productReviewDelete(ProductReview productReview ,UserInfo userInfo){
		Boolean result = false;
		JSONRPCClient client = JSONRPCClient.create(Constants.URL,
				JSONRPCParams.Versions.VERSION_2);
		client.setConnectionTimeout(Constants.CONNECTIONTIME);
		client.setSoTimeout(Constants.CONNECTIONTIME);
		JSONObject parames = new JSONObject();
		try {
			parames.put("productReview", new JSONObject(JSON.toJSONString(productReview)));
			parames.put("authKey", userInfo.getAuthKey());
			JSONObject jsonObj = client.callJSONObject(
					"productReviewDelete", parames);
			if (jsonObj != null) {
				if (MyJSUtil.isSuccess(jsonObj)) {
					result = true;
					LogUtil.info("result=result="+result);
					return result;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
