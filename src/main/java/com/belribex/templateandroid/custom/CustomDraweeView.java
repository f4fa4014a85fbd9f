/*
 * Extends the Fresco drawee view to paint extra layers after the image. While the view is not
 * marked downloaded, it draws a translucent mask shaped as a circle, a rounded rectangle or the
 * full view; when locked, it draws a lock icon in the top-right corner. The shape comes from two
 * styled attributes read once in the constructor, and the two flags come from setters.
 */
package com.belribex.templateandroid.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;
import com.videoapp.kuaidou.R;
import com.belribex.template.ResourceIds;

/**
 * Description : 自定义DraweeView
 */
public class CustomDraweeView extends SimpleDraweeView {

    /**
     * 密度
     */
    private float density;
    private boolean downloaded;
    /**
     * 背景画笔
     */
    private Paint maskPaint;
    private boolean circle;
    private int cornerRadius;
    private RectF rect;
    /**
     * 是否锁了
     */
    private boolean locked;
    /**
     * 锁的图标
     */
    private Drawable lockIcon;

    public CustomDraweeView(Context context) {
        this(context, null);
    }

    public CustomDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.CustomDraweeView);
        // Index 0 selects a circular mask and index 1 gives the corner radius; in onDraw the
        // circle takes precedence over the radius.
        circle = a.getBoolean(0, false);
        cornerRadius = a.getDimensionPixelSize(1, 0);
        a.recycle();

        initResources(context);
    }
    //添加锁的图标和矩形范围
    private void initResources(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        lockIcon = context.getResources().getDrawable(R.drawable.em);

        rect = new RectF();
    }

    /**
     * 尺寸变化时更新矩形范围
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //设置矩形范围
        rect.set(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!downloaded) {
            // The paint is created on the first masked draw and reused after that.
            if (maskPaint == null) {
                maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                //设置背景颜色
                maskPaint.setColor(0x8C000000);
            }
            if (circle) {
                //画背景
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, getWidth() / 2, maskPaint);
            } else if (cornerRadius > 0) {
                //画圆角
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, maskPaint);
            } else {
                //画全屏 前景
                canvas.drawColor(0x8C000000);
            }
        }
        //添加的锁
        if (locked) {
            //图标宽度16dp
            int padding = (int) (16 * density);
            //右边距
            float rightMargin = 2 * density;
            // The icon is 16 dp square, 2 dp from the top and right edges, e.g. density 2 and
            // width 200 give left 164, top 4, right 196, bottom 36.
            int lockRight = (int) (getWidth() - rightMargin);
            int lockLeft = lockRight - padding;
            int lockTop = (int) (2 * density);
            int lockBottom = (int) (18 * density);
            lockIcon.setBounds(lockLeft, lockTop, lockRight, lockBottom);
            lockIcon.draw(canvas);
        }
    }

    public void setLock(boolean locked) {
        // Setters only store the flag; the view changes on its next draw.
        this.locked = locked;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
