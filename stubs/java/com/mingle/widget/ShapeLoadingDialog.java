/* Stand-in for mingle's ShapeLoadingDialog: a dialog with a shape that keeps changing (circle, square, triangle) above a loading text. */
package com.mingle.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ShapeLoadingDialog extends Dialog {

	private final LinearLayout content;
	private final TextView text;

	public ShapeLoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		content.setPadding(pad, pad, pad, pad);
		content.addView(new ShapeView(context), new LinearLayout.LayoutParams(pad * 2, pad * 2));
		text = new TextView(context);
		text.setPadding(0, pad / 2, 0, 0);
		content.addView(text);
		setContentView(content);
	}

	/** The colour resource filling the dialog behind the shape and the text. */
	public void setBackground(int colorRes) {
		content.setBackgroundColor(getContext().getResources().getColor(colorRes));
	}

	public void setLoadingText(String loadingText) {
		text.setText(loadingText);
	}

	/** Draws a red circle, a blue square or a yellow triangle, the next one every half second. */
	private static class ShapeView extends View {

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path triangle = new Path();

		ShapeView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float w = getWidth(), h = getHeight();
			switch ((int) (SystemClock.uptimeMillis() / 500 % 3)) {
			case 0:
				paint.setColor(0xffe84e40);
				canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2, paint);
				break;
			case 1:
				paint.setColor(0xff5677fc);
				canvas.drawRect(0, 0, w, h, paint);
				break;
			default:
				paint.setColor(0xffffc107);
				triangle.reset();
				triangle.moveTo(w / 2, 0);
				triangle.lineTo(w, h);
				triangle.lineTo(0, h);
				triangle.close();
				canvas.drawPath(triangle, paint);
			}
			postInvalidateDelayed(500 - SystemClock.uptimeMillis() % 500);
		}
	}
}
