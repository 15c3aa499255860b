/* Stand-in for aretha's SlideMenu: a content view that slides aside, by a drag or open/close, to show a primary menu on the left or a secondary menu on the right. */
package com.aretha.slidemenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlideMenu extends ViewGroup {

	/** The content may slide left, showing the secondary menu. */
	public static final int FLAG_DIRECTION_LEFT = 1;
	/** The content may slide right, showing the primary menu. */
	public static final int FLAG_DIRECTION_RIGHT = 2;
	/** The part of the width a menu takes; the rest shows the edge of the content. */
	private static final float MENU_WIDTH = 0.8f;

	/** Tells which part of the menu a child is. */
	public static class LayoutParams extends ViewGroup.MarginLayoutParams {
		public static final int ROLE_CONTENT = 0, ROLE_PRIMARY_MENU = 1, ROLE_SECONDARY_MENU = 2;

		public int role;

		public LayoutParams(int width, int height, int role) {
			super(width, height);
			this.role = role;
		}
	}

	private final View[] parts = new View[3];
	private final Paint shadowPaint = new Paint();
	private final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	private int slideDirection = FLAG_DIRECTION_LEFT | FLAG_DIRECTION_RIGHT;
	private int secondaryShadowWidth;
	private boolean edgeSlide;
	private int edgeSlideWidth;
	/** How far the content is moved right (negative: left), in pixels. */
	private int offset;
	private float downX, downY, lastX;
	private boolean dragging;
	private ValueAnimator animator;

	public SlideMenu(Context context) {
		this(context, null);
	}

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChildrenDrawingOrderEnabled(true);
	}

	public boolean isOpen() {
		return offset != 0;
	}

	/** Slides the content left to show the secondary menu, or right to show the primary one. */
	public void open(boolean isSlideLeft, boolean animated) {
		slideTo(isSlideLeft ? -menuWidth() : menuWidth(), animated);
	}

	public void close(boolean animated) {
		slideTo(0, animated);
	}

	public int getSlideDirection() {
		return slideDirection;
	}

	/** FLAG_DIRECTION_LEFT and/or FLAG_DIRECTION_RIGHT: the ways a drag may open a menu. */
	public void setSlideDirection(int flags) {
		slideDirection = flags;
	}

	/** The width of the shadow the content casts on the secondary menu. */
	public void setSecondaryShadowWidth(int width) {
		secondaryShadowWidth = width;
		invalidate();
	}

	/** When on, a drag opens a menu only if it starts within the edge slide width of that side. */
	public void setEdgeSlideEnable(boolean enable) {
		edgeSlide = enable;
	}

	public void setEdgetSlideWidth(int width) {
		edgeSlideWidth = width;
	}

	private View part(int role) {
		for (int i = 0; i < getChildCount(); i++) {
			if (((LayoutParams) getChildAt(i).getLayoutParams()).role == role) {
				return getChildAt(i);
			}
		}
		return null;
	}

	private int menuWidth() {
		return (int) (getWidth() * MENU_WIDTH);
	}

	/** Moves the content; only the menu it uncovers is shown, so the other takes no touches. */
	private void setOffset(int value) {
		offset = value;
		View content = part(LayoutParams.ROLE_CONTENT);
		View primary = part(LayoutParams.ROLE_PRIMARY_MENU);
		View secondary = part(LayoutParams.ROLE_SECONDARY_MENU);
		if (content != null) {
			content.setTranslationX(offset);
		}
		if (primary != null) {
			primary.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
		}
		if (secondary != null) {
			secondary.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
		}
		invalidate();
	}

	private void slideTo(int target, boolean animated) {
		if (animator != null) {
			animator.cancel();
		}
		if (!animated) {
			setOffset(target);
			return;
		}
		animator = ValueAnimator.ofInt(offset, target);
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				setOffset((Integer) a.getAnimatedValue());
			}
		});
		animator.start();
	}

	/** The offsets a drag may reach: a menu only when it exists and its direction is allowed. */
	private int minOffset() {
		boolean allowed = (slideDirection & FLAG_DIRECTION_LEFT) != 0 && part(LayoutParams.ROLE_SECONDARY_MENU) != null;
		return allowed || offset < 0 ? -menuWidth() : 0;
	}

	private int maxOffset() {
		boolean allowed = (slideDirection & FLAG_DIRECTION_RIGHT) != 0 && part(LayoutParams.ROLE_PRIMARY_MENU) != null;
		return allowed || offset > 0 ? menuWidth() : 0;
	}

	/** Whether a drag by dx from downX may start: closing an open menu, or opening an allowed one. */
	private boolean canDrag(float dx) {
		if (offset != 0) {
			return true;
		}
		if (dx < 0) {
			return minOffset() < 0 && (!edgeSlide || downX >= getWidth() - edgeSlideWidth);
		}
		return maxOffset() > 0 && (!edgeSlide || downX <= edgeSlideWidth);
	}

	/** Whether x falls on the visible part of the content. */
	private boolean onContent(float x) {
		return offset > 0 ? x >= offset : x < getWidth() + offset;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = e.getX();
			downY = e.getY();
			dragging = false;
			// While a menu is open, the content only closes it.
			return offset != 0 && onContent(downX);
		case MotionEvent.ACTION_MOVE:
			float dx = e.getX() - downX;
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(e.getY() - downY) && canDrag(dx)) {
				dragging = true;
				lastX = e.getX();
				if (animator != null) {
					animator.cancel();
				}
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return dragging;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				onInterceptTouchEvent(e);
			} else {
				setOffset(Math.max(minOffset(), Math.min(maxOffset(), offset + (int) (e.getX() - lastX))));
				lastX = e.getX();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				int half = menuWidth() / 2;
				slideTo(offset < -half ? -menuWidth() : offset > half ? menuWidth() : 0, true);
			} else if (e.getActionMasked() == MotionEvent.ACTION_UP && offset != 0) {
				close(true);
			}
			dragging = false;
			return true;
		}
		return false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			boolean menu = ((LayoutParams) child.getLayoutParams()).role != LayoutParams.ROLE_CONTENT;
			child.measure(MeasureSpec.makeMeasureSpec(menu ? (int) (width * MENU_WIDTH) : width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = ((LayoutParams) child.getLayoutParams()).role == LayoutParams.ROLE_SECONDARY_MENU
					? r - l - child.getMeasuredWidth() : 0;
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
		}
		setOffset(offset);
	}

	/** The content is drawn last, over the menus. */
	@Override
	protected int getChildDrawingOrder(int childCount, int drawingPosition) {
		View content = part(LayoutParams.ROLE_CONTENT);
		int contentIndex = content == null ? childCount - 1 : indexOfChild(content);
		if (drawingPosition == childCount - 1) {
			return contentIndex;
		}
		return drawingPosition < contentIndex ? drawingPosition : drawingPosition + 1;
	}

	/** A shadow strip falls from the content's right edge onto the secondary menu. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (offset < 0 && secondaryShadowWidth > 0) {
			float edge = getWidth() + offset;
			shadowPaint.setShader(new LinearGradient(edge, 0, edge + secondaryShadowWidth, 0,
					0x66000000, 0, Shader.TileMode.CLAMP));
			canvas.drawRect(edge, 0, edge + secondaryShadowWidth, getHeight(), shadowPaint);
		}
	}
}
