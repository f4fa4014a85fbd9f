/*
 * Draws a thin ring around the edge of the drawee image, using one colour while the rotating flag
 * is set and another when it is cleared.
 */
package com.belribex.templateandroid.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

public class DiskImageView extends SimpleDraweeView {

    private Paint ringPaint;
    private float density;
    //旋转状态
    private boolean rotating;

    public DiskImageView(Context context) {
        super(context);
        // Each constructor creates the paint before initPaint, which configures it.
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaint();
    }

    public DiskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaint();
    }

    public DiskImageView(Context context, AttributeSet attrs,
                         int defStyle) {
        super(context, attrs, defStyle);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaint();
    }

    public DiskImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaint();
    }

    public DiskImageView(Context context,
                         GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaint();
    }

    private void initPaint() {
        density = getResources().getDisplayMetrics().density;
        // Stroke is 1 dp wide.
        ringPaint.setStrokeWidth(density);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(0x33ffffff);
    }

    public void setRotating(boolean rotating) {
        this.rotating = rotating;
        // Redraws so the new ring colour shows at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The colour is chosen again on every draw from the flag.
        if (rotating) {
            ringPaint.setColor(0xffffffff);
        } else {
            ringPaint.setColor(0x33ffffff);
        }
        //画外圈圆环
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2 - density, ringPaint);
    }
}
