/* Stand-in for android-wheel's WheelView: a vertical wheel of its adapter's rows, the current one centred between two lines; a drag or fling turns it. */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends ViewGroup {

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
	private final List<View> spareRows = new ArrayList<>();
	private final Paint linePaint = new Paint();
	private final float density = getResources().getDisplayMetrics().density;
	private final Scroller scroller = new Scroller(getContext());
	private AbstractWheelTextAdapter adapter;
	private int visibleItems = 5;
	private int currentItem;
	/** The first row made, index firstRow; the current row is child currentItem - firstRow. */
	private int firstRow;
	/** How far the rows are moved down from their rest, in pixels. */
	private int offset;
	private int itemHeight;
	private boolean scrolling;
	private int lastY;
	private VelocityTracker velocity;

	private final Runnable turn = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollBy(scroller.getCurrY() - lastY);
				lastY = scroller.getCurrY();
				if (Math.abs(offset) >= itemHeight) {
					scroller.forceFinished(true);
				}
				postOnAnimation(this);
			} else if (offset != 0) {
				lastY = 0;
				scroller.startScroll(0, 0, 0, -offset, 200);
				postOnAnimation(this);
			} else {
				finishScrolling();
			}
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint.setColor(0xffb0b0b0);
		linePaint.setStrokeWidth(density);
	}

	/**
	 * This takes only an AbstractWheelTextAdapter, while android-wheel's setViewAdapter takes any
	 * WheelViewAdapter; here the current index is kept but silently clamped to the new items.
	 */
	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		this.adapter = adapter;
		itemHeight = 0;
		removeAllViews();
		spareRows.clear();
		setCurrentItem(currentItem, false);
	}

	/** How many rows the wheel is tall. */
	public void setVisibleItems(int count) {
		visibleItems = count;
		makeRows();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Moves to index (kept within the items), telling the changing listeners. */
	public void setCurrentItem(int index) {
		stopScrolling();
		offset = 0;
		setCurrentItem(index, true);
	}

	private void setCurrentItem(int index, boolean notify) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		int old = currentItem;
		// With no adapter or no items the index becomes 0 here (min with -1 gives -1, then max
		// with 0 gives 0), and an index past either end is clamped. In both cases android-wheel's
		// setCurrentItem on a wheel that is not cyclic returns without changing anything.
		currentItem = Math.max(0, Math.min(index, count - 1));
		makeRows();
		if (notify && old != currentItem) {
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, currentItem);
			}
		}
	}

	public void addChangingListener(OnWheelChangedListener l) {
		changingListeners.add(l);
	}

	public void addScrollingListener(OnWheelScrollListener l) {
		scrollingListeners.add(l);
	}

	/** Makes the rows around the current item (one more each side for a turn), reusing old ones. */
	private void makeRows() {
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			spareRows.add(getChildAt(i));
		}
		removeAllViews();
		int half = visibleItems / 2 + 1;
		firstRow = Math.max(0, currentItem - half);
		int last = Math.min(adapter.getItemsCount() - 1, currentItem + half);
		for (int i = firstRow; i <= last; i++) {
			View spare = spareRows.isEmpty() ? null : spareRows.remove(spareRows.size() - 1);
			addView(adapter.getItem(i, spare, this));
		}
	}

	/** Turns the wheel by dy pixels, changing the current item as rows pass the middle. */
	private void scrollBy(int dy) {
		offset += dy;
		int count = adapter == null ? 0 : adapter.getItemsCount();
		int step = 0;
		while (itemHeight > 0 && offset > itemHeight / 2 && currentItem + step > 0) {
			step--;
			offset -= itemHeight;
		}
		while (itemHeight > 0 && offset < -itemHeight / 2 && currentItem + step < count - 1) {
			step++;
			offset += itemHeight;
		}
		offset = Math.max(-itemHeight, Math.min(offset, itemHeight));
		if (step != 0) {
			setCurrentItem(currentItem + step, true);
		}
		requestLayout();
		invalidate();
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingStarted(this);
			}
		}
	}

	private void stopScrolling() {
		removeCallbacks(turn);
		scroller.forceFinished(true);
	}

	private void finishScrolling() {
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingFinished(this);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!isEnabled() || adapter == null) {
			return false;
		}
		if (velocity == null) {
			velocity = VelocityTracker.obtain();
		}
		velocity.addMovement(e);
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			stopScrolling();
			lastY = (int) e.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			startScrolling();
			scrollBy((int) e.getY() - lastY);
			lastY = (int) e.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocity.computeCurrentVelocity(1000);
			lastY = 0;
			scroller.fling(0, 0, 0, (int) velocity.getYVelocity(), 0, 0, -1000000, 1000000);
			velocity.recycle();
			velocity = null;
			postOnAnimation(turn);
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? MeasureSpec.UNSPECIFIED : MeasureSpec.EXACTLY);
		int widest = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			row.measure(childWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			itemHeight = Math.max(itemHeight, row.getMeasuredHeight());
			widest = Math.max(widest, row.getMeasuredWidth());
		}
		if (itemHeight == 0) {
			itemHeight = (int) (40 * density);
		}
		setMeasuredDimension(resolveSize(widest, widthMeasureSpec),
				resolveSize(itemHeight * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int top = (b - t - itemHeight) / 2 + offset - (currentItem - firstRow) * itemHeight;
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			int rowTop = top + i * itemHeight + (itemHeight - row.getMeasuredHeight()) / 2;
			row.layout(0, rowTop, r - l, rowTop + row.getMeasuredHeight());
		}
	}

	/** Marks the middle row with a line above and below it. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// This draws only two grey lines, while android-wheel's WheelView also draws a centre
		// drawable and shadows at the top and bottom.
		super.dispatchDraw(canvas);
		float top = (getHeight() - itemHeight) / 2f;
		canvas.drawLine(0, top, getWidth(), top, linePaint);
		canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
	}
}
