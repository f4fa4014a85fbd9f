/*
 * Keeps a TextView at a set width-to-height ratio. The setters store the ratio parts and request
 * layout. onMeasure then rebuilds one measure spec as EXACTLY from the other spec's size before
 * TextView measures. If either part is zero or unset, it measures as a plain TextView.
 */
package com.belribex.templateandroid.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose one side follows the other by a set aspect ratio, as RoundImageView does:
 * with width2Height the height is derived from the width, otherwise the width from the height.
 */
public class RatioTextView extends TextView {
    private float ratioWidth;
    private float ratioHeight;
    private boolean width2Height;

    public RatioTextView(Context context) {
        super(context);
    }

    public RatioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes a ratio part, not pixels. A call with an int argument picks TextView's own pixel
     * setWidth(int) instead.
     */
    public void setWidth(float ratioWidth) {
        this.ratioWidth = ratioWidth;
        requestLayout();
    }

    public void setHeight(float ratioHeight) {
        this.ratioHeight = ratioHeight;
        requestLayout();
    }

    public void setWidth2Height(boolean width2Height) {
        this.width2Height = width2Height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (ratioWidth <= 0 || ratioHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (width2Height) {
            // Example: width 300 with ratio 3:4 gives a height of 300 / 3 × 4 = 400.
            height = (int) (width / ratioWidth * ratioHeight);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            // Example: height 400 with ratio 3:4 gives a width of 400 / 4 × 3 = 300.
            width = (int) (height / ratioHeight * ratioWidth);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
