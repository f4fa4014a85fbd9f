/*
 * Centres a text view's compound drawable and its text as one block. At layout it reads the
 * compound drawables and sets gravity so the text packs against the drawable's side. At draw time
 * it measures the block (drawable size, padding and text extent) and shifts the canvas by half the
 * leftover space before the normal text drawing runs. onLayout must run before onDraw, because
 * onDraw reads the drawables array that onLayout fills.
 */
package com.belribex.templateandroid.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import android.support.v7.widget.AppCompatTextView;

public class DrawableCenterTextView extends AppCompatTextView {
	private Drawable[] drawables;

	public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DrawableCenterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrawableCenterTextView(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		drawables = getCompoundDrawables();
		// Indices follow the getCompoundDrawables order: 0 left, 1 top, 2 right, 3 bottom. A left
		// or right drawable takes precedence over a top or bottom one.
		if (drawables[0] != null||drawables[2] != null) {
			setGravity( Gravity.CENTER_VERTICAL | (drawables[0] != null? Gravity.START:Gravity.END) );
		} else if(drawables[1] != null||drawables[3] != null) {
			setGravity( Gravity.CENTER_HORIZONTAL | (drawables[1] != null? Gravity.TOP:Gravity.BOTTOM) );
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float textWidth, textHeight, dw ;
		Paint.FontMetrics fm;

		int drawableWidth;
		int drawablePadding = getCompoundDrawablePadding();

		if (drawables[0] != null) {
			drawableWidth = drawables[0].getIntrinsicWidth();
			if (TextUtils.isEmpty(getText())) {
				dw = drawableWidth;
			} else {
				textWidth = getPaint().measureText(getText().toString());
				dw = drawableWidth + textWidth + drawablePadding;
			}
			// Example: width 300, drawable 24, padding 8 and text 100 give dw 132. The canvas then
			// shifts right by 84, so the block packed at the start sits centred.
			canvas.translate((getWidth() - dw) / 2, 0);
		} else if (drawables[2] != null) {
			drawableWidth = drawables[2].getIntrinsicWidth();
			if (TextUtils.isEmpty(getText())) {
				dw = drawableWidth;
			} else {
				textWidth = getPaint().measureText(getText().toString());
				dw = drawableWidth + textWidth + drawablePadding;
			}
			// The content is packed at the end here, so this value is negative and moves the
			// canvas left by half the free space.
			canvas.translate((dw - getWidth()) / 2, 0);
		} else if (drawables[1] != null) {
			drawableWidth = drawables[1].getIntrinsicHeight();
			if (TextUtils.isEmpty(getText())) {
				dw = drawableWidth;
			} else {
				fm = getPaint().getFontMetrics();
				// The text's vertical extent is the rounded-up distance from ascent to descent. It
				// takes the place of text width when the drawable is stacked above or below the
				// text.
				textHeight = (float)Math.ceil(fm.descent - fm.ascent);
				dw = drawableWidth + textHeight + drawablePadding;
			}
			canvas.translate(0, (getHeight() - dw)/2);
		} else if (drawables[3] != null) {
			drawableWidth = drawables[3].getIntrinsicHeight();
			if (TextUtils.isEmpty(getText())) {
				dw = drawableWidth;
			} else {
				fm = getPaint().getFontMetrics();
				textHeight = (float)Math.ceil(fm.descent - fm.ascent);
				dw = drawableWidth + textHeight + drawablePadding;
			}
			canvas.translate(0, (dw - getHeight())/2);
		}
		super.onDraw(canvas);
	}
}
