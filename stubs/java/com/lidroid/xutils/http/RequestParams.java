/* Stand-in for xUtils 2's RequestParams: the headers and the form fields (text and files) of an HttpUtils request. */
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

	private final Map<String, String> headers = new LinkedHashMap<>();
	private final Map<String, String> texts = new LinkedHashMap<>();
	private final Map<String, File> files = new LinkedHashMap<>();

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * A repeated name replaces the earlier value here, while xUtils 2 keeps every body pair in a
	 * list and sends them all.
	 */
	public void addBodyParameter(String name, String value) {
		texts.put(name, value);
	}

	public void addBodyParameter(String name, File file) {
		files.put(name, file);
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/** The form fields as a multipart/form-data body: the text parts, then the file parts with their files' names. */
	public byte[] toMultipart(String boundary) throws IOException {
		// This always builds a multipart body, even with no files, while xUtils 2 sends text-only
		// fields URL-encoded.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, String> text : texts.entrySet()) {
			write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + text.getKey() + "\"\r\n\r\n"
					+ text.getValue() + "\r\n");
		}
		for (Map.Entry<String, File> file : files.entrySet()) {
			write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
					+ file.getValue().getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
			try (InputStream in = new FileInputStream(file.getValue())) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			write(out, "\r\n");
		}
		write(out, "--" + boundary + "--\r\n");
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}
}
