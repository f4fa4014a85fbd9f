/*
 * Holds the eight push-in and push-out transition animation ids, one of each for four directions,
 * copied from the app's generated R class.
 */
package com.belribex.template;

import com.videoapp.kuaidou.R;

/**
 * The screen transition animations, handed on from R.
 */
public final class AnimRes {

    private AnimRes() {
    }

    /**
     * The lowercase nested name mirrors R.anim, so callers write AnimRes.anim.push_in_from_left
     * just as they would with R.anim.
     */
    public static final class anim {
        public static final int push_in_from_left = R.anim.push_in_from_left;
        public static final int push_in_from_right = R.anim.push_in_from_right;
        public static final int push_in_from_top = R.anim.push_in_from_top;
        public static final int push_in_from_bottom = R.anim.push_in_from_bottom;
        public static final int push_out_from_left = R.anim.push_out_from_left;
        public static final int push_out_from_right = R.anim.push_out_from_right;
        public static final int push_out_from_top = R.anim.push_out_from_top;
        public static final int push_out_from_bottom = R.anim.push_out_from_bottom;
    }
}
