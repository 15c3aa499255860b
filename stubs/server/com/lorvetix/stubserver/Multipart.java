/* The stub server's reading of a multipart/form-data request body: the content of its file part. */
package com.lorvetix.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Multipart {

	private Multipart() {
	}

	/** The bytes of the first part that carries a filename, or null when there is none. */
	static byte[] file(byte[] body, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, start + delimiter.length);
			if (headersEnd < 0 || next < 0) {
				return null;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=")) {
				return Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			}
			start = next;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
