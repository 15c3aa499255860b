/* Stand-in for xUtils 2's HttpUtils: sends a RequestParams as a multipart/form-data request over HttpURLConnection. */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

public class HttpUtils {

	/** Bytes written between two onLoading calls. */
	private static final int CHUNK = 16 * 1024;

	/** Sends the request on a background thread; callBack hears of it on the main thread. */
	public void send(final HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		// Nothing comes back to cancel the request with, unlike xUtils 2's send, which returns an
		// HttpHandler.
		final Handler main = new Handler(Looper.getMainLooper());
		main.post(callBack::onStart);
		new Thread(() -> {
			try {
				ResponseInfo<String> info = new ResponseInfo<>(
						new ResponseStream(connect(method, url, params, main, callBack)).readString());
				main.post(() -> callBack.onSuccess(info));
			} catch (IOException e) {
				main.post(() -> callBack.onFailure(new HttpException(e), e.getMessage()));
			}
		}).start();
	}

	/** Sends the request on the calling thread and returns the response body. */
	public ResponseStream sendSync(HttpMethod method, String url, RequestParams params) throws HttpException {
		try {
			return new ResponseStream(connect(method, url, params, null, null));
		} catch (IOException e) {
			throw new HttpException(e);
		}
	}

	/**
	 * Sends the params' headers and multipart body and returns the response body's stream; an
	 * error status throws. Upload progress goes to callBack on main, when they are given.
	 */
	private static InputStream connect(HttpMethod method, String url, RequestParams params, Handler main,
			RequestCallBack<String> callBack) throws IOException {
		String boundary = UUID.randomUUID().toString();
		// The body is always multipart here, even with no files; xUtils 2 sends text-only params
		// url-encoded.
		byte[] body = params.toMultipart(boundary);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method.name());
		connection.setDoOutput(true);
		connection.setFixedLengthStreamingMode(body.length);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		try (OutputStream out = connection.getOutputStream()) {
			for (int sent = 0; sent < body.length; ) {
				int n = Math.min(CHUNK, body.length - sent);
				out.write(body, sent, n);
				sent += n;
				if (callBack != null) {
					long current = sent;
					main.post(() -> callBack.onLoading(body.length, current, true));
				}
			}
		}
		return connection.getInputStream();
	}
}
