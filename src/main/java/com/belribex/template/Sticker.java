package com.belribex.template;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import com.belribex.templateandroid.sticker.PaintConfig;

/**
 * A sticker placed on StickerView. The view keeps its position, scale and rotation in matrix;
 * draw renders it at the origin at its own size.
 */
public abstract class Sticker implements Cloneable {
    protected PaintConfig paintConfig;
    /**
     * Unique per sticker (clones keep it): the id used by the view's map, the timeline and
     * StickerData.
     */
    protected long creationTime = System.nanoTime();
    /**
     * The material or text style id.
     */
    protected String content;
    public boolean forceDraw;
    public float renderScale = 1.0f;
    public float scaleFactor = 1.0f;
    public boolean flipped;
    public Matrix matrix = new Matrix();
    private boolean shown = true;
    private boolean editable;

    public abstract void draw(Canvas canvas, boolean drawOriginal);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract Drawable getDrawable();

    public boolean isShown() {
        return shown;
    }

    public void setVisible(boolean visible) {
        shown = visible;
    }

    public float getScale() {
        return renderScale;
    }

    public PaintConfig getPaintConfig() {
        return paintConfig;
    }

    public PaintConfig getTransform() {
        return paintConfig;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public long getId() {
        return creationTime;
    }

    public long getAddedTime() {
        return creationTime;
    }

    public String getStickerId() {
        return content;
    }

    /**
     * Fills dst with the corners in view coordinates: top-left, top-right, bottom-left,
     * bottom-right as x,y pairs.
     */
    public void getMappedPoints(float[] dst) {
        float[] src = {0, 0, getWidth(), 0, 0, getHeight(), getWidth(), getHeight()};
        matrix.mapPoints(dst, 0, src, 0, 4);
    }

    public boolean contains(float x, float y) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= getWidth() && point[1] <= getHeight();
    }

    @Override
    public Object clone() {
        try {
            Sticker sticker = (Sticker) super.clone();
            sticker.matrix = new Matrix(matrix);
            return sticker;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
