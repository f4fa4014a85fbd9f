/*
 * Scrolls a linear list so a chosen item starts about halfway across its usable width.
 */
package com.belribex.template;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public final class RecyclerViewHelper {

    /**
     * RecyclerView
     * 水平逐行适配, 居中滑动到某个index
     *
     * @param rv
     * @param position
     * @param paddingStart
     * @param paddingEnd
     */
    public static void scrollToPositionCentered(RecyclerView rv, int position, float paddingStart, float paddingEnd) {
        // Does nothing without a LinearLayoutManager, an adapter or an in-range position; e.g.
        // width 1080, no view padding, paddingStart and paddingEnd 40 give offset (1080-80)/2 =
        // 500, clamped to at least 0.
        if (rv != null && rv.getLayoutManager() != null && rv.getLayoutManager() instanceof LinearLayoutManager && rv.getAdapter() != null && position >= 0 && position < rv.getAdapter().getItemCount()) {
            ((LinearLayoutManager) rv.getLayoutManager()).scrollToPositionWithOffset(position, (int) Math.max(0f, (rv.getWidth() - rv.getPaddingLeft() - rv.getPaddingRight() - paddingStart - paddingEnd) / 2));
        }
    }
}
