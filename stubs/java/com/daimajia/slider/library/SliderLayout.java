/* Stand-in for daimajia AndroidImageSlider's SliderLayout: shows one slide at a time; a swipe, setCurrentPosition or the auto-cycle timer moves to another, and dots at the bottom tell which. */
package com.daimajia.slider.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import java.util.ArrayList;
import java.util.List;

public class SliderLayout extends ViewGroup {

	/** Where the page dots are drawn. */
	public enum PresetIndicators {
		Center_Bottom
	}

	/** How a page moves with its offset from the middle (in page widths). */
	public enum Transformer {
		/** Pages lie side by side and slide across. */
		Default;

		void transform(View page, float position) {
			page.setTranslationX(position * page.getWidth());
		}
	}

	private final List<BaseSliderView> mSliders = new ArrayList<>();
	private final List<ViewPagerEx.OnPageChangeListener> mListeners = new ArrayList<>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity = getResources().getDisplayMetrics().density;
	private final int mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	private Transformer mTransformer = Transformer.Default;
	private PresetIndicators mIndicator;
	private int mPosition;
	/** How far the current page is moved, in pixels; negative shows the next one. */
	private float mOffset;
	/**
	 * This starts at 0, so nothing cycles until setDuration is called, unlike the library's
	 * SliderLayout, which cycles by default.
	 */
	private long mDuration;
	private boolean mDragging;
	private float mDownX, mLastX;
	private ValueAnimator mAnimator;

	private final Runnable mCycle = new Runnable() {
		@Override
		public void run() {
			if (!mDragging && mAnimator == null) {
				settle(1);
			}
			mHandler.postDelayed(this, mDuration);
		}
	};

	public SliderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addSlider(BaseSliderView slider) {
		mSliders.add(slider);
		showPages();
	}

	public void removeAllSliders() {
		endAnimation();
		mSliders.clear();
		mPosition = 0;
		mOffset = 0;
		showPages();
	}

	public int getCurrentPosition() {
		return mPosition;
	}

	public void setCurrentPosition(int position) {
		endAnimation();
		mPosition = position;
		mOffset = 0;
		showPages();
		for (ViewPagerEx.OnPageChangeListener l : mListeners) {
			l.onPageSelected(position);
		}
	}

	public void addOnPageChangeListener(ViewPagerEx.OnPageChangeListener l) {
		mListeners.add(l);
	}

	public void setPresetIndicator(PresetIndicators indicator) {
		mIndicator = indicator;
		invalidate();
	}

	public void setPresetTransformer(Transformer transformer) {
		mTransformer = transformer;
		placePages();
	}

	/** Milliseconds each page stays while cycling; 0 keeps the slider still. */
	public void setDuration(long duration) {
		mDuration = duration;
	}

	public void startAutoCycle() {
		mHandler.removeCallbacks(mCycle);
		if (mDuration > 0) {
			mHandler.postDelayed(mCycle, mDuration);
		}
	}

	public void stopAutoCycle() {
		mHandler.removeCallbacks(mCycle);
	}

	private int pageAt(int step) {
		int n = mSliders.size();
		return ((mPosition + step) % n + n) % n;
	}

	/** Puts the current slide and, when there are more, its neighbours in as children. */
	private void showPages() {
		removeAllViews();
		if (mSliders.isEmpty()) {
			return;
		}
		for (int step = -1; step <= 1; step++) {
			View page = mSliders.get(pageAt(step)).getView();
			if (page.getParent() == null) {
				addView(page);
			}
		}
		placePages();
	}

	/** Moves the pages by the offset: the next one to the right when dragged left, else the previous one. */
	private void placePages() {
		if (mSliders.isEmpty() || getWidth() == 0) {
			return;
		}
		float shift = mOffset / getWidth();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setTranslationX(getWidth());
		}
		if (mSliders.size() > 1) {
			mTransformer.transform(mSliders.get(pageAt(shift < 0 ? 1 : -1)).getView(), shift + (shift < 0 ? 1 : -1));
		}
		mTransformer.transform(mSliders.get(mPosition).getView(), shift);
	}

	/** Moves the pages and tells the listeners which page is at the left and how far it is out. */
	private void setOffset(float offset) {
		mOffset = offset;
		placePages();
		float out = getWidth() == 0 ? 0 : -offset / getWidth();
		int left = out < 0 ? pageAt(-1) : mPosition;
		out = out < 0 ? out + 1 : out;
		for (ViewPagerEx.OnPageChangeListener l : mListeners) {
			l.onPageScrolled(left, out, (int) (out * getWidth()));
		}
	}

	private void setState(int state) {
		for (ViewPagerEx.OnPageChangeListener l : mListeners) {
			l.onPageScrollStateChanged(state);
		}
	}

	/** Slides to the page step away (-1, 0 or 1), then makes it the current one. */
	private void settle(final int step) {
		if (mSliders.size() < 2) {
			return;
		}
		setState(ViewPagerEx.SCROLL_STATE_SETTLING);
		mAnimator = ValueAnimator.ofFloat(mOffset, -step * getWidth());
		mAnimator.setDuration(300);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				setOffset((Float) a.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				mAnimator = null;
				setState(ViewPagerEx.SCROLL_STATE_IDLE);
				if (step != 0) {
					setCurrentPosition(pageAt(step));
				} else {
					setOffset(0);
				}
			}
		});
		mAnimator.start();
	}

	private void endAnimation() {
		if (mAnimator != null) {
			mAnimator.removeAllListeners();
			mAnimator.cancel();
			mAnimator = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = mLastX = e.getX();
			mDragging = false;
		} else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
			startDrag(e);
		}
		return mDragging;
	}

	private void startDrag(MotionEvent e) {
		if (!mDragging && mAnimator == null && mSliders.size() > 1
				&& Math.abs(e.getX() - mDownX) > mTouchSlop) {
			mDragging = true;
			getParent().requestDisallowInterceptTouchEvent(true);
			setState(ViewPagerEx.SCROLL_STATE_DRAGGING);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			startDrag(e);
			if (mDragging) {
				setOffset(mOffset + e.getX() - mLastX);
			}
			mLastX = e.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				float swipe = getWidth() / 5f;
				settle(mOffset < -swipe ? 1 : mOffset > swipe ? -1 : 0);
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

	/** Draws a dot per slide at the bottom centre, the current one opaque. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int n = mSliders.size();
		if (mIndicator != PresetIndicators.Center_Bottom || n < 2) {
			return;
		}
		float gap = 12 * mDensity;
		float x = (getWidth() - (n - 1) * gap) / 2;
		for (int i = 0; i < n; i++) {
			mDotPaint.setColor(i == mPosition ? 0xffffffff : 0x80ffffff);
			canvas.drawCircle(x + i * gap, getHeight() - 10 * mDensity, 3 * mDensity, mDotPaint);
		}
	}
}
