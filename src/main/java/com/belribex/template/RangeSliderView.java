/*
 * Draws a translucent mask over part of a horizontal track and, when adjustment is on, lets the
 * user drag its left edge, its right edge or the whole mask. The range is held as startProgress
 * and endProgress, which are fractions of maxMaskLength. updateMaskRect turns them into pixels,
 * and onDraw paints the mask plus border bars and thumb bitmaps on both sides. A touch down picks
 * a drag mode from where it lands. A move past touch slop saves the range and starts the drag, and
 * each later move offsets the saved range by the finger's travel. Edge drags are also kept within
 * 0..1 and between minRange and maxRange, and RangeChangeListener hears the start, each change and
 * the end.
 */
package com.belribex.template;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.videoapp.kuaidou.R;

public final class RangeSliderView extends View {
    /**
     * Width of each thumb beside the mask; the track also starts this far right of the left
     * padding.
     */
    private float borderHorWidth;
    private int borderColor;
    /**
     * Height of the border bars above and below the mask; the mask is inset by this amount at top
     * and bottom.
     */
    private float borderVerWidth;
    /**
     * Fractions of the track. A drag keeps them within 0..1, but the setters store values as
     * given.
     */
    private double startProgress;
    private double endProgress;
    private RectF maskRect;
    /**
     * Track length in pixels that progress 0..1 spans.
     */
    private float maxMaskLength;
    private int maskColor;
    private Paint paint;
    private Bitmap leftThumb;
    private Bitmap rightThumb;
    private RectF thumbRect;
    /**
     * Controls both the drawing of borders and thumbs and all touch handling.
     */
    public boolean adjustThumbEnabled;
    /**
     * Whether a touch inside the mask may move the whole range.
     */
    private boolean maskAdjustThumbEnabled;
    private int touchSlop;
    private int activePointerId;
    private float downX;
    // 0 = none, 1 = left border, 2 = right border, 3 = whole mask
    private int dragMode;
    private boolean dragging;
    /**
     * Range saved when a drag starts; each move offsets from these values instead of adding up.
     */
    private double downStart;
    private double downEnd;
    /**
     * Shortest and longest allowed range length, as fractions; the defaults are 0 and 1.
     */
    private double minRange;
    private double maxRange;
    private BorderClickListener borderClickListener;
    private RangeChangeListener rangeChangeListener;
    private boolean tapCandidate;

    public interface RangeChangeListener {
        void onRangeChangeStart(RangeSliderView rangeSliderView);

        void onRangeChanged(RangeSliderView rangeSliderView, double start, double end, int mode);

        void onRangeChangeEnd(RangeSliderView rangeSliderView, int i);
    }

    public interface BorderClickListener {
    }

    public RangeSliderView(Context context) {
        super(context);
        this.minRange = 0.0d;
        this.maxRange = 1.0d;
        this.maskRect = new RectF();
        this.adjustThumbEnabled = false;
        this.maskAdjustThumbEnabled = true;
        this.thumbRect = new RectF();
        this.dragging = false;
        this.tapCandidate = false;
        init(context);
    }

    private void init(Context context) {
        this.borderHorWidth = DensityUtils.dpToPx(context, 15.0f);
        this.borderVerWidth = DensityUtils.dpToPx(context, 3.0f);
        this.maskColor = 1299206911;
        this.borderColor = -9415937;
        this.paint = new Paint();
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(this.maskColor);
        // The touch slop sets how far a finger must travel before a drag begins.
        this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMaskRect();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateMaskRect();
    }

    /**
     * Example: with no padding, borderHorWidth 45, maxMaskLength 900 and a range of 0.2 to 0.5,
     * left is 45 + 180 = 225 and right is 45 + 450 = 495.
     */
    private void updateMaskRect() {
        this.maskRect.top = this.borderVerWidth + ((float) getPaddingTop());
        this.maskRect.bottom = (((float) getHeight()) - ((float) getPaddingBottom())) - this.borderVerWidth;
        this.maskRect.left = (float) ((this.borderHorWidth + ((float) getPaddingLeft())) + (this.maxMaskLength * this.startProgress));
        this.maskRect.right = (float) ((this.borderHorWidth + ((float) getPaddingLeft())) + (this.maxMaskLength * this.endProgress));
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawMask(canvas);
        if (this.adjustThumbEnabled) {
            drawBorders(canvas);
        }
    }

    private void drawMask(Canvas canvas) {
        // The mask colour is set again on each draw because drawBorders switches the shared paint
        // to the border colour.
        this.paint.setColor(this.maskColor);
        canvas.drawRect(this.maskRect, this.paint);
    }

    private void drawBorders(Canvas canvas) {
        // The thumb bitmaps are decoded on first use and kept for later draws.
        if (this.leftThumb == null) {
            this.leftThumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_range_thumb_left);
        }
        if (this.rightThumb == null) {
            this.rightThumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_range_thumb_right);
        }
        this.paint.setColor(this.borderColor);
        // The bars fill the borderVerWidth strips that updateMaskRect left above and below the
        // mask.
        canvas.drawRect(this.maskRect.left, this.maskRect.top - this.borderVerWidth, this.maskRect.right, this.maskRect.top, this.paint);
        canvas.drawRect(this.maskRect.left, this.maskRect.bottom, this.maskRect.right, this.maskRect.bottom + this.borderVerWidth, this.paint);
        // Each thumb spans the full height, both bars included, and sits just outside the mask,
        // scaled into a box borderHorWidth wide.
        this.thumbRect.top = this.maskRect.top - this.borderVerWidth;
        this.thumbRect.bottom = this.maskRect.bottom + this.borderVerWidth;
        this.thumbRect.left = this.maskRect.left - this.borderHorWidth;
        this.thumbRect.right = this.maskRect.left;
        canvas.drawBitmap(this.leftThumb, null, this.thumbRect, this.paint);
        this.thumbRect.left = this.maskRect.right;
        this.thumbRect.right = this.maskRect.right + this.borderHorWidth;
        canvas.drawBitmap(this.rightThumb, null, this.thumbRect, this.paint);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public final boolean onTouchEvent(MotionEvent event) {
        // With adjustment off the view takes no touches, so they go to the views beneath.
        if (!this.adjustThumbEnabled) {
            return false;
        }
        switch (event.getAction()) {
            // ACTION_DOWN: the point is shifted by the view's scroll to match maskRect. The left
            // thumb zone is the borderHorWidth just left of maskRect.left, and the right zone is
            // the same width right of maskRect.right.
            case 0:
                float x = event.getX();
                event.getY();
                this.downX = x;
                this.tapCandidate = true;
                x += (float) getScrollX();
                if (this.maskRect.left >= x && this.maskRect.left - x <= this.borderHorWidth) {
                    // Raising the view keeps the slider being dragged above its siblings.
                    bringToFront();
                    this.activePointerId = event.getPointerId(event.getActionIndex());
                    this.dragMode = 1;
                    return true;
                } else if (x >= this.maskRect.right && x - this.maskRect.right <= this.borderHorWidth) {
                    bringToFront();
                    this.activePointerId = event.getPointerId(event.getActionIndex());
                    this.dragMode = 2;
                    return true;
                } else if (!this.maskAdjustThumbEnabled || this.maskRect.left >= x || this.maskRect.right <= x) {
                    return false;
                } else {
                    bringToFront();
                    this.activePointerId = event.getPointerId(event.getActionIndex());
                    this.dragMode = 3;
                    return true;
                }
            // ACTION_UP and ACTION_CANCEL: onRangeChangeEnd fires only if a drag began, so a tap
            // stays silent.
            case 1:
            case 3:
                if (this.dragging) {
                    if (this.rangeChangeListener != null) {
                        this.rangeChangeListener.onRangeChangeEnd(this, this.dragMode);
                    }
                    this.dragging = false;
                }
                this.dragMode = 0;
                break;
            case 2:
                if (this.activePointerId != -1) {
                    if (event.findPointerIndex(this.activePointerId) != -1) {
                        float dx = event.getX(event.findPointerIndex(this.activePointerId)) - this.downX;
                        // Nothing moves until the finger passes touch slop. dx is measured from
                        // downX, so the first update already includes the travel through the slop.
                        if (!this.dragging && Math.abs(dx) > ((float) this.touchSlop)) {
                            this.dragging = true;
                            this.tapCandidate = false;
                            this.downStart = this.startProgress;
                            this.downEnd = this.endProgress;
                            if (this.rangeChangeListener != null) {
                                this.rangeChangeListener.onRangeChangeStart(this);
                            }
                        }
                        if (this.dragging) {
                            double prevStart = this.startProgress;
                            double prevEnd = this.endProgress;
                            double length;
                            switch (this.dragMode) {
                                case 1:
                                    // Left edge: dividing dx by maxMaskLength turns pixels into
                                    // progress.
                                    this.startProgress = this.downStart + ((double) (dx / this.maxMaskLength));
                                    // Keeps start at 0 or more, no more than maxRange before end,
                                    // and at least minRange before it. With end 0.8, minRange 0.1
                                    // and maxRange 0.5, a candidate of 0.75 becomes 0.7 and a
                                    // candidate of 0.1 becomes 0.3.
                                    this.startProgress = Math.max(0.0d, Math.max(this.endProgress - this.maxRange, Math.min(this.startProgress, this.endProgress - this.minRange)));
                                    break;
                                case 2:
                                    this.endProgress = this.downEnd + ((double) (dx / this.maxMaskLength));
                                    // Mirror of the left-edge rule: end stays at 1 or less, within
                                    // maxRange of start, and at least minRange after it.
                                    this.endProgress = Math.min(1.0d, Math.min(this.startProgress + this.maxRange, Math.max(this.endProgress, this.startProgress + this.minRange)));
                                    break;
                                case 3:
                                    // A whole-mask drag keeps the saved length and stops at
                                    // whichever end it reaches first. With downStart 0.2, downEnd
                                    // 0.5, maxMaskLength 600 and dx 420, end would be 1.2, is held
                                    // at 1.0, and start becomes 0.7.
                                    length = this.downEnd - this.downStart;
                                    if (dx > 0.0f) {
                                        this.endProgress = this.downEnd + ((double) (dx / this.maxMaskLength));
                                        this.endProgress = Math.min(1.0d, this.endProgress);
                                        this.startProgress = this.endProgress - length;
                                        break;
                                    }
                                    this.startProgress = this.downStart + ((double) (dx / this.maxMaskLength));
                                    this.startProgress = Math.max(0.0d, this.startProgress);
                                    this.endProgress = this.startProgress + length;
                                    break;
                                default:
                                    break;
                            }
                            if (this.dragMode != 0) {
                                // The listener call and redraw happen only when a value changed,
                                // so moves pinned at a limit produce no events.
                                if (!(prevStart == this.startProgress && prevEnd == this.endProgress)) {
                                    if (this.rangeChangeListener != null) {
                                        this.rangeChangeListener.onRangeChanged(this, this.startProgress, this.endProgress, this.dragMode);
                                    }
                                    updateMaskRect();
                                    invalidate();
                                }
                            }
                        }
                    }
                }
                return super.onTouchEvent(event);
            case 6:
                // ACTION_POINTER_UP of the tracked finger stops later moves from changing the
                // range.
                if (event.getPointerId(event.getActionIndex()) == this.activePointerId) {
                    this.activePointerId = -1;
                }
                return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    public final float getMaxMaskLength() {
        return this.maxMaskLength;
    }

    public final void setMaxMaskLength(float maxMaskLength) {
        this.maxMaskLength = maxMaskLength;
        updateMaskRect();
        invalidate();
    }

    public final float getBorderHorWidth() {
        return this.borderHorWidth;
    }

    public final void setBorderHorWidth(float borderHorWidth) {
        this.borderHorWidth = borderHorWidth;
        updateMaskRect();
        invalidate();
    }

    public final float getBorderVerWidth() {
        return this.borderVerWidth;
    }

    public final void setBorderVerWidth(float borderVerWidth) {
        this.borderVerWidth = borderVerWidth;
        updateMaskRect();
        invalidate();
    }

    public final double getStartProgress() {
        return this.startProgress;
    }

    public final double getEndProgress() {
        return this.endProgress;
    }

    /**
     * Stored without clamping and without listener calls, as is the end progress setter below.
     */
    public final void setStartProgress(float startProgress) {
        this.startProgress = (double) startProgress;
        updateMaskRect();
        invalidate();
    }

    public final void setEndProgress(float endProgress) {
        this.endProgress = (double) endProgress;
        updateMaskRect();
        invalidate();
    }

    /**
     * If the current range is shorter, end is pushed out (capped at 1) and start pulled back. If
     * the span still falls short, minRange is lowered to the span. Example: a range of 0.9 to 0.95
     * with minRange 0.2 becomes 0.8 to 1.0, and minRange 1.5 gives a range of 0 to 1 with minRange
     * 1.0.
     */
    public final void setMinRange(float minRange) {
        this.minRange = (double) minRange;
        if (this.endProgress - this.startProgress < this.minRange) {
            this.endProgress = Math.min(1.0d, this.startProgress + this.minRange);
            this.startProgress = Math.max(0.0d, this.endProgress - this.minRange);
            this.minRange = this.endProgress - this.startProgress;
        }
        updateMaskRect();
        invalidate();
    }

    /**
     * Zero is ignored and the previous maxRange kept. A longer range is cut back from the end: 0.1
     * to 0.9 with maxRange 0.5 becomes 0.1 to 0.6.
     */
    public final void setMaxRange(float maxRange) {
        if (maxRange != 0.0f) {
            this.maxRange = (double) maxRange;
        } else {
            return;
        }
        if (this.endProgress - this.startProgress > this.maxRange) {
            this.endProgress = Math.min(1.0d, this.startProgress + this.maxRange);
            this.startProgress = Math.max(0.0d, this.endProgress - this.maxRange);
            this.maxRange = this.endProgress - this.startProgress;
        }
        updateMaskRect();
        invalidate();
    }

    /**
     * Takes effect on the next draw, when drawMask applies it to the shared paint.
     */
    public final void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
        invalidate();
    }

    public final void setBordColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    /**
     * Also controls touch handling, so turning it off stops drags.
     */
    public final void setAdjustThumbEnable(boolean enable) {
        this.adjustThumbEnabled = enable;
        invalidate();
    }

    public final void setMaskAdjustThumbEnable(boolean enable) {
        this.maskAdjustThumbEnabled = enable;
    }

    public final void setOnBorderClickListener(BorderClickListener listener) {
        this.borderClickListener = listener;
    }

    public final void setOnRangeChangeListener(RangeChangeListener listener) {
        this.rangeChangeListener = listener;
    }
}
