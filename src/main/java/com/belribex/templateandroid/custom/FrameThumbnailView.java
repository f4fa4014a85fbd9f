/*
 * Draws a thumbnail over the parent image view and adds a square badge in the top-left corner
 * holding a number, plus a rounded stroke border when selected. One TextPaint serves the border,
 * the badge fill and the text, so onDraw resets its color and style before each step. Sizes come
 * from dp conversions made once in initialize. onSizeChanged recomputes bounds so the border's
 * stroke stays inside the view.
 */
package com.belribex.templateandroid.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.belribex.template.DensityUtils;

public class FrameThumbnailView extends RoundImageView {
    private int strokeWidth = 0;
    private int cornerRadius = 0;
    private int size = 0;
    private String number = "99";
    private float textSize = 0;
    private float textWidth = 0;

    private boolean selected = false;

    private TextPaint textPaint;
    private RectF bounds;
    private Path clipPath; // 左上右上右下左下

    public FrameThumbnailView(Context context) {
        this(context, null);
    }

    public FrameThumbnailView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameThumbnailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        strokeWidth = DensityUtils.dpToPx(getContext(), 2.25f);
        textSize = DensityUtils.getTextSize(getContext());

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStrokeWidth(strokeWidth);
        textPaint.setTextSize(textSize);

        int padding = DensityUtils.dpToPx(getContext(), 1f);
        cornerRadius = DensityUtils.dpToPx(getContext(), 3f);
        bounds = new RectF(padding, padding,
                getWidth() - padding,
                getHeight() - padding);

        size = DensityUtils.dpToPx(getContext(), 16);
        RectF clipRect = new RectF(0, 0, size, size);
        clipPath = new Path();
        // Only the top-left and bottom-right corners of the size-by-size badge get the corner
        // radius; the other two stay square.
        clipPath.addRoundRect(clipRect,
                new float[]{
                        cornerRadius, cornerRadius, // 左上
                        0, 0, // 右上
                        cornerRadius, cornerRadius, // 右下
                        0, 0, // 左下
                }, Path.Direction.CW);
    }

    public void setNumber(int number) {
        this.number = String.valueOf(number);
        // The width is cached so onDraw can centre the text without measuring each frame. onDraw
        // measures it lazily only while the cached width is still 0.
        this.textWidth = textPaint.measureText(this.number);
    }

    @Override
    public void setSelected(boolean selected) {
        // The flag is read by onDraw to choose between the border with the accent badge and the
        // plain dark badge.
        this.selected = selected;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A stroke is centred on its path, so the rectangle is inset by half the stroke width to
        // keep the whole border inside the view. The integer halving means a 5 px stroke gives a 2
        // px inset.
        bounds.set(strokeWidth / 2, strokeWidth / 2, w - strokeWidth / 2, h - strokeWidth / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (selected) {
            textPaint.setColor(0xFF7052FF);
            textPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, textPaint);
        } else {
            textPaint.setColor(0xFF333349);
        }
        // The style goes back to FILL for the badge in both branches, because a selected draw
        // leaves it on STROKE.
        textPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(clipPath, textPaint);

        textPaint.setColor(0xFFFFFFFF);
        if (textWidth == 0) {
            textWidth = textPaint.measureText(number);
        }
        // Centres the text across the badge; with size 48 and text width 20, x is 14. The baseline
        // sits at 1.25 times the text size from the top.
        float x = (size - textWidth) / 2;
        float y = textSize * 1.25f;
        canvas.drawText(number, x, y, textPaint);
    }
}
