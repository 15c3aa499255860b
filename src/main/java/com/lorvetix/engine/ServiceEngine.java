/*
 * Builds the Volley JSON-RPC request for the services page, whose single reply carries both banner
 * ads and CMS content lists. The request is returned unsent for the caller to enqueue. Its
 * listeners report through the inherited sendMessage with WHAT_GET_SERVICES_INFO_LIST, putting a
 * boolean "result" and, on success, a Serializable map under "response".
 */
package com.lorvetix.engine;

import android.os.Bundle;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorvetix.R;
import com.lorvetix.bean.Advertisement;
import com.lorvetix.bean.CMSContent;
import com.lorvetix.utils.Constants;
import com.lorvetix.utils.JsonRPCRequest;
import com.lorvetix.utils.MyJSUtil;
import com.lorvetix.utils.ToastUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceEngine extends BaseEngine  {



	public JsonObjectRequest getServicesInfoList(final Handler handler){
		final Bundle bundle = new Bundle();
		JSONObject parames = new JSONObject();
		// ServicesInfoList takes no arguments, so the params object stays empty.
		JsonObjectRequest requset=new JsonRPCRequest(Constants.URL,"ServicesInfoList",parames,
		new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject obj=new JSONObject(response.getString("result"));
					if(obj!=null && MyJSUtil.isSuccess(obj)){
						// The handler gets a map with "bannerAdArry" holding Advertisement beans
						// and "contentArry" holding CMSContent beans. The raw List type lets both
						// lists share one map, so the receiver must cast each entry itself.
						HashMap<String, List> result = new HashMap<>();
						JSONObject resultObj = obj.getJSONObject("result");
						// Both arrays must be present under result.data; if either is missing,
						// org.json throws and the message reports false with no partial map.
						JSONObject data = resultObj.getJSONObject("data");
						String bannerAdArry = data.getJSONArray("bannerAdArry").toString();
						String contentArry = data.getJSONArray("contentArry").toString();
						List<Advertisement> serviceAdList = JSON.parseArray(bannerAdArry, Advertisement.class);
						List<CMSContent> getmenu = JSON.parseArray(contentArry, CMSContent.class);
						result.put("bannerAdArry",serviceAdList);
						result.put("contentArry",getmenu);
						bundle.putSerializable("response", result);
						bundle.putBoolean("result", true);
					}else{
						bundle.putBoolean("result", false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					bundle.putBoolean("result", false);
				}
				sendMessage(handler, bundle, WHAT_GET_SERVICES_INFO_LIST);
				
			}
			
		},			
	    		new Response.ErrorListener() {
	                @Override
	                public void onErrorResponse(VolleyError error) {
	                	ToastUtil.showToast(R.string.error);
	                	bundle.putBoolean("result", false);
	                	sendMessage(handler, bundle, WHAT_GET_SERVICES_INFO_LIST);
	                }
	            });
		
		return requset;
	}
	
	
	

}
