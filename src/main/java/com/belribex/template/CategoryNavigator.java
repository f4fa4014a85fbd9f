/*
 * Builds a scrolling tab strip for MagicIndicator's navigator contract. notifyDataSetChanged
 * rebuilds the title views and the indicator from the adapter. onLayout records each title's
 * bounds and hands them to the indicator. The pager callbacks then move the indicator, mark the
 * selected title and scroll it toward the centre. currentIndex is shared by rebuilds, layouts and
 * selections, so the selection survives a data change. Title bounds exist only after layout, so
 * the indicator gets positions at the layout pass that follows a rebuild.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.abs.IPagerNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrolling row of tab titles with an indicator under them, both built by a NavigatorAdapter.
 * In adjust mode the titles share the width instead of scrolling.
 */
public class CategoryNavigator extends HorizontalScrollView implements IPagerNavigator {
    /**
     * One title per adapter item; child order is the tab index used by selectTitle and positions.
     */
    private final LinearLayout titleContainer;
    /**
     * Sits over the titles in the same root, so the indicator draws on top of them in the same
     * coordinates.
     */
    private final FrameLayout indicatorContainer;
    /**
     * Bounds of each title inside titleContainer, refilled on every layout; empty until the first
     * layout after titles are added.
     */
    private final List<Rect> positions = new ArrayList<>();
    private NavigatorAdapter adapter;
    private TabIndicator indicator;
    private boolean adjustMode;
    /**
     * Selected tab; reset to 0 by a rebuild whose count is not above it.
     */
    private int currentIndex;

    public CategoryNavigator(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        FrameLayout root = new FrameLayout(context);
        titleContainer = new LinearLayout(context);
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
        indicatorContainer = new FrameLayout(context);
        // Titles wrap their content, so the strip can grow wider than this view and scroll.
        root.addView(titleContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(indicatorContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Only titles created by a later rebuild get the new layout params, so call this before
     * setAdapter or rebuild afterwards.
     */
    public void setAdjustMode(boolean adjustMode) {
        this.adjustMode = adjustMode;
        setFillViewport(adjustMode);
    }

    /**
     * Rebuilds at once; a null adapter leaves the strip empty.
     */
    public void setAdapter(NavigatorAdapter adapter) {
        this.adapter = adapter;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Old titles and indicator are dropped and everything is recreated, so no view from a
        // previous adapter survives.
        titleContainer.removeAllViews();
        indicatorContainer.removeAllViews();
        indicator = null;
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        // Example: index 5 with a new count of 3 falls back to 0; with count 0 it becomes 0 and
        // selectTitle marks nothing.
        if (currentIndex >= count) {
            currentIndex = 0;
        }
        for (int i = 0; i < count; i++) {
            // The view must also implement TabTitleView, because selectTitle casts every child to
            // it.
            View title = (View) adapter.getTitleView(getContext(), i);
            // Adjust mode gives each title zero width and weight 1, so they split the row equally;
            // otherwise each keeps its own width.
            LinearLayout.LayoutParams params = adjustMode
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            titleContainer.addView(title, params);
        }
        indicator = adapter.getIndicator(getContext());
        if (indicator != null) {
            indicatorContainer.addView((View) indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Sets selected and normal states now; the indicator receives positions only in the layout
        // pass that requestLayout triggers.
        selectTitle(currentIndex);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Once the superclass has laid out the children, the title bounds are final and can be
        // captured.
        super.onLayout(changed, l, t, r, b);
        positions.clear();
        for (int i = 0; i < titleContainer.getChildCount(); i++) {
            View title = titleContainer.getChildAt(i);
            positions.add(new Rect(title.getLeft(), title.getTop(), title.getRight(), title.getBottom()));
        }
        if (indicator != null) {
            indicator.onPositionDataProvide(positions);
            // Places the indicator on the current tab with no offset, so it does not stay at stale
            // coordinates after sizes change.
            indicator.onPageScrolled(currentIndex, 0f, 0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Only the indicator follows scrolling; titles change state only on selection.
        if (indicator != null) {
            indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentIndex = position;
        selectTitle(position);
        // positions can be empty before the first layout or shorter after a rebuild; then only the
        // title state changes. The scroll puts the tab's centre mid-view: a centre of 700 in a 400
        // px view scrolls to 500, and the scroll view clamps out-of-range targets.
        if (position < positions.size()) {
            Rect rect = positions.get(position);
            smoothScrollTo(rect.centerX() - getWidth() / 2, 0);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onAttachToMagicIndicator() {
    }

    @Override
    public void onDetachFromMagicIndicator() {
    }

    /**
     * When index is in range exactly one title is selected; an out-of-range index deselects them
     * all.
     */
    private void selectTitle(int index) {
        int count = titleContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            TabTitleView title = (TabTitleView) titleContainer.getChildAt(i);
            if (i == index) {
                title.onSelected(i, count);
            } else {
                title.onDeselected(i, count);
            }
        }
    }
}
