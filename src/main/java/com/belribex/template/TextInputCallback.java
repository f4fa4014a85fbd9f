/*
 * Renders a text layer into a fixed box. setText or onTextConfirmed sets the string to draw. draw
 * lays it out with StaticLayout at the box width, starting from the configured maximum text size
 * (or the box height) and stepping down one pixel at a time until the layout fits or the minimum
 * size is reached. It then centres the text vertically. paintConfig fills the shared TextPaint
 * before each draw.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.belribex.templateandroid.sticker.PaintConfig;

/**
 * A fixed-size text sprite for a template's "_text" layer: draws its text into the layer's box
 * with the layer's paint settings, shrinking the text size until it fits.
 */
public class TextInputCallback extends Sticker {
    /** The layer's current text; what a draft saves. */
    public String text;
    public String hint;
    /** The layer's bitmap size. */
    public Point params;
    /**
     * The same Point object as params, so a change to either one shows in both.
     */
    public Point textConfig;

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Never null, because setText maps null to an empty string before StaticLayout gets it.
     */
    private String drawText = "";

    public TextInputCallback(Context context, int width, int height) {
        paintConfig = new PaintConfig(context);
        params = new Point(width, height);
        textConfig = params;
    }

    public Paint getPaint() {
        paint.setTypeface(paintConfig.getTypeface());
        return paint;
    }

    public void setText(String text) {
        drawText = text == null ? "" : text;
    }

    /**
     * text keeps the raw value, which may be null, while the drawn string gets an empty one in its
     * place.
     */
    public void onTextConfirmed(String text) {
        this.text = text;
        setText(text);
    }

    @Override
    public void draw(Canvas canvas, boolean drawOriginal) {
        paintConfig.fillProperty(paint);
        paint.setStyle(Paint.Style.FILL);
        int width = params.x;
        float size = paintConfig.getMaxTextSizePixels() > 0 ? paintConfig.getMaxTextSizePixels() : params.y;
        float minSize = Math.max(1, paintConfig.getMinTextSizePixels());
        Layout.Alignment alignment = paintConfig.getAlignment() != null ? paintConfig.getAlignment() : Layout.Alignment.ALIGN_CENTER;
        StaticLayout layout;
        while (true) {
            paint.setTextSize(size);
            layout = new StaticLayout(drawText, paint, width, alignment, 1.0f, paintConfig.getLineSpacingExtra(), false);
            // Reaching the minimum size ends the loop even if the text still overflows. Example: a
            // 100-pixel box with maximum size 40 whose layout is 130 high retries at 39, 38 and so
            // on until the height is at most 100.
            if (layout.getHeight() <= params.y || size <= minSize) {
                break;
            }
            size = Math.max(minSize, size - 1);
        }
        canvas.save();
        // Centres the layout in the box. When text overflows at the minimum size the offset is
        // negative and the text spills over the top and bottom equally.
        canvas.translate(0, (params.y - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getWidth() {
        return params.x;
    }

    @Override
    public int getHeight() {
        return params.y;
    }

    @Override
    public Drawable getDrawable() {
        // No drawable; the size comes only from params, through getWidth and getHeight.
        return null;
    }
}
