/* Stand-in for zcw's ToggleButton: an on/off switch drawn as a rounded track with a round knob; a tap flips it. */
package com.zcw.togglebutton;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ToggleButton extends View {

	/**
	 * These colours are fixed; the onColor, offColor and spotColor XML attributes that
	 * ToggleButton reads are ignored here.
	 */
	private static final int ON_COLOR = 0xff4ebb7f, OFF_COLOR = 0xffdadbda, SPOT_COLOR = 0xffffffff;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean toggleOn;
	/** Where the knob is, from 0 (off, left) to 1 (on, right). */
	private float spot;

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A tap flips the state without telling anyone, while ToggleButton reports the change
		// through the listener given to setOnToggleChanged.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toggleOn) {
					setToggleOff(true);
				} else {
					setToggleOn(true);
				}
			}
		});
	}

	public boolean isToggleOn() {
		return toggleOn;
	}

	public void setToggleOn(boolean animate) {
		toggleOn = true;
		moveSpot(1, animate);
	}

	public void setToggleOff(boolean animate) {
		toggleOn = false;
		moveSpot(0, animate);
	}

	private void moveSpot(float to, boolean animate) {
		if (!animate) {
			spot = to;
			invalidate();
			return;
		}
		ValueAnimator animator = ValueAnimator.ofFloat(spot, to);
		animator.setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				spot = (Float) a.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight(), w = getWidth(), r = h / 2;
		paint.setColor(spot > 0.5f ? ON_COLOR : OFF_COLOR);
		canvas.drawRoundRect(0, 0, w, h, r, r, paint);
		paint.setColor(SPOT_COLOR);
		canvas.drawCircle(r + spot * (w - h), r, r * 0.85f, paint);
	}
}
