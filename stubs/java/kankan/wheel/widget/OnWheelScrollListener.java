/* Stand-in for android-wheel's OnWheelScrollListener: told when a WheelView starts and stops moving under the finger or a fling. */
package kankan.wheel.widget;

public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
