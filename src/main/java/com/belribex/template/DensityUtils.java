/*
 * Converts density-independent units to pixels using the context's display metrics.
 */
package com.belribex.template;

import android.content.Context;
import android.util.TypedValue;

/**
 * dp and sp to pixels.
 */
public final class DensityUtils {

    private DensityUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds positive values to nearest: 10 dp at density 2.625
        // is 26.25, plus 0.5 gives 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp2px(Context context, float dp) {
        // Same result as dpToPx under another name, as is dip2px.
        return dpToPx(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /** The small badge text size, 10 sp, in pixels. */
    public static float getTextSize(Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                context.getResources().getDisplayMetrics());
    }
}
