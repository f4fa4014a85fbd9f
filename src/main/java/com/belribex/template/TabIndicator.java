package com.belribex.template;

import android.graphics.Rect;

import java.util.List;

/**
 * The indicator view (a View) that a CategoryNavigator draws under its tabs.
 */
public interface TabIndicator {
    /** The bounds of each tab's title, in the navigator's coordinates. */
    void onPositionDataProvide(List<Rect> positions);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
}
