package com.lorvetix.view;

/**
 * Told where a MyScrollView has scrolled to.
 */
public interface ScrollViewListener {

	/**
	 * x and y are the new scroll offsets in pixels, oldx and oldy the previous ones.
	 */
	void onScrollChanged(int x, int y, int oldx, int oldy);
}
