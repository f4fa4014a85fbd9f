/*
 * Layout manager that shrinks and fades pager items by their distance from the center. It does
 * this by supplying scale, alpha, spacing and start position to ViewPagerLayoutManager's hooks.
 */
package com.belribex.templateandroid.custom;

import android.view.View;

public class ScaleLayoutManager extends ViewPagerLayoutManager {

    private float minScale;

    private float minAlpha;

    private int extraOffset;

    private int initialPosition;

    public ScaleLayoutManager(float minScale, float minAlpha, int extraOffset, int initialPosition) {
        this.minScale = minScale;
        this.minAlpha = minAlpha;
        this.extraOffset = extraOffset;
        this.initialPosition = initialPosition;
    }

    // Scale grows linearly from minScale to 1 as the item nears the center
    private float getScale(int position) {

        // Example: itemWidth 200, minScale 0.8 and an item 50 px off center give closePosition 150
        // and scale 0.8 + 0.2 * 0.75 = 0.95. At one item width or more from center the scale stays
        // at minScale.
        int midPosition = (getHorizontalSpace() - itemWidth) / 2;
        int dx = Math.abs(position - midPosition);
        float closePosition = itemWidth - dx > 0 ? itemWidth - dx : 0;
        return minScale + (1 - minScale) / itemWidth * closePosition;
    }

    private float getAlpha(float offsetX) {

        // Alpha falls linearly from 1 at offset 0 to minAlpha at one interval, and is clamped
        // there beyond that.
        float alpha = 1 + (minAlpha - 1) / interval * Math.abs(offsetX);
        return alpha < minAlpha ? minAlpha : alpha;
    }

    @Override
    protected final void setUp() {

        startPosition = initialPosition;
    }

    @Override
    protected final float calculateInterval() {

        // Item width times the average of minScale and 1, plus extraOffset, truncated. Example:
        // 200 px at 0.8 gives 180 + extraOffset.
        return (int) (itemWidth * ((minScale - 1) / 2 + 1) + extraOffset);
    }

    @Override
    protected final void applyItemProperty(View item, float position) {

        float scale = getScale((int) position + startOffset);
        item.setScaleX(scale);
        item.setScaleY(scale);
        item.setAlpha(getAlpha(position));
    }
}
