/*
 * Re-exports the custom views' styleable attribute arrays from the app's R class, so code in this
 * package reads them through ResourceIds.Styleable.
 */
package com.belribex.template;

import com.videoapp.kuaidou.R;

/**
 * The declare-styleable arrays of the custom views, handed on from R.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    /**
     * Each field is the same array object as its R counterpart.
     */
    public static final class Styleable {
        public static final int[] RoundImageView = R.styleable.RoundImageView;
        public static final int[] VideoWidgetView = R.styleable.VideoWidgetView;
        public static final int[] CustomDraweeView = R.styleable.CustomDraweeView;
        public static final int[] MusicClipView = R.styleable.MusicClipView;
        public static final int[] AdjustSeekBar = R.styleable.AdjustSeekBar;
    }
}
