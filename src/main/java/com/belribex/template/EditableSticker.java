/*
 * Draws an editable sticker: a background drawable that is scaled and rotated on the canvas, with
 * text laid out inside a sub-rectangle and sized to fill it. Callers set the size and the drawable
 * first, which fixes the draw and text rectangles. They then call updateLayout, which applies the
 * paint settings and picks a text size, and draw renders the stored layout. Text is drawn in
 * passes per shadow layer from the PaintConfig: stroke passes come first when a stroke width is
 * set, then the fill passes.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.belribex.templateandroid.sticker.PaintConfig;

public final class EditableSticker extends Sticker {
    private Drawable drawable;
    private TextPaint textPaint;
    private Rect drawBounds;
    private Rect textBounds;
    private final Context context;
    /**
     * Null until setWidth or setHeight runs; while it is null, getWidth and getHeight use the
     * drawable's intrinsic size instead.
     */
    private Point size;
    /**
     * Built by updateLayout; while it is null, draw shows only the drawable.
     */
    private StaticLayout layout;

    public String label;

    public String text;
    /**
     * The style's own text, taken from text at the first layout; textChanged tells whether text
     * differs from it.
     */
    public String originalText;
    public boolean textChanged;
    public String placeholder;
    public boolean hasText;
    public int locationXType, locationYType;
    public boolean autoFit, visible = true;
    public float scale = 1.0f;
    /**
     * -1 means the value has not been computed yet; computeMaxLines keeps its result while the
     * text size and the text rectangle's size stay the same.
     */
    private int cachedMaxLines = -1;
    private float cachedTextSize;
    private int cachedBoundsWidth, cachedBoundsHeight;
    private int colorIndex = 0;
    private int gravity = 0;

    public EditableSticker(final Context context, final String text) {
        this.context = context;
        this.drawable = null;
        this.paintConfig = new PaintConfig(context);

        this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // Round joins and caps give stroked glyph outlines rounded corners and ends.
        this.textPaint.setStrokeJoin(Paint.Join.ROUND);
        this.textPaint.setStrokeCap(Paint.Cap.ROUND);
        this.drawBounds = new Rect();
        this.textBounds = new Rect();
        this.creationTime = System.nanoTime();

        this.content = text;
    }

    @Override
    public void draw(Canvas canvas, boolean drawOriginal) {
        if (!isShown() && drawOriginal) {
            return;
        }
        if (drawable == null) return;
        if (!visible) return;
        canvas.save();
        canvas.scale(scale, scale);
        // Rotates the drawable around the sticker's centre; the text gets its own extra rotation
        // further down.
        canvas.rotate(getTransform().getAngle(), getWidth() / 2, getHeight() / 2);
        if (drawable != null) {
            drawable.setBounds(this.drawBounds);
            drawable.setFilterBitmap(true);
            drawable.draw(canvas);
        }

        // The outer save must still be restored before leaving.
        if (layout == null) {
            canvas.restore();
            return;
        }
        canvas.save();
        canvas.rotate(this.getTransform().getTextAngle(), getWidth() / 2, getHeight() / 2);
        // Centres the layout vertically inside textBounds using integer division: top 20, bounds
        // height 100 and layout height 60 give a y offset of 40.
        canvas.translate(textBounds.left, textBounds.top + (textBounds.height() - layout.getHeight()) / 2);

        // A null or empty shadow list still yields one pass.
        int shadowCount = paintConfig.getShadowValueBeans() == null ? 1 : Math.max(1, paintConfig.getShadowValueBeans().size());
        // Stroke pass: one draw per shadow layer
        if (paintConfig.getTextStokeWidth() > 0) {
            for (int index = 0; index < shadowCount; index++) {
                paintConfig.fillShadow(textPaint, true, index);
                paintConfig.fillShader(layout, textPaint, false);
                textPaint.setColor(paintConfig.getStokeColor());
                textPaint.setAlpha(paintConfig.getAlpha());
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                textPaint.setStrokeWidth(paintConfig.getTextStokeWidth());
                layout.draw(canvas);
            }
        }
        // With a stroke the fill is drawn only once
        if (paintConfig.getTextStokeWidth() > 0) {
            shadowCount = 0;
        }
        // Runs shadowCount + 1 times, and only the last pass (index == shadowCount) passes true to
        // fillShader. With two shadow layers and no stroke, the fill passes are 0, 1 and 2. With a
        // stroke, the two stroke passes are followed by a single fill pass at index 0.
        for (int index = 0; index < shadowCount + 1; index++) {
            textPaint.setStyle(Paint.Style.FILL);
            paintConfig.fillShader(layout, textPaint, index == shadowCount);
            paintConfig.fillShadow(textPaint, paintConfig.getTextStokeWidth() <= 0, index);
            textPaint.setColor(paintConfig.getColor());
            textPaint.setAlpha(paintConfig.getAlpha());
            textPaint.setStrokeWidth(0);
            layout.draw(canvas);
        }
        // The two restores match the outer save and the text save.
        canvas.restore();
        canvas.restore();
    }

    @Override
    public int getWidth() {
        if (this.size == null) {
            return drawable.getIntrinsicWidth();
        }
        // Scale is folded in and truncated: width 200 at scale 1.5 returns 300.
        return (int) (this.size.x * this.scale);
    }

    @Override
    public int getHeight() {
        if (this.size == null) {
            return drawable.getIntrinsicHeight();
        }
        return (int) (this.size.y * this.scale);
    }

    @Override
    public Drawable getDrawable() {
        return null;
    }

    public EditableSticker setHeight(int height) {
        if (this.size == null) {
            this.size = new Point();
        }
        this.size.y = height;
        return this;
    }

    public EditableSticker setWidth(int width) {
        if (this.size == null) {
            this.size = new Point();
        }
        this.size.x = width;
        return this;
    }

    private EditableSticker applyPaint() {
        this.paintConfig.fillProperty(this.textPaint);
        return this;
    }

    public TextPaint getTextPaint() {
        return textPaint;
    }

    public EditableSticker setImage(Drawable drawable, Rect rect) {
        this.drawable = drawable;
        // Bounds come from the unscaled size at this moment, after the drawable is assigned,
        // because draw applies scale on the canvas. Size must therefore be set first, because
        // later changes don't update drawBounds.
        this.drawBounds.set(0, 0, size == null ? drawable.getIntrinsicWidth() : size.x, size == null ? drawable.getIntrinsicHeight() : size.y);
        // The rectangle's values are copied, and the caller's Rect is not kept.
        this.textBounds.set(rect.left, rect.top, rect.right, rect.bottom);
        return this;
    }

    public EditableSticker updateLayout() {
        int height = this.textBounds.height();
        int width = this.textBounds.width();
        // Any previous layout stays in place when there is no text, the text rectangle is empty or
        // no maximum size is configured.
        if (originalText == null) {
            originalText = text;
        }
        if (text == null || text.length() < 0 || height <= 0 || width <= 0 || paintConfig.getMaxTextSizePixels() <= 0) {
            return this;
        }
        // Paint properties must be applied first, because layoutText measures with textPaint.
        applyPaint();
        layoutText();
        return this;
    }

    /**
     * Lays out the text again after it was edited or restored.
     */
    public void updateText() {
        updateLayout();
    }

    private void layoutText() {
        String text = trimWhitespace(this.text);
        // The growth ceiling is the larger of the two maxima, while the starting size is the
        // smaller of the minimum and maximum.
        float imageTextMaxFontSize = Math.max(paintConfig.getRealMaxTextSizePixels(), paintConfig.getMaxTextSizePixels());
        float textSize = Math.min(paintConfig.getMinTextSizePixels(), paintConfig.getMaxTextSizePixels());
        final float minTextSize = textSize;
        int height = this.textBounds.height();

        textPaint.setTextSize(textSize);
        // Step 1: Initialize text size to minimum text size (better be small enough).
        StaticLayout textLayout = new StaticLayout(text, textPaint, textBounds.width(), paintConfig.getAlignment(), paintConfig.getLineSpacingMultiplier(), paintConfig.getLineSpacingExtra() / 2, true);

        if (textLayout.getHeight() > height) {
            // Too tall even at the minimum size: cut the text after the last line that fits
            int maxLines = computeMaxLines(textSize);

            int lineEnd = textLayout.getLineEnd(Math.min(textLayout.getLineCount() - 1, Math.max(0, maxLines - 1)));
            // Drops a trailing newline so the cut text doesn't end in an empty line.
            if (lineEnd <= text.length() && lineEnd > 0 && text.charAt(lineEnd - 1) == '\n') {
                lineEnd--;
            }
            textPaint.setTextSize(textSize);

            textLayout = new StaticLayout(text.substring(0, Math.min(text.length(), lineEnd)), textPaint, textBounds.width(), paintConfig.getAlignment(), paintConfig.getLineSpacingMultiplier(), paintConfig.getLineSpacingExtra() / 2, true);
            layout = textLayout;
            return;
        }
        if (textLayout.getHeight() < height) {
            // Grow the text size one step at a time while it still fits
            final String[] textLines = text.split("\n");
            float lowerTextSize = textSize;
            // lowerTextSize always holds the last size whose layout fit the height. When a grown
            // layout overflows, the loop exits with the previous size: starting at 12 and
            // overflowing at 18 leaves 17.
            while (textLayout.getHeight() <= height) {
                lowerTextSize = textSize;
                // The negated comparisons also stop the loop if a size is NaN. Stopping here at
                // the ceiling keeps the current size, which already fit.
                if (!(textSize >= minTextSize) || !(textSize + 1 <= imageTextMaxFontSize)) break;
                textSize += 1;
                textPaint.setTextSize(textSize);
                float longestLineWidth = 0.0f;
                // Checks the widest hard line, so the size stops growing before any single line
                // written without breaks gets wider than the bounds.
                for (String textLine : textLines) {
                    longestLineWidth = Math.max(longestLineWidth, textPaint.measureText(textLine));
                }
                if (longestLineWidth > textBounds.width()) break;
                textLayout = new StaticLayout(text, textPaint, textBounds.width(), paintConfig.getAlignment(), paintConfig.getLineSpacingMultiplier(), paintConfig.getLineSpacingExtra() / 2, true);
            }
            textSize = Math.max(0.0f, lowerTextSize);
            textPaint.setTextSize(textSize);
            textLayout = new StaticLayout(text, textPaint, textBounds.width(), paintConfig.getAlignment(), paintConfig.getLineSpacingMultiplier(), paintConfig.getLineSpacingExtra() / 2, true);
            layout = textLayout;
            return;
        }//textHeight == height
        // The layout height equals the bounds height exactly, so the starting size is kept.
        textPaint.setTextSize(textSize);
        textLayout = new StaticLayout(text, textPaint, textBounds.width(), paintConfig.getAlignment(), paintConfig.getLineSpacingMultiplier(), paintConfig.getLineSpacingExtra() / 2, true);
        layout = textLayout;
    }

    private static String trimWhitespace(String s) {
        int start = 0, end = s.length();
        // Strips characters at or below a space, control characters included, from both ends. The
        // same instance is returned when nothing is removed.
        while (start < end && s.charAt(start) <= ' ') {
            start++;
        }
        while (start < end && s.charAt(end - 1) <= ' ') {
            end--;
        }
        if (start <= 0 && end >= s.length()) {
            return s;
        }
        return s.substring(start, end);
    }

    // Number of lines that fit into the text bounds at the given size (cached)
    private int computeMaxLines(float textSize) {
        if (cachedMaxLines != -1 && cachedTextSize == textSize && cachedBoundsWidth == textBounds.width() && cachedBoundsHeight == textBounds.height()) return cachedMaxLines;
        cachedTextSize = textSize;
        cachedBoundsWidth = textBounds.width();
        cachedBoundsHeight = textBounds.height();
        // Sizes a copy of the paint so that textPaint itself is left unchanged.
        TextPaint paint = new TextPaint(textPaint);
        paint.setTextSize(textSize);
        StringBuilder builder = new StringBuilder();
        builder.append("M");

        // Adds one "M" line per round until the layout is taller than the bounds, and the answer
        // is the line count minus the overflowing line. For example, 30px lines in a 100px box
        // overflow at four lines, giving 3 (spacing ignored).
        while (true) {
            StaticLayout textLayout = new StaticLayout(builder.toString(), paint, textBounds.width(), paintConfig.getAlignment(), paintConfig.getLineSpacingMultiplier(), paintConfig.getLineSpacingExtra() / 2, true);

            if (textLayout.getHeight() > this.textBounds.height()) {
                return cachedMaxLines = Math.max(0, textLayout.getLineCount() - 1);
            }
            builder.append("\nM");
        }
    }

    @Override
    public Object clone() {
        try {
            EditableSticker es = (EditableSticker) super.clone();
            // The copy gets paintConfig.clone() and its own paint, bounds and size instead of the
            // original's references, and other fields are whatever super.clone copies. Any
            // exception yields null.
            es.paintConfig = (PaintConfig) paintConfig.clone();
            es.textPaint = new TextPaint(textPaint);
            es.drawBounds = new Rect(drawBounds);
            es.textBounds = new Rect(textBounds);
            if (size != null) {
                es.size = new Point(size);
            }
            return es;
        } catch (Exception e) {
            return null;
        }
    }
}
