/*
 * Draws a horizontal strip of bitmaps side by side and lets the user scroll it by dragging and
 * flinging. updateLayout works out the total width, the slot width, the scroll bounds and one
 * shared center-crop source rectangle. onDraw paints each bitmap into its slot in content
 * coordinates, and View scrolling moves the whole strip. A drag sets the scroll directly from the
 * position at touch down, and a fast release hands off to an OverScroller that computeScroll
 * advances frame by frame. The flingFinished flag is checked from onDraw and on touch down, so
 * onFlingEnd fires once after each drag as soon as the scroller has stopped.
 */
package com.belribex.template;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public final class FrameStripView extends View {
    private int activePointerId;
    /**
     * Kept by reference from setBitmaps; layout and drawing read its current size each time.
     */
    private List<Bitmap> bitmaps;
    /**
     * Crop rectangle computed from the first bitmap and reused for every slot; it stays empty when
     * there is nothing to draw.
     */
    private Rect srcRect;
    private RectF destRect;
    private Paint paint;
    private float itemWidth;
    private float contentHeight;
    /**
     * Width of the whole strip in pixels: the bitmap count times itemWidth, or in fit mode the
     * fixed width or the view width.
     */
    public float totalWidth;
    /**
     * Read only in fit mode; a negative value means use the view's width inside its padding once
     * the view has a width.
     */
    private float fixedWidth;
    /**
     * Current horizontal scroll, kept between minScroll and maxScroll; it goes below zero when
     * leftOverscroll is set.
     */
    private float currentScroll;
    private float scrollOnDown;
    private float minScroll;
    private float maxScroll;
    /**
     * Extra scroll allowed past the right end of the strip.
     */
    private float rightOverscroll;
    /**
     * Extra scroll allowed before the left start of the strip; it makes minScroll negative.
     */
    private float leftOverscroll;
    private float downX;
    private boolean fitWidth;
    private boolean dragging;
    /**
     * False from the release of a drag until onFlingEnd has been dispatched.
     */
    private boolean flingFinished;
    private OverScroller scroller;
    public ScrollListener scrollListener;
    
    public StripListener listener;

    protected int minFlingVelocity;
    protected int maxFlingVelocity;
    protected VelocityTracker velocityTracker;

    public interface StripListener {
        void onDragStart();
        void onWidthChanged();
        void onFlingEnd();
    }

    public FrameStripView(Context context) {
        super(context);
        srcRect = new Rect();
        destRect = new RectF();
        bitmaps = new ArrayList<>();
        dragging = false;
        flingFinished = true;
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        scroller = new OverScroller(context);
        ViewConfiguration viewConfig = ViewConfiguration.get(getContext());
        maxFlingVelocity = viewConfig.getScaledMaximumFlingVelocity();
        minFlingVelocity = viewConfig.getScaledMinimumFlingVelocity();
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateLayout();
    }

    /**
     * Reruns after each measure, size change or setter. In fit mode, fixedWidth -1 on a 1080 px
     * view with no padding and 10 bitmaps gives totalWidth 1080 and itemWidth 108. Outside fit
     * mode, totalWidth is bitmaps.size() times itemWidth.
     */
    private void updateLayout() {
        float w = fixedWidth;
        float iw = itemWidth;
        if (fitWidth) {
            if (w < 0.0f && getWidth() > 0) {
                w = ((float) getWidth()) - ((float) getPaddingLeft()) - ((float) getPaddingRight());
            }
            if (bitmaps.isEmpty()) {
                iw = 0.0f;
            } else {
                iw = w / ((float) bitmaps.size());
            }
        } else {
            w = ((float) bitmaps.size()) * itemWidth;
        }
        float h = (((float) getHeight()) - ((float) getPaddingTop())) - ((float) getPaddingBottom());
        // onWidthChanged fires only when the total really changes, so repeated measure passes stay
        // silent.
        if (w != totalWidth) {
            totalWidth = w;
            if (listener != null) {
                listener.onWidthChanged();
            }
        }
        contentHeight = h;
        itemWidth = iw;
        // Example: totalWidth 2000 in a view 1000 px wide inside its padding, with rightOverscroll
        // 50, gives maxScroll 1050. A strip narrower than the view gets a maxScroll equal to
        // rightOverscroll alone.
        minScroll = 0.0f - leftOverscroll;
        maxScroll = Math.max(0.0f, totalWidth - (((float) getWidth()) - ((float) getPaddingLeft()) - ((float) getPaddingRight()))) + rightOverscroll;
        destRect.top = (float) getPaddingTop();
        destRect.bottom = destRect.top + contentHeight;
        // Cleared first so that any early return below leaves nothing cropped.
        srcRect.setEmpty();
        if (itemWidth <= 0.0f) {
            return;
        }
        if (contentHeight <= 0.0f) {
            return;
        }
        if (bitmaps.isEmpty()) {
            return;
        }
        Bitmap bitmap = bitmaps.get(0);
        if (bitmap == null) {
            return;
        }
        // Center-crop the source so each frame fills its slot without distortion
        float maxScale = (totalWidth / ((float) bitmaps.size())) / contentHeight;
        float sw = (float) bitmap.getWidth();
        float sh = (float) bitmap.getHeight();
        int sOffset;
        // maxScale is the slot's width-to-height ratio, 0.5 for a 100×200 slot. A 400×300 bitmap
        // (ratio 1.33) is too wide for it, so sw becomes 150 and the crop runs from x 125 to 275
        // over the full height.
        if (sw / sh > maxScale) {
            sw = maxScale * sh;
            sOffset = (int) ((((float) bitmap.getWidth()) - sw) / 2.0f);
            this.srcRect.set(sOffset, 0, (int) (((float) sOffset) + sw), (int) sh);
            return;
        }
        // Otherwise the bitmap is too tall. A 100×400 bitmap in the same slot keeps its full width
        // and loses (400 − 200) / 2 = 100 px at top and bottom, so the crop runs from y 100 to
        // 300.
        float yOffset = (sh - (sw / maxScale)) / 2.0f;
        this.srcRect.set(0, (int) yOffset, (int) sw, (int) (sh - yOffset));
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Slots are placed from the left padding in content coordinates. The canvas is already
        // shifted by the view's scroll, so no scroll offset is added here. A null entry leaves its
        // slot blank but still takes up its width.
        if (this.bitmaps == null || this.bitmaps.isEmpty()) {
            return;
        }
        int i = 0;
        while (i < this.bitmaps.size()) {
            Bitmap bitmap = this.bitmaps.get(i);
            if (bitmap != null) {
                float ow = this.totalWidth / ((float) this.bitmaps.size());
                this.destRect.left = ((float) getPaddingLeft()) + (((float) i) * ow);
                this.destRect.right = this.destRect.left + ow;
                canvas.drawBitmap(bitmap, this.srcRect, this.destRect, this.paint);
            }
            i++;
        }
        // Checked on every frame because the scroller gives no signal when a fling ends; the first
        // draw after it stops dispatches onFlingEnd.
        checkFlingEnd();
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public final boolean onTouchEvent(MotionEvent event) {
        // One tracker covers a gesture: it is created on the first event and recycled on release
        // or cancel.
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }
        this.velocityTracker.addMovement(event);
        switch (event.getAction()) {
            // ACTION_DOWN: a running fling is stopped and, if it followed a drag, reported as
            // ended before the new gesture begins. Returning true claims the rest of the gesture.
            case 0:
                this.downX = event.getX();
                this.activePointerId = event.getPointerId(event.getActionIndex());
                if (!this.scroller.isFinished()) {
                    this.scroller.abortAnimation();
                    checkFlingEnd();
                }
                // Each move applies the drag distance to this saved scroll instead of adding up
                // per-move deltas.
                this.scrollOnDown = this.currentScroll;
                return true;
            // ACTION_UP and ACTION_CANCEL.
            case 1:
            case 3:
                // Arms the fling-end notification for this drag.
                if (this.dragging) {
                    this.flingFinished = false;
                }
                // Velocity in pixels per second, capped at the system maximum fling speed.
                this.velocityTracker.computeCurrentVelocity(1000, this.maxFlingVelocity);
                int xVelocity = (int) this.velocityTracker.getXVelocity();
                if (Math.abs(xVelocity) > this.minFlingVelocity) {
                    // The sign is flipped because a finger moving right must lower the scroll
                    // position.
                    startFling(-xVelocity);
                } else if (this.dragging) {
                    // No fling was started, so the scroller is idle and onFlingEnd fires at once.
                    checkFlingEnd();
                }
                this.dragging = false;
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                    break;
                }
                break;
            // ACTION_MOVE: dragging starts on the first move, with no touch-slop threshold.
            case 2:
                if (this.activePointerId != -1) {
                    if (event.findPointerIndex(this.activePointerId) != -1) {
                        float dx = event.getX(event.findPointerIndex(this.activePointerId)) - this.downX;
                        if (!this.dragging) {
                            this.dragging = true;
                            if (this.listener != null) {
                                this.listener.onDragStart();
                            }
                        }
                        if (this.dragging) {
                            // Example: with scrollOnDown 300 and the finger 120 px right of downX,
                            // the scroll becomes 180, then it is clamped to the range.
                            this.currentScroll = Math.min(this.maxScroll, Math.max(this.minScroll, this.scrollOnDown - dx));
                            applyScroll();
                        }
                    }
                }
                return super.onTouchEvent(event);
            // ACTION_POINTER_UP: when the tracked finger lifts, later moves are ignored until the
            // next down.
            case 6:
                if (event.getPointerId(event.getActionIndex()) == this.activePointerId) {
                    this.activePointerId = -1;
                }
                return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    private void applyScroll() {
        scrollTo((int) this.currentScroll, 0);
        invalidate();
    }

    /**
     * The fling starts from the View's current scroll, and its bounds are truncated to ints for
     * the scroller.
     */
    private void startFling(int xVelocity) {
        this.scroller.fling(getScrollX(), 0, xVelocity, 0, (int) this.minScroll, (int) this.maxScroll, 0, 0);
        invalidate();
    }

    @Override
    public final void computeScroll() {
        super.computeScroll();
        // computeScrollOffset returns true while a fling is running. Each step is clamped to the
        // current range, and if the range has shrunk past the position, the fling is cut off at
        // the edge.
        if (this.scroller.computeScrollOffset()) {
            this.currentScroll = (float) this.scroller.getCurrX();
            float sx = Math.min(this.maxScroll, Math.max(this.minScroll, this.currentScroll));
            if (sx != this.currentScroll) {
                this.currentScroll = sx;
                this.scroller.abortAnimation();
            }
            applyScroll();
        }
    }

    /**
     * Both conditions are needed: flingFinished was cleared by a drag release, and the scroller is
     * idle.
     */
    private void checkFlingEnd() {
        if (!this.flingFinished) {
            if (this.scroller.isFinished()) {
                this.flingFinished = true;
                dispatchFlingEnd();
            }
        }
    }

    /**
     * A positive width fixes each slot's width, and the strip grows with the bitmap count. Zero or
     * less switches to fit mode, where the slots share fixedWidth or the view width. requestLayout
     * leads to onMeasure, which runs updateLayout again.
     */
    public final void setItemWidth(float itemWidth) {
        this.fitWidth = itemWidth <= 0.0f;
        this.itemWidth = itemWidth;
        requestLayout();
        invalidate();
    }

    /**
     * Switches to fit mode with the given total width; a negative value uses the view width inside
     * its padding.
     */
    public final void setFixedWidth(float width) {
        this.fitWidth = true;
        this.fixedWidth = width;
        requestLayout();
        invalidate();
    }

    /**
     * A null list is ignored and the previous bitmaps stay.
     */
    public final void setBitmaps(List<Bitmap> b) {
        if (b == null) {
            return;
        }
        this.bitmaps = b;
        requestLayout();
        invalidate();
    }

    /**
     * updateLayout recomputes minScroll, and a scroll now left of it is pulled back to it.
     */
    public final void setLeftOverscroll(float s) {
        this.leftOverscroll = s;
        updateLayout();
        if (this.currentScroll < this.minScroll) {
            this.currentScroll = this.minScroll;
            applyScroll();
        }
        invalidate();
    }

    /**
     * updateLayout recomputes maxScroll, and a scroll now right of it is pulled back to it.
     */
    public final void setRightOverscroll(float s) {
        this.rightOverscroll = s;
        updateLayout();
        if (this.currentScroll > this.maxScroll) {
            this.currentScroll = this.maxScroll;
            applyScroll();
        }
        invalidate();
    }

    private void dispatchFlingEnd() {
        if (this.listener != null) {
            this.listener.onFlingEnd();
        }
    }

    @Override
    protected final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        this.currentScroll = (float) l;
        this.currentScroll = Math.min(this.maxScroll, Math.max(this.minScroll, this.currentScroll));
        if (this.scrollListener != null) {
            this.scrollListener.onScrolled(l, t);
        }
    }
}
