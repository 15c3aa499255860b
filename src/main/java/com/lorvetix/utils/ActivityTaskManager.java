package com.lorvetix.utils;

import android.app.Activity;
import android.util.SparseArray;

/**
 * The open web pages: each WebViewActivity puts itself in when created and takes itself out when
 * destroyed, by the index it was given (kept across a saved instance state).
 */
public class ActivityTaskManager {

	private static final ActivityTaskManager instance = new ActivityTaskManager();

	private final SparseArray<Activity> activities = new SparseArray<Activity>();
	private int nextIndex;

	public static ActivityTaskManager getInstance() {
		return instance;
	}

	/** @return the activity's index, for removeActivity */
	public int putActivity(Activity activity) {
		// Indexes only grow, so a freed index is not given out again. Removing an index twice does
		// nothing.
		int index = nextIndex++;
		activities.put(index, activity);
		return index;
	}

	public void removeActivity(int index) {
		activities.remove(index);
	}
}
