/* Stand-in for daimajia AndroidImageSlider's ViewPagerEx: only its page-change listener type, which SliderLayout calls. */
package com.daimajia.slider.library.Tricks;

public class ViewPagerEx {

	/** The page state passed to onPageScrollStateChanged. */
	public static final int SCROLL_STATE_IDLE = 0, SCROLL_STATE_DRAGGING = 1, SCROLL_STATE_SETTLING = 2;

	/** Told by SliderLayout while its pages move and when a new page is shown. */
	public interface OnPageChangeListener {

		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}
}
