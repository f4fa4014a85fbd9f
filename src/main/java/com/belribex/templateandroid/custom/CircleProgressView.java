/*
 * Draws a circular progress ring: a full circle in one colour as the track and an arc in another,
 * starting at the top and sweeping clockwise in proportion to a 0–100 progress value, both stroked
 * 5 dp wide with round caps.
 */
package com.belribex.templateandroid.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belribex.template.DensityUtils;

/**
 * Description : 圆形进度
 */
public class CircleProgressView extends View {

    /**
     * 进度
     */
    private int progress =0;
    /**
     * 描边宽度
     */
    private int strokeWidth;
    /**
     * 画笔
     */
    private Paint paint;
    /**
     * 区域
     */
    private RectF arcRect;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint(){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        //描边设置为圆形
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        arcRect = new RectF();
        strokeWidth= DensityUtils.dpToPx(getContext(),5);
    }

    public void setProgress(int progress) {
        // Only stores the value; the ring changes on the next redraw, so callers invalidate after
        // setting it.
        this.progress = progress;
    }
    public int getProgress(){
        return progress;
    }

    /**
     * 画图
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStrokeWidth(strokeWidth);

        //圆心
        int center=getWidth()/2;
        //圆环半径
        int radius=getWidth()/2-strokeWidth/2-1;

        arcRect.set(
                (float)(center-radius-1),
                (float)(center-radius-1),
                (float)(center+radius+1),
                (float)(center+radius+1)
        );

        paint.setColor(Color.parseColor("#FF343441"));
        canvas.drawCircle(center,center,radius,paint);

        paint.setColor(Color.parseColor("#FF7052FF"));
        // The sweep uses integer arithmetic, so progress 25 gives 90 degrees; a start of 270
        // degrees is the top of the circle.
        canvas.drawArc(arcRect,270,360*progress/100,false,paint);

    }
}
