/*
 * Builds GradientDrawable backgrounds through a fluent Builder and installs them on a view.
 * Setters store colors and dp-converted radii, build turns the stored state into a drawable, and
 * applyTo builds it and sets it as the background through a version-aware helper. A solid color
 * and a gradient exclude each other: setting a solid color clears any gradient colors, and build
 * only applies the solid fill when no gradient is present.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

public final class RecyclerDecorationBuilder {

    public static Builder builder() {
        return new Builder();
    }

    public static void setBackground(View view, Drawable drawable) {
        // View.setBackground exists from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    static int dpToPx(Context context, float dp) {
        if (dp == 0) {
            return 0;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncation rounds to the nearest pixel. At density 2.75, 4 dp gives
        // 11.0 + 0.5 → 11, and 5 dp gives 13.75 + 0.5 → 14.
        return (int) ((dp * displayMetrics.density) + 0.5f);
    }

    public static final class Builder {
        /**
         * shape, cornerRadius and cornerRadii are public. Values assigned to them directly are
         * used as pixels, with no dp conversion.
         */
        public int shape = GradientDrawable.RECTANGLE;
        public float cornerRadius;
        public float[] cornerRadii;
        private int solidColor = Color.BLACK;
        private int width;
        private int height;
        private int strokeWidth;
        private int strokeColor;
        private int[] gradientColors;
        private GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;

        private Builder() {
        }

        public final Builder solidColor(int color) {
            solidColor = color;
            gradientColors = null;
            return this;
        }

        public final Builder solidColor(String color) {
            solidColor = Color.parseColor(color);
            gradientColors = null;
            return this;
        }

        public final Builder cornerRadii(Context context, float[] sizes) {
            float[] radii = new float[8];
            // The input needs at least eight values, an x and y radius for each corner in
            // top-left, top-right, bottom-right, bottom-left order. A shorter array throws.
            for (int i = 0; i < 8; i++) {
                radii[i] = dpToPx(context, sizes[i]);
            }
            cornerRadii = radii;
            return this;
        }

        public final Builder cornerRadius(Context context, float cornerRadius) {
            this.cornerRadius = dpToPx(context, cornerRadius);
            return this;
        }

        /**
         * Replaces any solid color at build time, because build calls setColor only when
         * gradientColors is null.
         */
        public final Builder gradient(GradientDrawable.Orientation orientation, int startColor, int endColor) {
            this.orientation = orientation;
            this.gradientColors = new int[]{startColor, endColor};
            return this;
        }

        private GradientDrawable build() {
            // With null colors, the drawable gets its fill from the setColor call below.
            GradientDrawable drawable = new GradientDrawable(orientation, gradientColors);
            drawable.setShape(shape);
            if (gradientColors == null) {
                drawable.setColor(solidColor);
            }
            // A radii array, once set, wins over the single radius.
            if (cornerRadii != null) {
                drawable.setCornerRadii(cornerRadii);
            } else {
                drawable.setCornerRadius(cornerRadius);
            }
            if (strokeWidth > 0) {
                drawable.setStroke(strokeWidth, strokeColor);
            }
            if (width > 0 && height > 0) {
                drawable.setSize(width, height);
            }
            // The gradient is always linear and runs along the orientation chosen in gradient.
            drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            return drawable;
        }

        public final GradientDrawable applyTo(View view) {
            GradientDrawable drawable = build();
            setBackground(view, drawable);
            return drawable;
        }
    }
}
