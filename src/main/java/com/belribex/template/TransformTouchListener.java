/*
 * Turns touches on a view into moves and pinch scaling of an item and reports them through
 * TransformCallback. Two Transform values seed it: the live one gives the starting position, scale
 * and rotation, and the base one sets the scale limits of one to three times its scale. With one
 * finger, the position becomes the touch point minus an offset captured at touch down. A second
 * finger switches to pinch mode, where the ratio of finger spans scales the values saved at that
 * moment. Each handled move ends in updateTransform, and a release without movement is reported as
 * onTap.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.belribex.templateandroid.entity.Transform;

public final class TransformTouchListener implements View.OnTouchListener {
    /**
     * Upper scale limit, as a multiple of the base scale.
     */
    private static final float STICKER_MAX_SCALE = 3.0f;
    private float baseRotation;
    private TransformCallback callback;
    /**
     * Position passed to the callback on each update.
     */
    public PointF currentPoint;
    /**
     * Offset from the item's position to the finger, so the item does not jump under it.
     */
    private PointF dragOrigin;
    private float initialRotation;
    private float initialScaleX;
    private float initialScaleY;
    private float initialSpan;
    private PointF initialTranslation;
    /**
     * Last accepted pinch scale, which is what the callback receives; a pinch out of range leaves
     * it unchanged.
     */
    private float liveScaleX;
    private float liveScaleY;
    private boolean moved;
    private float rotation;
    public float scaleX;
    public float scaleY;
    public float baseScaleX;
    public float baseScaleY;
    // 0 = idle, 1 = dragging, 2 = pinch scaling
    int touchMode;
    private int touchSlop;
    /**
     * Item position at the start of a drag; it changes only through setTranslation and the
     * constructor.
     */
    public PointF translation;

    public interface TransformCallback {
        boolean canScale();

        boolean contains(float x, float y);

        boolean isEnabled();

        void moveTo(PointF pointF);

        void onTap();

        void updateTransform(float x, float y, float scaleX, float scaleY, float rotation);

        void scaleAt(float scaleX, float scaleY, PointF focus);
    }

    public TransformTouchListener(Context ctx, Transform baseTransform, Transform liveTransform, TransformCallback callback) {
        touchSlop = 1;
        touchMode = 0;
        initialRotation = 0.0f;
        rotation = 0.0f;
        initialSpan = 0.0f;
        initialScaleX = 1.0f;
        initialScaleY = 1.0f;
        liveScaleX = 1.0f;
        liveScaleY = 1.0f;
        scaleX = 1.0f;
        scaleY = 1.0f;
        moved = false;
        initialTranslation = new PointF();
        initialTranslation.set(baseTransform.getTransX(), baseTransform.getTransY());
        baseScaleX = baseTransform.getScaleX();
        baseScaleY = baseTransform.getScaleY();
        baseRotation = baseTransform.getRotation();
        dragOrigin = new PointF();
        translation = new PointF();
        currentPoint = new PointF();
        dragOrigin.set(liveTransform.getTransX(), liveTransform.getTransY());
        translation.set(liveTransform.getTransX(), liveTransform.getTransY());
        currentPoint.set(liveTransform.getTransX(), liveTransform.getTransY());
        scaleX = liveTransform.getScaleX();
        initialScaleX = scaleX;
        liveScaleX = scaleX;
        scaleY = liveTransform.getScaleY();
        initialScaleY = scaleY;
        liveScaleY = scaleY;
        rotation = liveTransform.getRotation();
        initialRotation = rotation;
        this.callback = callback;
        touchSlop = ViewConfiguration.get(ctx).getScaledTouchSlop();
    }

    /**
     * This also becomes the starting scale for the next pinch, since a pinch begins from scaleX
     * and scaleY.
     */
    public final void setScale(float scaleX, float scaleY) {
        liveScaleX = scaleX;
        this.scaleX = scaleX;
        liveScaleY = scaleY;
        this.scaleY = scaleY;
    }

    /**
     * Resets both the base for drags and the point sent to the callback.
     */
    public final void setTranslation(float x, float y) {
        translation.set(x, y);
        currentPoint.set(x, y);
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // With no callback, or a disabled one, the touch goes on to other handlers.
        if (this.callback == null || !this.callback.isEnabled()) {
            return false;
        }
        int action = event.getAction();
        float x;
        float y;
        // Masking with 255 lets multi-touch codes such as ACTION_POINTER_DOWN (5) match whatever
        // the pointer index.
        switch (action & 255) {
            case 0:
                touchMode = 1;
                // Example: an item at (100, 50) touched at (300, 200) gives an origin of (200,
                // 150); a move to (330, 200) then puts the item at (130, 50).
                dragOrigin.set(event.getX() - translation.x, event.getY() - translation.y);
                // The gesture is claimed only when the callback reports that the point hits the
                // item.
                boolean isTouch = this.callback.contains(event.getX(), event.getY());
                if (!isTouch) {
                    touchMode = 0;
                }
                return isTouch;
            case 1:
                touchMode = 0;
                // A release with no travel past touch slop counts as a tap.
                if (!moved && callback != null) {
                    callback.onTap();
                }
                moved = false;
                return false;
            case 2:
                break;
            case 3:
                touchMode = 0;
                moved = false;
                return false;
            // ACTION_POINTER_DOWN: if scaling is not allowed, control drops through to the move
            // handling in the current mode.
            case 5:
                if (this.callback.canScale()) {
                    touchMode = 2;
                    initialSpan = distance(event);
                    initialScaleX = scaleX;
                    initialScaleY = scaleY;
                    return true;
                }
                break;
            default:
                return false;
        }
        float dx;
        float dy;
        if (this.touchMode == 1) {
            x = event.getX() - dragOrigin.x;
            y = event.getY() - dragOrigin.y;
            dx = x - translation.x;
            dy = y - translation.y;
            // Travel is measured from translation, the item's position when the drag began.
            if (Math.sqrt((dx * dx) + (dy * dy)) > touchSlop) {
                moved = true;
            }
            currentPoint.set(x, y);
            this.callback.moveTo(currentPoint);
        } else if (this.touchMode != 2) {
            return true;
        } else {
            // A pinch needs exactly two fingers; any other count is consumed without change.
            if (event.getPointerCount() != 2) {
                return true;
            }
            float newDist = distance(event);
            // newDist is the span between the two fingers, so any span above touch slop counts as
            // movement.
            if (newDist > ((float) touchSlop)) {
                moved = true;
                // Example: with base and starting scale 1 and an initial span of 200, a span of
                // 300 gives 1.5 and is accepted. A span of 700 would give 3.5, above the limit of
                // 3, so the previous scale is kept.
                float scale = newDist / initialSpan;
                x = initialScaleX * scale;
                y = initialScaleY * scale;
                if (x >= this.baseScaleX && y >= this.baseScaleY && x <= this.baseScaleX * STICKER_MAX_SCALE && y <= this.baseScaleY * STICKER_MAX_SCALE) {
                    this.liveScaleX = x;
                    this.liveScaleY = y;
                }
                // Scaling is centred on the item's current point, not on the fingers.
                callback.scaleAt(liveScaleX, liveScaleY, currentPoint);
                applyTransform();
                return true;
            }
        }
        applyTransform();
        return true;
    }

    private void applyTransform() {
        callback.updateTransform(currentPoint.x, currentPoint.y, liveScaleX, liveScaleY, rotation);
    }

    private static float distance(MotionEvent event) {
        // Only pointers 0 and 1 are used.
        double x = (double) (event.getX(0) - event.getX(1));
        double y = (double) (event.getY(0) - event.getY(1));
        return (float) Math.sqrt((x * x) + (y * y));
    }
}
