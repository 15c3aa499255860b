/* Stand-in for xUtils 2's HttpException: the checked failure of an HttpUtils request. */
package com.lidroid.xutils.exception;

/**
 * No status code here, unlike xUtils 2's HttpException, whose getExceptionCode gives it.
 */
public class HttpException extends Exception {

	public HttpException(Throwable cause) {
		super(cause);
	}
}
