/* Stand-in for TouchGallery's GalleryViewPager: shows its adapter's page at the current index, a swipe moves to the next or previous one, a tap is reported. */
package ru.truba.touchgallery.GalleryWidget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pages here are placed by translation inside a plain ViewGroup, unlike TouchGallery, whose
 * GalleryViewPager extends Android's ViewPager.
 */
public class GalleryViewPager extends ViewGroup {

	public interface OnItemClickListener {
		void onItemClicked(View view, int position);
	}

	/** The built pages by position. */
	private final SparseArray<View> pages = new SparseArray<>();
	private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	private BasePagerAdapter adapter;
	private OnItemClickListener onItemClickListener;
	private int current;
	private int offscreenPageLimit = 1;
	/** How far the pages are dragged right, in pixels. */
	private float offset;
	private float downX, lastX;
	private boolean dragging;
	private ValueAnimator animator;

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** How many pages on each side of the current one are kept built. */
	public void setOffscreenPageLimit(int limit) {
		offscreenPageLimit = limit;
		populate();
	}

	public void setAdapter(BasePagerAdapter adapter) {
		this.adapter = adapter;
		removeAllViews();
		pages.clear();
		setCurrentItem(0);
	}

	public void setCurrentItem(int item) {
		if (animator != null) {
			animator.removeAllListeners();
			animator.cancel();
			animator = null;
		}
		current = Math.max(0, Math.min(item, adapter.getCount() - 1));
		offset = 0;
		populate();
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		onItemClickListener = l;
	}

	/** Builds the pages within the limit of the current one and drops the others. */
	private void populate() {
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		for (int i = pages.size() - 1; i >= 0; i--) {
			if (Math.abs(pages.keyAt(i) - current) > offscreenPageLimit) {
				removeView(pages.valueAt(i));
				pages.removeAt(i);
			}
		}
		int last = Math.min(adapter.getCount() - 1, current + offscreenPageLimit);
		for (int p = Math.max(0, current - offscreenPageLimit); p <= last; p++) {
			if (pages.get(p) == null) {
				View page = adapter.instantiateItem(this, p);
				pages.put(p, page);
				addView(page);
			}
		}
		adapter.setPrimaryItem(current);
		placePages();
	}

	private void placePages() {
		for (int i = 0; i < pages.size(); i++) {
			pages.valueAt(i).setTranslationX((pages.keyAt(i) - current) * getWidth() + offset);
		}
	}

	/** Slides to the page step away (-1, 0 or 1) and makes it the current one. */
	private void settle(final int step) {
		animator = ValueAnimator.ofFloat(offset, -step * getWidth());
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				offset = (Float) a.getAnimatedValue();
				placePages();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				animator = null;
				setCurrentItem(current + step);
			}
		});
		animator.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (adapter == null || adapter.getCount() == 0 || animator != null) {
			return false;
		}
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = e.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(e.getX() - downX) > touchSlop) {
				dragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (dragging) {
				// No page beyond the first or the last.
				float max = current == 0 ? 0 : getWidth();
				float min = current == adapter.getCount() - 1 ? 0 : -getWidth();
				offset = Math.max(min, Math.min(max, offset + e.getX() - lastX));
				placePages();
			}
			lastX = e.getX();
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				float swipe = getWidth() / 5f;
				// A release past a fifth of the width turns the page, however fast the finger
				// moved, while ViewPager also weighs the fling's velocity in choosing the page.
				settle(offset < -swipe ? 1 : offset > swipe ? -1 : 0);
			} else if (onItemClickListener != null) {
				onItemClickListener.onItemClicked(pages.get(current), current);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				settle(0);
			}
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		measureChildren(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
		placePages();
	}
}
