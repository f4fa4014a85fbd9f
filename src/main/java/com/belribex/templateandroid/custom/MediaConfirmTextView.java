/*
 * Shows its selected state through opacity: full when selected and 0.3 when not, while super still
 * applies the usual selected-state handling.
 */
package com.belribex.templateandroid.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class MediaConfirmTextView extends TextView {
    public MediaConfirmTextView(Context context) {
        super(context);
    }

    public MediaConfirmTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaConfirmTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelected(boolean selected) {
        // Calling super first keeps state-dependent drawables and colors in step with the flag.
        super.setSelected(selected);
        if (selected) {
            setAlpha(1f);
        } else {
            setAlpha(0.3f);
        }
    }
}
