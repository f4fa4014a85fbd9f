package com.belribex.templateandroid.custom;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A horizontal RecyclerView layout of equal-width items, one every interval pixels, the current
 * one centred. Subclasses set the interval and restyle each item by its distance from the centre.
 */
public abstract class ViewPagerLayoutManager extends RecyclerView.LayoutManager {

    /** Width of an item, from the first one measured. */
    protected int itemWidth;
    /** Distance between the starts of two neighbouring items. */
    protected float interval;
    /** Left edge of the centred item. */
    protected int startOffset;
    /** Item centred at the first layout. */
    protected int startPosition;
    private float offset;
    private boolean offsetSet;

    /** Called before each layout pass; sets startPosition. */
    protected abstract void setUp();

    protected abstract float calculateInterval();

    /** position: the item's distance from the centred place, in pixels. */
    protected abstract void applyItemProperty(View item, float position);

    protected int getHorizontalSpace() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        View first = recycler.getViewForPosition(0);
        measureChildWithMargins(first, 0, 0);
        itemWidth = getDecoratedMeasuredWidth(first);
        recycler.recycleView(first);
        setUp();
        interval = calculateInterval();
        startOffset = getPaddingLeft() + (getHorizontalSpace() - itemWidth) / 2;
        if (!offsetSet) {
            offset = startPosition * interval;
            offsetSet = true;
        }
        fill(recycler, state);
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || interval <= 0) {
            return 0;
        }
        float max = (state.getItemCount() - 1) * interval;
        float target = Math.max(0, Math.min(max, offset + dx));
        int moved = (int) (target - offset);
        offset += moved;
        fill(recycler, state);
        return moved;
    }

    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int top = getPaddingTop();
        for (int i = 0; i < state.getItemCount(); i++) {
            float position = i * interval - offset;
            int left = startOffset + (int) position;
            if (left + itemWidth < 0 || left > getWidth()) {
                continue;
            }
            View item = recycler.getViewForPosition(i);
            addView(item);
            measureChildWithMargins(item, 0, 0);
            layoutDecoratedWithMargins(item, left, top, left + getDecoratedMeasuredWidth(item),
                    top + getDecoratedMeasuredHeight(item));
            applyItemProperty(item, position);
        }
    }
}
