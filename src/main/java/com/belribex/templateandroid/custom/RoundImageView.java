package com.belribex.templateandroid.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import android.support.v7.widget.AppCompatImageView;
import com.belribex.template.ResourceIds;

public class RoundImageView extends AppCompatImageView {
    private int measuredWidth = 1;

    private int measuredHeight = 1;

    private boolean circle = false;

    private boolean roundTopLeft = true;

    private boolean roundTopRight = true;

    private boolean roundBottomLeft = true;

    private boolean roundBottomRight = true;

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

    public RoundImageView(Context paramContext) {
        this(paramContext, (AttributeSet) null);
    }

    public RoundImageView(Context paramContext, AttributeSet paramAttributeSet) {
        this(paramContext, paramAttributeSet, 0);
    }

    public RoundImageView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
        TypedArray typedArray = paramContext.obtainStyledAttributes(paramAttributeSet, ResourceIds.Styleable.RoundImageView);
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

    public void setRoundCornerRadius(float paramFloat) {
        this.roundCornerRadius = paramFloat;
        invalidate();
    }

    private RectF getRect() {
        roundRect.set(0.0F, 0.0F, getWidth(), getHeight());
        return this.roundRect;
    }

    private void initDrawingObjects() {
        this.roundRect = new RectF();
        this.layerPaint = new Paint();
        this.layerPaint.setXfermode(null);
        this.clipPaint = new Paint(1);
        this.clipPaint.setColor(-1);
        this.clipPaint.setStyle(Paint.Style.FILL);
        this.clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        this.clipPath = new Path();
    }

    public float[] getRoundCorners() {
        return this.roundCorners;
    }

    public void setRatioWidth(float paramFloat) {
        this.ratioWidth = paramFloat;
    }

    public void setRatioHeight(float paramFloat) {
        this.ratioHeight = paramFloat;
    }

    public void setWidth2Height(boolean paramBoolean) {
        this.width2Height = paramBoolean;
    }

    @Override
    protected void onMeasure(int paramInt1, int paramInt2) {
        super.onMeasure(paramInt1, paramInt2);
        if (measureAsIs || ratioWidth == 0.0F || ratioHeight == 0.0F) {
            super.onMeasure(paramInt1, paramInt2);
            this.measuredWidth = getMeasuredWidth();
            this.measuredHeight = getMeasuredHeight();
            return;
        }
        int measuredWidth = MeasureSpec.getSize(paramInt1);
        int measuredHeight = MeasureSpec.getSize(paramInt2);
        int i = MeasureSpec.getMode(paramInt1);
        int j = MeasureSpec.getMode(paramInt2);
        // Derive one side from the other using the configured aspect ratio
        if (width2Height) {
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
    protected void onDraw(Canvas paramCanvas) {
        if (!this.circle && !(this.roundCornerRadius > 0.0F)) {
            super.onDraw(paramCanvas);
            return;
        }
        if (this.circle) {
            if (this.measuredWidth > this.measuredHeight) {
                this.roundCornerRadius = this.measuredHeight / 2;
            } else {
                this.roundCornerRadius = this.measuredWidth / 2;
            }
        }
        int saveCount = paramCanvas.saveLayer(getRect(), this.layerPaint, 31);
        super.onDraw(paramCanvas);
        this.clipPath.reset();
        // DST_OUT erases the layer wherever the clip path is drawn
        this.clipPaint.setColor(-1);
        this.clipPaint.setStyle(Paint.Style.FILL);
        this.clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        if (this.roundRectOnly) {
            updateRoundCorners();
            this.clipPath.addRoundRect(getRect(), this.roundCorners, Path.Direction.CW);
            paramCanvas.drawPath(this.clipPath, this.clipPaint);
            paramCanvas.restoreToCount(saveCount);
            return;
        }
        // Even-odd fill leaves only the area outside the rounded rect to be erased
        this.clipPath.setFillType(Path.FillType.EVEN_ODD);
        this.clipPath.addRect(0.0F, 0.0F, (float) getWidth(), (float) getHeight(), Path.Direction.CW);
        updateRoundCorners();
        this.clipPath.addRoundRect(getRect(), this.roundCorners, Path.Direction.CW);
        paramCanvas.drawPath(this.clipPath, this.clipPaint);
        paramCanvas.restoreToCount(saveCount);
    }

    private void updateRoundCorners() {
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
