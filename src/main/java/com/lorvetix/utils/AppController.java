package com.lorvetix.utils;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: sets up the image loader and push on start, and holds the one Volley queue
 * every screen and engine sends its requests through, each tagged so a screen can drop its own
 * pending requests when it stops.
 */
public class AppController extends Application {

	/** Tag of requests queued without one. */
	public static final String TAG = AppController.class.getSimpleName();

	private static AppController mInstance;

	private RequestQueue mRequestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because engines and utilities reach the application context through
		// getInstance.
		mInstance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		JPushInterface.init(this);
	}

	public static synchronized AppController getInstance() {
		return mInstance;
	}

	/** The queue is made on first use. */
	private synchronized RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			// Made from the application context, so the queue outlives every screen.
			mRequestQueue = Volley.newRequestQueue(this);
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// cancelRequests matches on this tag. Requests added without a tag all share TAG and are
		// cancelled together.
		req.setTag(tag);
		getRequestQueue().add(req);
	}

	public <T> void addToRequestQueue(Request<T> req) {
		addToRequestQueue(req, TAG);
	}

	/** Pending requests tagged tag are dropped here; their listeners are not called. */
	public void cancelRequests(Object tag) {
		getRequestQueue().cancelAll(tag);
	}
}
