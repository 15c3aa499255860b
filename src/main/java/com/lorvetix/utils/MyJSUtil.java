package com.lorvetix.utils;

import org.json.JSONObject;

/**
 * Reads the app envelope inside a JSON-RPC "result": {"success":true|false,"result":…}.
 */
public class MyJSUtil {

	/** True when the server handled the call; false for a failure answer or no answer (null). */
	public static boolean isSuccess(JSONObject o) {
		// A missing "success" counts as failure, because optBoolean defaults to false.
		return o != null && o.optBoolean("success");
	}
}
