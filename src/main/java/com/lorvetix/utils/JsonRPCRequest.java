package com.lorvetix.utils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * A JSON-RPC 2.0 call over Volley: POSTs {"jsonrpc":"2.0","method":…,"params":…,"id":…} as
 * application/json; charset=utf-8 and hands the whole response object to the listener, which
 * reads its "result".
 */
public class JsonRPCRequest extends JsonObjectRequest {

	private static final AtomicInteger nextId = new AtomicInteger();

	public JsonRPCRequest(String url, String method, JSONObject params,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		// The envelope comes from a static call, since nothing else may run before the super
		// constructor.
		super(Method.POST, url, envelope(method, params), listener, errorListener);
		// Every call posts to the same URL, which is Volley's cache key: a cached answer would
		// belong to another call.
		setShouldCache(false);
		// Not retried: a repeated call would publish or toggle a second time.
		setRetryPolicy(new DefaultRetryPolicy(Constants.CONNECTIONTIME, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	private static JSONObject envelope(String method, JSONObject params) {
		Map<String, Object> call = new LinkedHashMap<String, Object>();
		call.put("jsonrpc", "2.0");
		call.put("method", method);
		call.put("params", params);
		// AtomicInteger keeps ids distinct when requests are built on several threads. The first
		// id is 1.
		call.put("id", nextId.incrementAndGet());
		return new JSONObject(call);
	}
}
