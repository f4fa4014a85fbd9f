/*
 * Draws a horizontal slider whose track, filled range, centre dot, thumb and value bubble are laid
 * out around a local origin at the track's centre, and turns touch drags into a float progress
 * between min and max. onSizeChanged fixes centerX, the track rectangle and the thumb bounds;
 * onDraw recomputes centerY, translates the canvas to that centre and draws the layers back to
 * front. onTouchEvent subtracts the same centre so touch x lands in that local space, and valueToX
 * and xToValue convert between progress and local x for both drawing and dragging. While a finger
 * is down the value bubble fades in through an alpha animation, and it fades out on release.
 */
package com.belribex.templateandroid.custom;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.videoapp.kuaidou.R;
import com.belribex.template.ResourceIds;
import com.belribex.template.DensityUtils;

public class AdjustSeekBar extends View {

    /**
     * 进度动画
     */
    private ValueAnimator progressAnimator;
    /**
     * Set through setOnSeekBarChangeListener; may be null, which moveThumb checks before calling
     * it.
     */
    private OnProgressChangeListener seekBarChangeListener;

    //最小值
    private int min;
    /**
     * 最大值
     */
    private int max;
    /**
     * 进度值
     */
    private float progress;
    /**
     * 中心对齐进度
     */
    private int centerProgress;
    /**
     * 中心帮助线颜色
     */
    private int progressCenterHelpColor;
    /**
     * 已经执行进度的颜色
     */
    private int progressRangeColor;
    /**
     * 背景颜色，开始点
     */
    private int backgroundStartColor;
    private int backgroundMidColor;
    private int backgroundEndColor;
    /**
     * 进度条高度
     */
    private int seekBarHeight;
    /**
     * 中心帮助线半径
     */
    private int centerHelpRadius;
    /**
     * thumb宽度
     */
    private int thumbWidth;
    /**
     * thumb
     */
    private Drawable thumb;
    /**
     * 进度字体背景
     */
    private Drawable progressTextBackground;
    /**
     * 进度字体背景图大小
     */
    private int progressTextBackgroundSize;
    /**
     * 进度字体Baseline y坐标
     */
    private int progressTextBaseLineY;
    /**
     * 进度字体背景Paint
     */
    private Paint progressTextBackgroundPaint;
    /**
     * 进度字体背景颜色
     */
    private int progressTextBackgroundColor = 0xE6FFFFFF;
    /**
     * 进度字体Paint
     */
    private TextPaint progressTextPaint;
    /**
     * 进度字体大小
     */
    private int progressTextSize;
    /**
     * 进度字体颜色
     */
    private int progressTextColor;
    /**
     * 进度条Paint
     */
    private Paint paint;

    /**
     * Track rectangle centred on the local origin and set in onSizeChanged; drawing, hit testing
     * and the value mapping read only its left, right and width.
     */
    private final RectF seekBarRect = new RectF();
    /**
     * Scratch rectangle shared by drawSeekBar and drawRange within one draw; each of them sets all
     * four edges before drawing with it.
     */
    private final RectF tempRect = new RectF();

    /**
     * Cached track gradient; null means drawSeekBar builds a new one on its next call.
     */
    private Shader rangeShader;

    /**
     * Offset from the vertical centre of the text to its baseline, so text drawn at this y is
     * centred on the bubble's y = 0.
     */
    private float progressTextBaseLine;

    /**
     * Bubble opacity from 0 to 1, driven by alphaAnimator; at exactly 0 the bubble is not drawn at
     * all.
     */
    private float animatedAlpha = 0;

    private ValueAnimator alphaAnimator;

    /**
     * A negative value centres the track vertically in the content area; zero or more puts the
     * track centre that many pixels below the top padding.
     */
    private int seekBarMarginTop;
    /**
     * Distance from the top padding to the bubble's centre line.
     */
    private int progressTextMarginTop;
    /**
     * centerY is recomputed on every draw and centerX on every size change; onTouchEvent uses
     * both, so touch mapping follows the layout of the last draw.
     */
    private int centerY;
    private int centerX;

    public void setOnSeekBarChangeListener(OnProgressChangeListener listener) {
        this.seekBarChangeListener = listener;
    }

    public AdjustSeekBar(Context context) {
        super(context);
        init(context, null);
    }

    public AdjustSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AdjustSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public AdjustSeekBar(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
        super(context, attr, defStyleAttr, defStyleRes);
        init(context, attr);
    }

    private void init(Context context, AttributeSet attr) {
        // Draws in software; the bubble paint uses a shadow layer, which hardware-accelerated
        // canvases do not render on shapes before API 28.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // Order matters: defaults first, then layout attributes overwrite them, then the paints
        // are built from the resulting text size and colour, which nothing re-reads later.
        initDefaults();
        readAttributes(context, attr);
        initPaints();
    }

    /**
     * 初始化默认值
     */
    private void initDefaults() {
        min = 0;
        max = 100;
        progress = 0;
        centerProgress = 0;
        progressCenterHelpColor = 0x00000000;
        progressRangeColor = 0xFFFFFFFF;
        backgroundEndColor = backgroundMidColor = backgroundStartColor = 0x4CFFFFFF;
        seekBarHeight = 8;
        centerHelpRadius = seekBarHeight;
        // Default thumb is seven track heights, 8 * 7 = 56 px; readAttributes recomputes this
        // default from the height it reads.
        thumbWidth = seekBarHeight * 7;
        // -1 selects vertical centring in onDraw.
        seekBarMarginTop = -1;
        progressTextMarginTop = 0;
        // A text size of 0 keeps the value bubble hidden, because drawProgressText returns early.
        progressTextSize = 0;
        progressTextColor = 0xFF000000;
        progressTextBackground = null;
        progressTextBackgroundSize = 0;
    }

    /**
     * 通过布局获取自定义属性
     */
    private void readAttributes(Context context, AttributeSet attr) {
        Drawable thumb = null;
        if (attr != null) {
            // The numbers below are positions in the styleable array; each getter returns the
            // current default when its attribute is absent.
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attr, ResourceIds.Styleable.AdjustSeekBar, 0, 0);

            min = a.getInteger(3, min);
            max = a.getInteger(2, max);
            progress = a.getInteger(4, (int) progress);
            centerProgress = a.getInteger(1, centerProgress);
            progressCenterHelpColor = a.getColor(0, progressCenterHelpColor);
            progressRangeColor = a.getColor(10, progressRangeColor);
            backgroundStartColor = a.getColor(7, backgroundStartColor);
            // Mid and end colours fall back to the start colour rather than to their own defaults,
            // so a layout that sets only the start colour gets a flat track.
            backgroundMidColor = a.getColor(5, backgroundStartColor);
            backgroundEndColor = a.getColor(6, backgroundStartColor);
            seekBarHeight = a.getDimensionPixelOffset(9, seekBarHeight);
            centerHelpRadius = a.getDimensionPixelOffset(8, centerHelpRadius);
            // The default uses the height just read, e.g. a 6 px height gives a 42 px thumb.
            thumbWidth = a.getDimensionPixelOffset(19, seekBarHeight * 7);
            progressTextBackgroundSize = a.getDimensionPixelOffset(13, progressTextBackgroundSize);
            thumb = a.getDrawable(18);
            seekBarMarginTop = a.getDimensionPixelOffset(17, seekBarMarginTop);
            progressTextMarginTop = a.getDimensionPixelOffset(14, progressTextMarginTop);
            progressTextSize = a.getDimensionPixelOffset(16, progressTextSize);
            progressTextColor = a.getColor(15, progressTextColor);
            progressTextBackgroundColor = a.getColor(11, progressTextBackgroundColor);
            progressTextBackground = a.getDrawable(12);
            a.recycle();

        }
        // Without attributes, or without a thumb attribute, a packaged drawable is used, so
        // this.thumb is set either way.
        if (thumb == null) {
            thumb = getResources().getDrawable(R.drawable.e0);
        }
        this.thumb = thumb;

    }

    private void initPaints() {
        paint = new Paint();
        paint.setAntiAlias(true);
        progressTextBackgroundPaint = new Paint();
        progressTextBackgroundPaint.setAntiAlias(true);
        // Shadow with a 2 dp blur, offset 2 dp downward, behind the bubble circle.
        progressTextBackgroundPaint.setShadowLayer(DensityUtils.dpToPx(getContext(), 2), 0, DensityUtils.dpToPx(getContext(), 2), 0x26000000);
        progressTextPaint = new TextPaint();
        progressTextPaint.setAntiAlias(true);
        progressTextPaint.setTextAlign(Paint.Align.CENTER);
        progressTextPaint.setTextSize(progressTextSize);
        progressTextPaint.setColor(progressTextColor);
        progressTextPaint.setFakeBoldText(true);
        Paint.FontMetrics fontMetrics = progressTextPaint.getFontMetrics();
        // Example: top -30 and bottom 8 give 38 / 2 - 8 = 11, so with the baseline at 11 the glyph
        // box spans -19 to 19, centred on 0.
        progressTextBaseLine = (fontMetrics.bottom - fontMetrics.top) / 2
                - fontMetrics.bottom;
    }

    /**
     * 计算进度条区域与thumb边界
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //计算源宽度
        int width = w - getPaddingLeft() - getPaddingRight();
        int height = h - getPaddingTop() - getPaddingBottom();

        //中心点x坐标
        centerX = width / 2 + getPaddingLeft();

        // Thumb bounds are centred on the origin, so drawThumb only has to translate to the
        // progress x.
        int thumbLeft = -thumbWidth / 2;
        int thumbTop = -thumbWidth / 2;
        int thumbRight = thumbWidth / 2;
        int thumbBottom = thumbWidth / 2;

        if (thumb != null) {
            // The longer side keeps thumbWidth and the other is scaled, e.g. a 40x80 drawable with
            // thumbWidth 56 gets width 28 and height 56.
            float aspectRatio = (float) thumb.getIntrinsicWidth() / (float) thumb.getIntrinsicHeight();

            if (1 > aspectRatio) {
                int thumbNewWidth = (int) (thumbWidth * aspectRatio);
                thumbLeft = -thumbNewWidth / 2;
                thumbRight = thumbLeft + thumbNewWidth;
            } else {
                int thumbNewHeight = (int) (thumbWidth * (1 / aspectRatio));
                thumbTop = -thumbNewHeight / 2;
                thumbBottom = thumbTop + thumbNewHeight;
            }
            thumb.setBounds(thumbLeft, thumbTop, thumbRight, thumbBottom);
        }

        // The track is narrowed by the centre dot radius; this local height shadows the field, and
        // the drawn thickness comes from the seekBarHeight field instead.
        int seekBarWidth = width - centerHelpRadius;
        int seekBarHeight = height;
        // The track ends may have moved, so the cached gradient is dropped.
        rangeShader = null;


        //创建矩形的边或大小
        seekBarRect.set(
                -seekBarWidth / 2,
                -seekBarHeight / 2,
                seekBarWidth / 2,
                seekBarHeight / 2
        );

    }

    /**
     * 画图
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 计算中心点相对控件的坐标
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: content height 100 and top padding 10 give centerY 60 when the margin is
        // negative.
        if (seekBarMarginTop >= 0) {
            centerY = getPaddingTop() + seekBarMarginTop;
        } else {
            centerY = height / 2 + getPaddingTop();
        }
        progressTextBaseLineY = getPaddingTop() + progressTextMarginTop;

        // Everything until restore is drawn in track-local coordinates, in an order that puts the
        // thumb over the range and the centre dot.
        canvas.save();
        canvas.translate(centerX, centerY);

        drawSeekBar(canvas);

        drawRange(canvas);

        drawCenterHelp(canvas);

        drawThumb(canvas);
        canvas.restore();

        // Drawn after restore because it sets up its own translation and layer.
        drawProgressText(canvas);
    }

    //进度条
    private void drawSeekBar(Canvas canvas) {
        tempRect.left = seekBarRect.left;
        tempRect.top = -seekBarHeight / 2;
        tempRect.right = seekBarRect.right;
        tempRect.bottom = seekBarHeight / 2;

        paint.setStyle(Paint.Style.FILL);
        // Resets the alpha that the previous draw left on the paint; drawCenterHelp's default
        // colour has alpha 0, which would otherwise fade the gradient.
        paint.setAlpha(255);
        // A flat color is used only when all three colors are equal. Any difference builds a
        // gradient.
        if (backgroundStartColor != backgroundMidColor || backgroundStartColor != backgroundEndColor) {
            // The shader is cached across draws. setBackgroundColors and a size change clear it, so
            // the gradient is rebuilt with the current track ends.
            if (rangeShader == null) {
                // A mid colour of 0 is treated as no mid stop, giving a two-stop start-to-end
                // gradient; with null positions the stops are spaced evenly.
                if (backgroundMidColor == 0) {
                    rangeShader = new LinearGradient(
                            tempRect.left, 0, tempRect.right, 0,
                            new int[]{backgroundStartColor, backgroundEndColor},
                            null,
                            Shader.TileMode.CLAMP
                    );
                } else {
                    rangeShader = new LinearGradient(
                            tempRect.left, 0, tempRect.right, 0,
                            new int[]{backgroundStartColor, backgroundMidColor, backgroundEndColor},
                            null,
                            Shader.TileMode.CLAMP
                    );
                }
            }
            paint.setShader(rangeShader);
        } else {
            paint.setColor(backgroundStartColor);
        }
        // A radius of half the height gives the track fully rounded ends.
        canvas.drawRoundRect(tempRect, tempRect.height() / 2f, tempRect.height() / 2f, paint);
        // Clears the shader so the later setColor fills in drawRange and drawCenterHelp draw flat
        // colours.
        paint.setShader(null);
    }

    /**
     * 进度文字
     */
    private void drawProgressText(Canvas canvas) {

        if (progressTextSize <= 0 || animatedAlpha == 0) {
            return;
        }

        int alpha = (int) (255 * animatedAlpha);
        // Renders the bubble into an offscreen layer so circle and text fade together, e.g.
        // animatedAlpha 0.5 gives alpha 127.
        int saveCount = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), alpha, Canvas.ALL_SAVE_FLAG);
        canvas.save();
        canvas.translate(centerX, progressTextBaseLineY);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();

        // Keeps the bubble inside the view including padding: width 300, no padding and size 40
        // clamp x to the range -130 to 130.
        float x = Math.max(
                -width / 2 + progressTextBackgroundSize / 2 - getPaddingLeft(),
                Math.min(
                        width / 2 - progressTextBackgroundSize / 2 + getPaddingRight(),
                        valueToX(progress)
                )
        );


        // The filled circle is drawn only when no background drawable is set.
        if (progressTextBackground == null) {
            progressTextBackgroundPaint.setStyle(Paint.Style.FILL);
            progressTextBackgroundPaint.setColor(progressTextBackgroundColor);
            canvas.drawCircle(x, 0, progressTextBackgroundSize / 2, progressTextBackgroundPaint);
        }
        // Shows progress rounded to the nearest integer, the same value getProgress returns.
        canvas.drawText(String.valueOf(Math.round(progress)), x, progressTextBaseLine, progressTextPaint);

        canvas.restore();
        // Pops the alpha layer, compositing the bubble onto the view.
        canvas.restoreToCount(saveCount);
    }

    /**
     * 中心进度到当前进度之间涂色
     */
    private void drawRange(Canvas canvas) {

        tempRect.top = -seekBarHeight / 2;
        tempRect.bottom = seekBarHeight / 2;

        // The fill runs from centerProgress toward progress in either direction; when the two are
        // equal the else branch gives a zero-width rectangle.
        if (centerProgress < progress) {
            tempRect.left = valueToX(centerProgress);
            if (centerProgress == min) {
                // valueToX(min) is -(w - t) / 2, so subtracting t / 2 reaches -w / 2, the track's
                // left end: w 400 and t 56 give -172 - 28 = -200.
                tempRect.left -= thumbWidth / 2;
            }
            tempRect.right = valueToX(progress);
        } else {
            tempRect.right = valueToX(centerProgress);
            if (centerProgress == max) {
                // Mirror of the min case: the fill is extended to the track's right end.
                tempRect.right += thumbWidth / 2;
            }
            tempRect.left = valueToX(progress);

        }


        paint.setStyle(Paint.Style.FILL);
        paint.setColor(progressRangeColor);
        canvas.drawRoundRect(tempRect, tempRect.height() / 2f, tempRect.height() / 2f, paint);
    }

    /**
     * 中心帮助点
     */
    private void drawCenterHelp(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(progressCenterHelpColor);
        // Drawn over the range fill; the default colour is fully transparent, so the dot stays
        // invisible until a colour is set.
        canvas.drawCircle(valueToX(centerProgress), 0, centerHelpRadius, paint);
    }

    /**
     * 在进度位置画thumb
     */
    private void drawThumb(Canvas canvas) {
        canvas.save();
        // The thumb's bounds are centred on 0, so this translation centres it on the progress
        // position.
        canvas.translate(valueToX(progress), 0);
        thumb.draw(canvas);
        canvas.restore();
    }

    /**
     * 触摸事件
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        //获取触摸的x，y
        float x = event.getX() - centerX;
        float y = event.getY() - centerY;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false outside the hit area means this view gets no further events for
                // that gesture.
                if (isTouchInside(x, y)) {
                    startDrag(x);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                break;
            case MotionEvent.ACTION_UP:
                // UP moves to the release point and then falls through, so both UP and CANCEL end
                // the touch.
                moveThumb(x);
            case MotionEvent.ACTION_CANCEL:
                stopTouch();
                invalidate();
                break;

        }
        return true;
    }

    /**
     * 拖动
     */
    private void startDrag(float x) {
        startTouch();
        moveThumb(x);
    }

    /**
     * 手指按下
     */
    private void startTouch() {
        // Prevent the Layout container from handling touch events
        getParent().requestDisallowInterceptTouchEvent(true);
        // Fades the bubble in while the finger is down.
        animateAlpha(1);
    }

    /**
     * 手指抬起
     */
    private void stopTouch() {

        // Lets the parent intercept again and fades the bubble out.
        getParent().requestDisallowInterceptTouchEvent(false);
        animateAlpha(0);
    }

    /**
     * 移动图片与进度，x为手指坐标
     */
    private void moveThumb(float x) {

        // Limits x to the track minus half a thumb at each end, the span that valueToX uses for
        // min to max.
        x = Math.max(seekBarRect.left + thumbWidth / 2, Math.min(seekBarRect.right - thumbWidth / 2, x));
        // Progress is stored unrounded, so the listener can fire for small moves that leave
        // getProgress unchanged.
        float progress = xToValue(x);

        if (this.progress == progress) {
            return;
        }
        this.progress = progress;

        if (seekBarChangeListener != null) {
            seekBarChangeListener.onProgressChanged();
        }

        invalidate();
    }

    /**
     * 进度字体动画
     *
     * @param alpha 透明度
     */
    private void animateAlpha(int alpha) {
        //取消动画
        if (alphaAnimator != null && alphaAnimator.isStarted()) {
            alphaAnimator.cancel();
        }

        // Starting from the current animatedAlpha keeps a fade continuous when it reverses midway.
        alphaAnimator = ValueAnimator.ofFloat(animatedAlpha, alpha);
        // Over 200 ms, each frame updates animatedAlpha and redraws, and drawProgressText reads
        // the new value.
        alphaAnimator.setDuration(200)
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        //获取目标，根据目标值得到透明度
                        float value = (float) animation.getAnimatedValue();
                        AdjustSeekBar.this.animatedAlpha = value;
                        invalidate();
                    }
                });
        alphaAnimator.start();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops both animators so their update listeners stop invalidating a detached view.
        if (alphaAnimator != null && alphaAnimator.isStarted()) {
            alphaAnimator.cancel();
        }

        cancelProgressAnimation();
    }

    /**
     * 手指按下时的位置是否有效
     *
     * @param x x坐标值
     * @param y y坐标值
     */
    private boolean isTouchInside(float x, float y) {
        // The track ends get half of max(2 * radius, thumbWidth) as extra reach, e.g. radius 8 and
        // thumb 56 give 28 px; vertically the hit area spans half a thumb above and below the
        // track centre.
        return x >= (seekBarRect.left - Math.max(centerHelpRadius << 1, thumbWidth) / 2)
                && x <= (seekBarRect.right + Math.max(centerHelpRadius << 1, thumbWidth) / 2)
                && y >= -thumbWidth / 2 && y <= thumbWidth / 2;
    }

    private float valueToX(float value) {
        // Maps min to max linearly onto the track minus one thumb, centred on 0: width 400, thumb
        // 56, range 0 to 100 gives a span of 344, so 50 maps to 0 and 0 to -172.
        return (value - min) / (max - min) * (seekBarRect.width() - thumbWidth) - (seekBarRect.width() - thumbWidth) / 2f;
    }

    private float xToValue(float x) {
        // Inverse of valueToX: with the same numbers, x = 0 gives (0 + 172) / 344 * 100 + 0 = 50.
        return (x + (seekBarRect.width() - thumbWidth) / 2f) / (seekBarRect.width() - thumbWidth) * (max - min) + min;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        // Only stores the bound and redraws; progress is left as it is.
        this.min = min;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getProgress() {
        // Rounds the stored float progress, e.g. 49.5 becomes 50.
        return Math.round(progress);
    }

    public void setProgress(int progress) {
        // Sets progress at once, with no animation and without notifying the listener.
        this.progress = progress;
        invalidate();
    }

    public void setProgressAndShowAnim(int progress) {
        animateProgress(progress);
    }

    private void animateProgress(int progress) {
        // A running animation is stopped first, so a new target starts from the current value; if
        // that value already equals the target, nothing more runs.
        cancelProgressAnimation();
        if (this.progress == progress) {
            return;
        }
        // Animates over 200 ms and redraws each frame; the listener is not called.
        progressAnimator = ValueAnimator.ofFloat(this.progress, progress);
        progressAnimator.setDuration(200)
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        AdjustSeekBar.this.progress = (float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
        progressAnimator.start();
    }

    private void cancelProgressAnimation() {
        if (progressAnimator != null && progressAnimator.isStarted()) {
            progressAnimator.cancel();
        }
    }

    public int getCenterProgress() {
        return centerProgress;
    }

    public void setCenterProgress(int centerProgress) {
        // Moves both the centre dot and the point where the range fill starts.
        this.centerProgress = centerProgress;
        invalidate();
    }

    public void setProgressCenterHelpColor(int progressCenterHelpColor) {
        this.progressCenterHelpColor = progressCenterHelpColor;
        invalidate();
    }

    public void setProgressRangeColor(int progressRangeColor) {
        this.progressRangeColor = progressRangeColor;
        invalidate();
    }

    public void setProgressBackgroundColor(int progressBackgroundColor) {
        // Sets all three stops to one colour, which drawSeekBar draws as a flat fill.
        setBackgroundColors(progressBackgroundColor, progressBackgroundColor, progressBackgroundColor);
    }

    private void setBackgroundColors(int progressBackgroundStartColor, int progressBackgroundMidColor, int progressBackgroundEndColor) {
        // Only a real change clears the cached gradient and redraws.
        if (this.backgroundStartColor != progressBackgroundStartColor || this.backgroundMidColor != progressBackgroundMidColor || backgroundEndColor != progressBackgroundEndColor) {
            this.backgroundStartColor = progressBackgroundStartColor;
            this.backgroundMidColor = progressBackgroundMidColor;
            this.backgroundEndColor = progressBackgroundEndColor;
            rangeShader = null;
            invalidate();
        }
    }

    public void setSeekBarMarginTop(int seekBarMarginTop) {
        // A negative value returns to vertical centring.
        this.seekBarMarginTop = seekBarMarginTop;
        invalidate();
    }

    public void setProgressTextBaseLineMarginTop(int progressTextMarginTop) {
        this.progressTextMarginTop = progressTextMarginTop;
        invalidate();
    }

    /**
     * Fired only from touch drags, each time the float progress changes; it passes no value, so
     * read getProgress.
     */
    public interface OnProgressChangeListener {
        void onProgressChanged();
    }

    public void setProgressTextBackgroundColor(int color) {
        this.progressTextBackgroundColor = color;
        invalidate();
    }

}
