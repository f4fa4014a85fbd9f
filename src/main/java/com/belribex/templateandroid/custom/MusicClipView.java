/*
 * Shows a background bitmap with a gradient-tinted window marking a clip, which the user drags
 * horizontally. clipStart and clipRange are fractions of the padded width. onSizeChanged derives
 * the bounds and gradient, and onDraw maps the fractions to pixels. Touch moves shift clipStart by
 * the drag distance measured from where the touch began. The listener hears each start change
 * during the drag, then the final start and range when the touch ends or is cancelled.
 */
package com.belribex.templateandroid.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.videoapp.kuaidou.R;
import com.belribex.template.ResourceIds;

public class MusicClipView extends View {

    /**
     * onClipStartChanged fires during a drag only when the clamped start actually changes.
     * onClipChanged fires on release or cancel.
     */
    public interface OnMusicClipListener {
        void onClipStartChanged(float clipStart);

        void onClipChanged(float clipStart, float clipRange);
    }

    private int color = Color.BLUE;

    private RectF bounds = new RectF();
    private RectF clipRect = new RectF();

    // 起点、范围
    private float clipStart = 0.2f, clipRange = 0.5f;

    /**
     * Drag anchors captured at ACTION_DOWN. Each move is computed from this origin rather than
     * from accumulated deltas.
     */
    private float touchDownX, clipStartAtTouchDown;

    private Bitmap bitmap;
    private Paint bitmapPaint;
    private Paint gradientPaint;

    private OnMusicClipListener listener;

    public MusicClipView(Context context) {
        this(context, null);
    }

    public MusicClipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicClipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        TypedArray t = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.MusicClipView);
        // Index 0 is the first attribute of the styleable array; the blue default stays if that
        // attribute is absent.
        color = t.getColor(0, color);
        t.recycle();

        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.music_clip_bg);
        bitmapPaint = new Paint();
        gradientPaint = new Paint();
        gradientPaint.setStyle(Paint.Style.FILL);
        // SRC_ATOP draws the gradient only over pixels the bitmap has already drawn, so the clip
        // window tints the bitmap's shape.
        gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        gradientPaint.setColor(color);

        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        clipRect.top = bounds.top;
        clipRect.bottom = bounds.bottom;

        // The gradient spans the whole padded width, so the window shows the part of the colour
        // band that lies under its current position.
        gradientPaint.setShader(new LinearGradient(
                bounds.left, 0f, bounds.right, 0f,
                new int[]{0xFFFDFC03, 0xFFFEA350, 0xFFFD00FE, 0xFF678AFF, 0xFF12EDFF},
                null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawBitmap(canvas);
        drawClipOverlay(canvas);
    }

    private void drawBitmap(Canvas canvas) {
        canvas.drawBitmap(bitmap, null, bounds, bitmapPaint);
    }

    private void drawClipOverlay(Canvas canvas) {
        // Example: bounds 0 to 400, clipStart 0.2 and clipRange 0.5 give a window from 80 to 280.
        clipRect.left = bounds.left + bounds.width() * clipStart;
        clipRect.right = clipRect.left + bounds.width() * clipRange;
        canvas.drawRect(clipRect, gradientPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = event.getX();
                clipStartAtTouchDown = clipStart;
                // Returning true claims the gesture so that the move and up events arrive here.
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (listener != null) {
                    listener.onClipChanged(clipStart, clipRange);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int x = (int) event.getX();
                float offsetX = x - touchDownX;
                float clipStartAtLast = clipStart;
                // The pixel offset is divided by the width to make a fraction. Dragging 100 px
                // across a 400 px width from a start of 0.2 asks for 0.45, which is within the 0.5
                // limit for a range of 0.5.
                setClipStart(clipStartAtTouchDown + offsetX / bounds.width());
                // The comparison uses the value from before the setter, so a drag held at a
                // clamped edge sends no repeat notifications.
                if (listener != null && clipStartAtLast != clipStart) {
                    listener.onClipStartChanged(clipStart);
                }
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setClipStart(float clipStart) {
        // Keeps start in [0, 1 - clipRange], so the window ends within bounds for the current
        // range.
        this.clipStart = Math.min(1f - clipRange, Math.max(0f, clipStart));
        invalidate();
    }

    public void setClipRange(float clipRange) {
        // Range is clamped to [0, 1] as a fraction of the padded width.
        this.clipRange = Math.min(1f, Math.max(0f, clipRange));
        invalidate();
    }

    public float getClipStart() {
        return clipStart;
    }

    public float getClipRange() {
        return clipRange;
    }

    public void setOnMusicClipListener(OnMusicClipListener listener) {
        this.listener = listener;
    }
}
