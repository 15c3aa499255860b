/* Stand-in for xUtils 2's RequestCallBack: the callbacks of HttpUtils.send, called on the main thread. */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * onStart and onLoading must be written here; in xUtils 2 they have empty bodies.
 */
public abstract class RequestCallBack<T> {

	/** Before the request is sent. */
	public abstract void onStart();

	/** After each part of the body is sent: total and current are byte counts. */
	public abstract void onLoading(long total, long current, boolean isUploading);

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
