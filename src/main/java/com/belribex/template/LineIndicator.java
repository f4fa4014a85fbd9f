/*
 * Places a drawable along the bottom edge of this view and slides it between tabs as the pager
 * scrolls. Tab rectangles come in through onPositionDataProvide and are needed before anything is
 * drawn. onPageScrolled turns the current tab, the next tab and the scroll offset into drawBounds
 * and invalidates. onDraw only applies those bounds.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.List;

/**
 * Draws a drawable under the current tab, following the pager while it scrolls. Mode 2
 * (MODE_EXACTLY) gives the drawable the set width, centered under the tab; other modes span the
 * tab.
 */
public class LineIndicator extends View implements TabIndicator {
    /**
     * The mode value that setMode compares against; any other value makes the drawable span the
     * tab's full width.
     */
    public static final int MODE_EXACTLY = 2;
    private Drawable indicatorDrawable;
    private int drawableWidth;
    private int drawableHeight;
    private int yOffset;
    private int mode;
    /**
     * The list as the caller passed it, read on every scroll event.
     */
    private List<Rect> positions;
    /**
     * Stays empty until the first onPageScrolled that has tab positions, so onDraw draws nothing
     * before then.
     */
    private final Rect drawBounds = new Rect();

    public LineIndicator(Context context) {
        super(context);
    }

    public void setIndicatorDrawable(Drawable indicatorDrawable) {
        this.indicatorDrawable = indicatorDrawable;
    }

    public void setDrawableWidth(int drawableWidth) {
        this.drawableWidth = drawableWidth;
    }

    public void setDrawableHeight(int drawableHeight) {
        this.drawableHeight = drawableHeight;
    }

    public void setYOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void onPositionDataProvide(List<Rect> positions) {
        this.positions = positions;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (positions == null || positions.isEmpty()) {
            return;
        }
        // Both indexes are clamped to the last tab. On the last page, for example position 2 of 3
        // tabs, current and next are the same rectangle and the drawable stays put.
        Rect current = positions.get(Math.min(position, positions.size() - 1));
        Rect next = positions.get(Math.min(position + 1, positions.size() - 1));
        float left;
        float right;
        if (mode == MODE_EXACTLY) {
            // Centers the fixed-width drawable under each tab, then interpolates. For example, a
            // tab at left 100 with width 80 and drawableWidth 20 gives 130; a next tab at left 180
            // gives 210; an offset of 0.5 gives left 170 and right 190.
            float currentLeft = current.left + (current.width() - drawableWidth) / 2f;
            float nextLeft = next.left + (next.width() - drawableWidth) / 2f;
            left = currentLeft + (nextLeft - currentLeft) * positionOffset;
            right = left + drawableWidth;
        } else {
            left = current.left + (next.left - current.left) * positionOffset;
            right = current.right + (next.right - current.right) * positionOffset;
        }
        // The drawable's bottom sits yOffset pixels above the view's bottom, and drawableHeight
        // extends upward from there.
        int bottom = getHeight() - yOffset;
        drawBounds.set((int) left, bottom - drawableHeight, (int) right, bottom);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips drawing when there is no drawable or the bounds were never computed.
        if (indicatorDrawable != null && !drawBounds.isEmpty()) {
            indicatorDrawable.setBounds(drawBounds);
            indicatorDrawable.draw(canvas);
        }
    }
}
