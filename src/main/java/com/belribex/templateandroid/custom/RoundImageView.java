/*
 * Image view that can crop its drawing to a rounded rectangle or a circle, and can size itself to
 * a fixed aspect ratio. The constructor reads styled attributes into fields and builds the
 * reusable rect, paints and path. onMeasure derives one side from the other when both ratio parts
 * are nonzero, and caches the final size. onDraw renders the image into an offscreen layer, then
 * erases the corners with a DST_OUT path whose radii come from updateRoundCorners. Circle mode
 * depends on the size cached by onMeasure.
 */
package com.belribex.templateandroid.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import android.support.v7.widget.AppCompatImageView;
import com.belribex.template.ResourceIds;

public class RoundImageView extends AppCompatImageView {
    /**
     * Size cached after each measure pass; onDraw takes the smaller of the two for the circle
     * radius.
     */
    private int measuredWidth = 1;

    private int measuredHeight = 1;

    private boolean circle = false;

    private boolean roundTopLeft = true;

    private boolean roundTopRight = true;

    private boolean roundBottomLeft = true;

    private boolean roundBottomRight = true;

    /**
     * Corner radii as x/y pairs in the order addRoundRect expects: top-left, top-right,
     * bottom-right, bottom-left. Rewritten from the corner flags before each masked draw.
     */
    private float[] roundCorners = new float[8];

    private float roundCornerRadius;

    private boolean roundRectOnly = false;

    private RectF roundRect;

    private Path clipPath;

    private Paint clipPaint;

    private Paint layerPaint;

    private float ratioWidth;

    private float ratioHeight;

    private boolean width2Height = true;

    private boolean measureAsIs;

    public RoundImageView(Context context) {
        this(context, (AttributeSet) null);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes missing from the XML take the defaults given in each getter call.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.RoundImageView);
        this.circle = typedArray.getBoolean(4, false);
        this.roundTopLeft = typedArray.getBoolean(8, true);
        this.roundTopRight = typedArray.getBoolean(9, true);
        this.roundBottomLeft = typedArray.getBoolean(5, true);
        this.roundBottomRight = typedArray.getBoolean(6, true);
        this.roundCornerRadius = typedArray.getDimensionPixelSize(7, 0);
        this.roundRectOnly = typedArray.getBoolean(0, false);
        this.ratioWidth = typedArray.getFloat(3, 0.0F);
        this.ratioHeight = typedArray.getFloat(2, 0.0F);
        this.width2Height = typedArray.getBoolean(10, true);
        this.measureAsIs = typedArray.getBoolean(1, false);
        typedArray.recycle();
        initDrawingObjects();
    }

    public float getRoundCornerRadius() {
        return this.roundCornerRadius;
    }

    /**
     * Only triggers a redraw, since the radius plays no part in measuring; in circle mode onDraw
     * overwrites this value.
     */
    public void setRoundCornerRadius(float radius) {
        this.roundCornerRadius = radius;
        invalidate();
    }

    private RectF getRect() {
        // Reuses one RectF covering the whole view so drawing allocates no new rect.
        roundRect.set(0.0F, 0.0F, getWidth(), getHeight());
        return this.roundRect;
    }

    private void initDrawingObjects() {
        this.roundRect = new RectF();
        this.layerPaint = new Paint();
        this.layerPaint.setXfermode(null);
        this.clipPaint = new Paint(1);
        this.clipPaint.setColor(Color.WHITE);
        this.clipPaint.setStyle(Paint.Style.FILL);
        // DST_OUT removes destination pixels wherever the path is painted, so the white color
        // matters only through its alpha.
        this.clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        this.clipPath = new Path();
    }

    /**
     * Returns the live array, which holds values only after a masked draw has run
     * updateRoundCorners.
     */
    public float[] getRoundCorners() {
        return this.roundCorners;
    }

    /**
     * Read at the next measure pass; zero here keeps the view's ordinary measuring.
     */
    public void setRatioWidth(float ratioWidth) {
        this.ratioWidth = ratioWidth;
    }

    public void setRatioHeight(float ratioHeight) {
        this.ratioHeight = ratioHeight;
    }

    public void setWidth2Height(boolean width2Height) {
        this.width2Height = width2Height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With a zero ratio part the derived side would be infinite or zero, so the normal
        // measurement is kept.
        if (measureAsIs || ratioWidth == 0.0F || ratioHeight == 0.0F) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            this.measuredWidth = getMeasuredWidth();
            this.measuredHeight = getMeasuredHeight();
            return;
        }
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int i = MeasureSpec.getMode(widthMeasureSpec);
        int j = MeasureSpec.getMode(heightMeasureSpec);
        // Derive one side from the other using the configured aspect ratio
        if (width2Height) {
            // Example: width 300 with ratio 4:3 gives 300 / 4 * 3 = 225, truncated to int. The
            // derived side is forced to EXACTLY, so the parent's mode for it is ignored.
            measuredHeight = (int) (measuredWidth / ratioWidth * ratioHeight);
            j = MeasureSpec.EXACTLY;
        } else {
            measuredWidth = (int) (measuredHeight / ratioHeight * ratioWidth);
            i = MeasureSpec.EXACTLY;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, i), MeasureSpec.makeMeasureSpec(measuredHeight, j));
        this.measuredWidth = getMeasuredWidth();
        this.measuredHeight = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without circle mode or a positive radius there is nothing to mask, so the image is drawn
        // plainly with no layer.
        if (!this.circle && !(this.roundCornerRadius > 0.0F)) {
            super.onDraw(canvas);
            return;
        }
        if (this.circle) {
            // Radius is half the shorter cached side, using integer division, so a 101x300 view
            // gets 50. This replaces roundCornerRadius, which the getter then returns.
            if (this.measuredWidth > this.measuredHeight) {
                this.roundCornerRadius = this.measuredHeight / 2;
            } else {
                this.roundCornerRadius = this.measuredWidth / 2;
            }
        }
        // The offscreen layer limits DST_OUT erasing to the image's own pixels. Restoring the
        // layer composites the masked result onto the canvas beneath.
        int saveCount = canvas.saveLayer(getRect(), this.layerPaint, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        // The path object is reused every frame and would pile up shapes without this reset.
        this.clipPath.reset();
        // DST_OUT erases the layer wherever the clip path is drawn
        this.clipPaint.setColor(Color.WHITE);
        this.clipPaint.setStyle(Paint.Style.FILL);
        this.clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        if (this.roundRectOnly) {
            // The inverse fill erases only what lies outside the rounded rect
            this.clipPath.setFillType(Path.FillType.INVERSE_WINDING);
            updateRoundCorners();
            this.clipPath.addRoundRect(getRect(), this.roundCorners, Path.Direction.CW);
            canvas.drawPath(this.clipPath, this.clipPaint);
            canvas.restoreToCount(saveCount);
            return;
        }
        // Even-odd fill leaves only the area outside the rounded rect to be erased
        this.clipPath.setFillType(Path.FillType.EVEN_ODD);
        // Under even-odd fill, points inside both the full rect and the rounded rect are covered
        // twice and are kept. The corner areas lie only inside the full rect, so they are erased.
        this.clipPath.addRect(0.0F, 0.0F, (float) getWidth(), (float) getHeight(), Path.Direction.CW);
        updateRoundCorners();
        this.clipPath.addRoundRect(getRect(), this.roundCorners, Path.Direction.CW);
        canvas.drawPath(this.clipPath, this.clipPaint);
        canvas.restoreToCount(saveCount);
    }

    private void updateRoundCorners() {
        // A corner whose flag is false gets a zero radius, so it stays square.
        if (this.roundTopLeft) {
            this.roundCorners[0] = this.roundCornerRadius;
            this.roundCorners[1] = this.roundCornerRadius;
        } else {
            this.roundCorners[0] = 0.0F;
            this.roundCorners[1] = 0.0F;
        }
        if (this.roundTopRight) {
            this.roundCorners[2] = this.roundCornerRadius;
            this.roundCorners[3] = this.roundCornerRadius;
        } else {
            this.roundCorners[2] = 0.0F;
            this.roundCorners[3] = 0.0F;
        }
        if (this.roundBottomRight) {
            this.roundCorners[4] = this.roundCornerRadius;
            this.roundCorners[5] = this.roundCornerRadius;
        } else {
            this.roundCorners[4] = 0.0F;
            this.roundCorners[5] = 0.0F;
        }
        if (this.roundBottomLeft) {
            this.roundCorners[6] = this.roundCornerRadius;
            this.roundCorners[7] = this.roundCornerRadius;
        } else {
            this.roundCorners[6] = 0.0F;
            this.roundCorners[7] = 0.0F;
        }
    }
}
