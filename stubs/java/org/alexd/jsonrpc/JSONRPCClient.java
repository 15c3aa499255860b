/* Stand-in for the org.alexd.jsonrpc JSONRPCClient: posts JSON-RPC 2.0 calls over HttpURLConnection. */
package org.alexd.jsonrpc;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class JSONRPCClient {

	private static final AtomicInteger nextId = new AtomicInteger();

	private final String uri;
	private int connectionTimeout;
	private int soTimeout;

	private JSONRPCClient(String uri) {
		this.uri = uri;
	}

	/** A client posting to uri; VERSION_2 is the only protocol version. */
	public static JSONRPCClient create(String uri, JSONRPCParams.Versions version) {
		return new JSONRPCClient(uri);
	}

	/** Milliseconds to wait for the connection; 0 waits for ever. */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/** Milliseconds to wait for the response; 0 waits for ever. */
	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	/**
	 * Calls method with params and returns the response's "result" member, parsed if it came as
	 * a JSON string. A transport failure or an "error" member throws.
	 */
	public JSONObject callJSONObject(String method, Object params) throws JSONRPCException {
		try {
			JSONObject request = new JSONObject();
			request.put("jsonrpc", "2.0");
			request.put("method", method);
			request.put("params", params);
			request.put("id", nextId.incrementAndGet());
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(soTimeout);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.toString().getBytes("UTF-8"));
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					body.write(buffer, 0, n);
				}
			}
			JSONObject response = new JSONObject(body.toString("UTF-8"));
			if (!response.isNull("error")) {
				throw new JSONRPCException(response.get("error").toString(), null);
			}
			Object result = response.get("result");
			return result instanceof JSONObject ? (JSONObject) result : new JSONObject(result.toString());
		} catch (IOException | JSONException e) {
			throw new JSONRPCException(e.getMessage(), e);
		}
	}
}
