/*
 * Draws the view's text in black, rotated around an origin shifted toward the view's centre.
 */
package com.valtavo.fmcore.plantillas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class RotatedTextView extends TextView {

	public RotatedTextView(Context context) {
		super(context);
	}

	public RotatedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RotatedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Static, so every instance shares this angle; negative degrees rotate the canvas
	 * counterclockwise.
	 */
	private static float angle = -35;

	// dibuja el texto en negro, desplazado al centro y girado
	@Override
	protected void onDraw(Canvas canvas) {

		String text = getText().toString();

		Paint textPaint = getPaint();
		textPaint.setColor(Color.BLACK);
		Rect textBounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		int mTextWidth = textBounds.width();
		int mTextHeight = textBounds.height();

		canvas.save();
		// Integer division applies, e.g. width 200 and text width 80 give x = 100 - 40 = 60.
		canvas.translate((getWidth() / 2) - (mTextWidth / 2), (getHeight() / 2)
				+ mTextHeight);
		canvas.rotate(angle);

		super.onDraw(canvas);

		// Restoring undoes the translate and rotate so later drawing on this canvas is unaffected.
		canvas.restore();
	}
}
