/*
 * Adapts RecyclerDecorationBuilder. Shape and cornerRadius are public fields, and color goes
 * through setColor. applyTo copies the two fields onto the inner builder just before delegating,
 * so they may be set in any order before that call.
 */
package com.belribex.template;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * RecyclerDecorationBuilder's background drawable under the names the feedback screen uses.
 */
public final class BackgroundBuilder {

    private BackgroundBuilder() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        public int shape = GradientDrawable.RECTANGLE;
        public float cornerRadius;
        private final RecyclerDecorationBuilder.Builder builder = RecyclerDecorationBuilder.builder();

        public Builder setColor(int color) {
            builder.solidColor(color);
            return this;
        }

        public GradientDrawable applyTo(View view) {
            builder.shape = shape;
            builder.cornerRadius = cornerRadius;
            return builder.applyTo(view);
        }
    }
}
