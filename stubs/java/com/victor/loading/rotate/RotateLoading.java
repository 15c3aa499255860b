/* Stand-in for victor's RotateLoading: once started, two arcs turn round the middle of the view. */
package com.victor.loading.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class RotateLoading extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private long startTime = -1;

	public RotateLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The arcs are always white here; the loading_color and loading_width XML attributes that
		// RotateLoading reads are ignored.
		paint.setColor(0xffffffff);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	/** Starts the turning; one turn a second. */
	public void start() {
		startTime = SystemClock.uptimeMillis();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (startTime < 0) {
			return;
		}
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		paint.setStrokeWidth(stroke);
		bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		float angle = (SystemClock.uptimeMillis() - startTime) % 1000 * 0.36f;
		canvas.drawArc(bounds, angle, 90, false, paint);
		canvas.drawArc(bounds, angle + 180, 90, false, paint);
		postInvalidateOnAnimation();
	}
}
