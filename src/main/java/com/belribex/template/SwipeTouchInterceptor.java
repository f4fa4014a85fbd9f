/*
 * Decides, during a touch gesture, whether a mostly horizontal or shallow downward drag counts as
 * a swipe, and in that case returns false so child views keep receiving the events. On each down
 * it resets the start point, the flag and the velocity tracker. On each move it tests the
 * displacement against the system touch slop, the drag angle and the recent velocity. Once a swipe
 * is recognized the flag stays set until up or cancel, and every undecided event falls through to
 * the parent class's interception logic.
 */
package com.belribex.template;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

public class SwipeTouchInterceptor extends SwipeRefreshLayout {
    private static final String TAG = "axb";
    /**
     * Minimum distance in pixels, scaled for the display density, that a drag must exceed
     * horizontally before any of the swipe tests can fire.
     */
    private int                 touchSlop;
    private float               downX;
    private float               downY;
    /**
     * Set once a move has been classified as a swipe. While it is set, later moves return false
     * without consulting the superclass. It is cleared on down, up and cancel.
     */
    private boolean             intercepting;
    private VelocityTracker     velocityTracker;

    public SwipeTouchInterceptor(Context context) {
        super(context);
        ViewConfiguration conf = ViewConfiguration.get(context);
        touchSlop = conf.getScaledTouchSlop();
    }

    public SwipeTouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration conf = ViewConfiguration.get(context);
        touchSlop = conf.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A down starts a new gesture, so the old tracker is released first to keep velocities
            // from an earlier gesture out of this one.
            recycleVelocityTracker();
        }
        // Every event, including the down right after the reset, goes to the tracker before the
        // switch, so the move branch reads a velocity that includes the start point.
        trackVelocity(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                intercepting = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (intercepting) {
                    return false;
                }
                float x = ev.getX();
                float y = ev.getY();
                float xd = x - downX;
                float yd = y - downY;
                float xda = Math.abs(xd);
                float yda = Math.abs(yd);
                // Example: with a slop of 16, a move of 30 px right and 10 px down passes this
                // test, but 10 px right and 30 px down does not.
                if (xda > touchSlop && xda > yda) {
                    intercepting = true;
                    return false;
                }
                // Only downward drags (positive y delta) get the angle test; upward drags go
                // straight to the velocity test.
                if (yd > 0) {
                    //向下
                    double degree = Math.atan2(Math.abs(yda), Math.abs(xda)) * 180 / Math.PI;
                    if (xda > touchSlop && degree <= 50) {
                        intercepting = true;
                        return false;
                    }
                }
                if (velocityTracker != null) {
                    // Units of 1000 give velocities in pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    float xv = velocityTracker.getXVelocity();
                    float yv = velocityTracker.getYVelocity();
                    // A fast flick counts when horizontal speed is more than five times vertical
                    // speed, even if the displacement so far is steep. For example, 1000 px/s
                    // across with 150 px/s down qualifies once the slop is passed.
                    if (xda > touchSlop && Math.abs(xv) > Math.abs(yv) * 5) {
                        intercepting = true;
                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                intercepting = false;
                recycleVelocityTracker();
                break;
        }
        // Anything not decided above, including down, up and cancel, is left to the superclass.
        return super.onInterceptTouchEvent(ev);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
