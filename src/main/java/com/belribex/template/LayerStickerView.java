/*
 * Draws a dashed outline around a sticker layer and a sound on/off button, and keeps the
 * transforms used to place that outline. touchMatrix drives hit-testing through touchPath and
 * touchRegion. The drawScale, angle and drawTrans fields rebuild an outline when updateOutline is
 * asked to scale. Base and content sizes need to be set before the first size change:
 * onSizeChanged centres the base box in the view and rebuilds touchMatrix around that centre, and
 * on its first call only it builds boxPath and fixes the button position. Every outline build
 * overwrites the shared points array that getPoints and getTranslateOffset read.
 */
package com.belribex.template;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.Transform;

/**
 * 贴纸View, 显示边框和音频按钮,保存缩放,平移,旋转矩阵
 */
public final class LayerStickerView extends View {

    private Paint strokePaint;        // 边框画笔
    /**
     * Gap in pixels (7dp) added to the outline's first mapped corner to place the sound button.
     */
    private int handlePadding;
    // 临时的顶点坐标数组
    private float[] tempPoints;

    // 临时的矩阵
    private Matrix tempMatrix;

    // 用户移动的触摸区域
    private Path touchPath;
    // 图层透明度和缩放
    private float layerOpacity, layerScale;
    // 是否需要显示控制边框，false-隐藏，true-显示
    private boolean textLayer;
    // 删除，音频按钮  0,1,2 0:不显示，1:音频可以播放控制按钮，2:音频禁止控制按钮
    private int soundBtnStatus;
    // View的宽高
    private float viewWidth, viewHeight;
    // 边框的宽度和高度
    private float baseWidth, baseHeight;
    // 内容的宽度和高度
    private float contentWidth, contentHeight;
    // 触摸用的矩阵
    private Matrix touchMatrix;
    // 拖拽模式下移动的距离
    private float touchTransX, touchTransY;
    // 拖拽模式下缩放比例
    private float touchScaleX = 1, touchScaleY = 1;
    // 拖拽模式下旋转角度
    private float initAngle;
    // 用户触摸的区域
    private Region touchRegion, clipRegion;
    // 临时的矩形（触摸包围盒使用）
    private RectF tempRect;
    // 适应边框后的内容宽度和高度
    private float fitWidth, fitHeight;
    /**
     * Kept so canScrollHorizontally and getOnTouchListener can read the listener that was set.
     */
    private View.OnTouchListener onTouchListener;
    /**
     * Each is loaded on the first draw of its button state and reused afterwards.
     */
    private Drawable soundOnDrawable, soundOffDrawable;
    /**
     * Makes onSizeChanged build boxPath and place the button only on the first size change; later
     * resizes keep the first outline and button position.
     */
    private boolean initialized;
    /**
     * When true, scaling pivots on the box centre; when false, it pivots on the view origin. Read
     * by onSizeChanged and by buildOutlinePath when scaling.
     */
    private boolean scaleSelfCenter = true;
    /**
     * Button square in view pixels: handleSize is 24dp, handleLeft and handleTop are set in
     * onSizeChanged, and isInHandle tests against the same square.
     */
    private int handleLeft, handleTop, handleSize;
    /**
     * Built once from touchMatrix and stroked only for text layers.
     */
    private Path boxPath; // 方形边框（绘制用）需要随着变换矩阵平移缩放旋转
    // 边框的矩形
    private RectF boundsRect;
    // 边框的顶点坐标数组
    private float[] points;

    // 绘制使用的参数
    private float drawTransX, drawTransY, drawScaleX = 1, drawScaleY = 1, angle;
    // 绘制使用的矩阵
    private Matrix drawMatrix;
    /**
     * The same PointF is returned by every getTranslateOffset call, so a later call overwrites
     * what an earlier caller holds.
     */
    private PointF translateOffset; // 动态调整平移偏移
    /**
     * Only stored and returned here; no drawing or transform in this class reads it.
     */
    private float videoRotation;

    /**
     * End of the constructor chain: the public constructor goes through the byte and char
     * overloads to here, which passes no attributes and style 0, then allocates the reused
     * objects.
     */
    private LayerStickerView(Context context, char c) {
        super(context, null, 0);
        init();
    }

    public LayerStickerView(Context context) {
        this(context, (byte) 0);
    }

    private LayerStickerView(Context context, byte b) {
        this(context, '\0');
    }

    /**
     * Allocates every paint, path, matrix, region and buffer once, so drawing and hit-testing
     * reuse them without allocating.
     */
    private void init() {
        soundBtnStatus = 0;
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dpToPx(1f));
        // Draws 3dp dashes with 3dp gaps, starting at phase 0.
        strokePaint.setPathEffect(new DashPathEffect(new float[]{dpToPx(3f), dpToPx(3f)}, 0));
        strokePaint.setColor(0xff231b80);// 边框颜色

        boxPath = new Path(); // 初始化方形路径
        touchPath = new Path(); // 初始化控制用路径

        drawMatrix = new Matrix();
        touchMatrix = new Matrix();

        touchRegion = new Region();
        clipRegion = new Region();
        tempRect = new RectF();
        boundsRect = new RectF();
        points = new float[8];
        translateOffset = new PointF();

        handleSize = DensityUtils.dpToPx(getContext(), 24);
        handlePadding = DensityUtils.dpToPx(getContext(), 7);

        tempPoints = new float[8];
        tempMatrix = new Matrix();
    }

    public final int getSoundBtnStatus() {
        return soundBtnStatus;
    }

    /**
     * 设置当前删除、音频按钮状态
     *
     * @param status 0：不显示，1:音频可播放，2:音频禁止播放
     */
    public final void setSoundBtnStatus(int status) {
        // No range check: onDraw draws a button only for 1 or 2, so any other value hides it like
        // 0.
        soundBtnStatus = status;
    }

    /**
     * 切换当前删除、音频按钮状态
     */
    public final void toggleSoundBtnStatus() {
        // Swaps between the playable (1) and muted (2) button; 0 or any other value is left
        // unchanged, so a hidden button stays hidden.
        if (soundBtnStatus == 1) {
            soundBtnStatus = 2;
        } else if (soundBtnStatus == 2) {
            soundBtnStatus = 1;
        }
    }

    /**
     * 设置当前框的宽高，可以理解为原画面的宽和高
     */
    public final void setBaseSize(float baseWidth, float baseHeight) {
        this.baseWidth = baseWidth;
        this.baseHeight = baseHeight;
        // A content size not yet set (zero or below) defaults to the base size, which gives
        // updateFitSize the base ratio; a later setContentSize replaces it.
        if (contentWidth <= 0) {
            contentWidth = baseWidth;
        }
        if (contentHeight <= 0) {
            contentHeight = baseHeight;
        }
        updateFitSize();
    }

    /**
     * 设置当前控件显示的内容的宽高
     */
    public final void setContentSize(float contentWidth, float contentHeight) {
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
        updateFitSize();
    }

    // 按内容宽高比计算适应边框后的内容尺寸
    private void updateFitSize() {
        // Scales the content to cover the box: the side that overflows less matches the box, and
        // the other side keeps the content ratio. Example: base 100x100 with content 200x100 gives
        // ratio 2 and 2 > 1, so the fit is 200x100; content 100x200 gives a fit of 100x200. This
        // is float division, so a zero dimension yields infinity or NaN, not an exception.
        float ratio = contentWidth / contentHeight;
        if (contentWidth / baseWidth > contentHeight / baseHeight) {
            fitHeight = baseHeight;
            fitWidth = ratio * fitHeight;
        } else {
            fitWidth = baseWidth;
            fitHeight = fitWidth / ratio;
        }
    }

    /**
     * 设置透明度
     *
     * @param layerOpacity 当前view的透明度，小于等于0时不绘制按钮
     */
    public final void setLayerOpacity(float layerOpacity) {
        this.layerOpacity = layerOpacity;
    }

    /**
     * 设置当前图层的缩放比例
     */
    public final void setLayerScale(float layerScale) {
        this.layerScale = layerScale;
    }

    public final float getVideoRotation() {
        return videoRotation;
    }

    public final void setVideoRotation(float videoRotation) {
        this.videoRotation = videoRotation;
    }

    /**
     * 是否为文字,控制编辑框显示
     *
     * @param textLayer true为文字
     */
    public final void setTextLayer(boolean textLayer) {
        // When true, onDraw strokes the dashed boxPath; the button is drawn either way.
        this.textLayer = textLayer;
    }

    // touchMatrix是用户操作的矩阵
    public final void setTouchMatrixFromTransform(Transform transform) {
        // Applies scale, then rotation, then translation about the origin, and stores the same
        // values. The next onSizeChanged resets this matrix and rebuilds it from the stored
        // values, with its pivots at the box centre.
        touchMatrix.reset();
        touchMatrix.postScale(transform.getScaleX(), transform.getScaleY());
        touchMatrix.postRotate(transform.getRotation()); // 注意角度
        touchMatrix.postTranslate(transform.getTransX(), transform.getTransY());

        touchTransX = transform.getTransX();
        touchTransY = transform.getTransY();
        touchScaleX = transform.getScaleX();
        touchScaleY = transform.getScaleY();
        initAngle = transform.getRotation();
    }

    // 更新变换矩阵
    public final void setDrawMatrixFromTransform(Transform transform) {
        // Uses the same order as the touch matrix. The stored fields are what buildOutlinePath
        // uses when asked to scale, while drawMatrix itself is only handed out by getDrawMatrix.
        drawMatrix.reset();
        drawMatrix.postScale(transform.getScaleX(), transform.getScaleY());
        drawMatrix.postRotate(transform.getRotation()); // 注意角度
        drawMatrix.postTranslate(transform.getTransX(), transform.getTransY());

        drawTransX = transform.getTransX();
        drawTransY = transform.getTransY();
        drawScaleX = transform.getScaleX();
        drawScaleY = transform.getScaleY();
        angle = transform.getRotation();
    }

    // 更新变换矢量
    public final void setDrawScale(float sx, float sy) {
        // Like setAngle and setDrawTranslate, this changes only the stored parameter, not
        // drawMatrix; it takes effect on the next updateOutline call with isScale true.
        drawScaleX = sx;
        drawScaleY = sy;
    }

    public final void setAngle(float a) {
        angle = a;
    }

    public final void setDrawTranslate(float tx, float ty) {
        drawTransX = tx;
        drawTransY = ty;
    }

    public final void setScaleSelfCenter(boolean scaleSelfCenter) {
        this.scaleSelfCenter = scaleSelfCenter;
    }

    // touchRegion用来区分点是否在Sticker上（触摸事件用）
    public final boolean containsPoint(float x, float y) {
        // Rebuilds touchPath and touchRegion from touchMatrix on every call, then tests the point
        // truncated to whole pixels.
        updateTouchRegion();
        return touchRegion.contains((int) x, (int) y);
    }

    public final boolean isInHandle(float x, float y) {
        // Inclusive on all four edges and in plain view coordinates: neither matrix transforms
        // this square.
        boolean inX = x >= handleLeft && x <= (handleLeft + handleSize);
        boolean inY = y >= handleTop && y <= (handleTop + handleSize);
        return inX && inY;
    }

    public final Matrix getTouchMatrix() {
        // Returns the live matrix, so any change a caller makes to it is used by the next
        // containsPoint.
        return this.touchMatrix;
    }

    public final Matrix getDrawMatrix() {
        return this.drawMatrix;
    }

    public final float getInitAngle() {
        return initAngle;
    }

    @Override
    public final void setOnTouchListener(View.OnTouchListener onTouchListener) {
        super.setOnTouchListener(onTouchListener);
        this.onTouchListener = onTouchListener;
    }

    public final View.OnTouchListener getOnTouchListener() {
        return this.onTouchListener;
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 400x400 view with base 200x100 gives the box (100,150)-(300,250) with centre
        // (200,200). The stored touch scale and rotation are applied about that centre (scale
        // about the origin when scaleSelfCenter is false), then the stored translation is added.
        viewWidth = w;
        viewHeight = h;
        RectF fr = computeFitRect(false); // 边框矩形
        float centerX = 0.5f * (fr.left + fr.right); // 中心点X
        float centerY = 0.5f * (fr.top + fr.bottom); // 中心点Y

        touchMatrix.reset();
        if (scaleSelfCenter) {
            // 缩放保持自身中心
            touchMatrix.postScale(touchScaleX, touchScaleY, centerX, centerY);
        } else {
            // 缩放中心点为view原点
            touchMatrix.postScale(touchScaleX, touchScaleY, 0, 0);
        }
        touchMatrix.postRotate(initAngle, centerX, centerY); // 注意角度
        touchMatrix.postTranslate(touchTransX, touchTransY);

        if (!initialized) {
            initialized = true;
            // 内容默认不进行缩放
            buildOutlinePath(boxPath, touchMatrix, false);
            // Places the button handlePadding pixels right of and below where the box's top-left
            // corner maps. Clamping at 0 keeps the button inside the view when that corner is
            // pushed past the left or top edge.
            handleLeft = handlePadding + (int) Math.max(0, points[0]);
            handleTop = handlePadding + (int) Math.max(0, points[1]);
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The outline is stroked only for text layers, and only once onSizeChanged has built a
        // non-empty path.
        if (textLayer) {
            // 画边框
            if (!boxPath.isEmpty()) {
                canvas.drawPath(boxPath, strokePaint);
            }
        }

        // A button needs a positive opacity and a nonzero layer scale; state 0 draws neither
        // drawable.
        if (layerOpacity > 0 && layerScale != 0) {
            // 绘制音频按钮
            if (soundBtnStatus == 1) {
                if (soundOnDrawable == null) {
                    soundOnDrawable = getContext().getResources().getDrawable(R.drawable.fe);
                }
                // This is the same square that isInHandle tests, so the drawn button and its touch
                // area coincide.
                soundOnDrawable.setBounds(handleLeft, handleTop, handleLeft + handleSize, handleTop + handleSize);
                soundOnDrawable.draw(canvas);
            }

            if (soundBtnStatus == 2) {
                if (soundOffDrawable == null) {
                    soundOffDrawable = getContext().getResources().getDrawable(R.drawable.ff);
                }
                soundOffDrawable.setBounds(handleLeft, handleTop, handleLeft + handleSize, handleTop + handleSize);
                soundOffDrawable.draw(canvas);
            }
        }
    }

    @Override
    public final boolean performClick() {
        return super.performClick();
    }

    @Override
    public final boolean canScrollHorizontally(int direction) {
        // Requires a TransformTouchListener set through setOnTouchListener; with no listener, or
        // one of another type, this line throws. Reports horizontal scrollability whenever that
        // listener's touchMode is nonzero.
        TransformTouchListener l = (TransformTouchListener) onTouchListener;
        return l.touchMode != 0;
    }

    // 根据传入的矩阵更新touchPath
    public final void updateOutline(Matrix matrix, boolean isScale) {
        // With isScale true, the given matrix is reset and rebuilt from the draw parameters, so
        // the caller's matrix contents are replaced; with false, it is applied as given.
        buildOutlinePath(touchPath, matrix, isScale);
    }

    /**
     * Maps the four box corners, clockwise from top-left, through the matrix into the shared
     * points array and joins them as a closed quadrilateral. It overwrites points and boundsRect,
     * and getPoints and getTranslateOffset see the change.
     */
    private void buildOutlinePath(Path path, Matrix matrix, boolean isScale) {
        RectF rf = computeFitRect(isScale); // 边框矩形
        // 构建8个浮点数表示的点
        points[0] = rf.left;
        points[1] = rf.top;
        points[2] = rf.right + 0;
        points[3] = rf.top;
        points[4] = rf.right + 0;
        points[5] = rf.bottom + 0;
        points[6] = rf.left;
        points[7] = rf.bottom + 0;

        if (isScale) {
            float centerX = 0.5f * (rf.left + rf.right); // 中心点X
            float centerY = 0.5f * (rf.top + rf.bottom); // 中心点Y

            // Uses the same pivots as onSizeChanged: scale about the fitted rect's centre or the
            // origin, rotate about its centre, then translate.
            matrix.reset();
            if (scaleSelfCenter) {
                matrix.postScale(drawScaleX, drawScaleY, centerX, centerY);
            } else {
                matrix.postScale(drawScaleX, drawScaleY, 0, 0);
            }
            matrix.postRotate(angle, centerX, centerY); // 注意角度
            matrix.postTranslate(drawTransX, drawTransY);
        }
        // 根据矩阵变换顶点
        matrix.mapPoints(points);

        float x0 = points[0];
        float y0 = points[1];
        float x1 = points[2];
        float y1 = points[3];
        float x2 = points[4];
        float y2 = points[5];
        float x3 = points[6];
        float y3 = points[7];

        path.reset();
        path.moveTo(x0, y0);
        path.lineTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
    }

    public final float[] getPoints() {
        return this.points;
    }

    /**
     * Centres the fitted content size (isScale) or the base size in the view. Example: a view 400
     * wide with width 200 gives left 100 and right 300. Returns the shared boundsRect, so each
     * call overwrites the previous result.
     */
    private RectF computeFitRect(boolean isScale) {
        float left = 0;
        float top = 0;
        float right = 0;
        float bottom = 0;

        if (isScale) {
            // 内容居中
            left = (viewWidth - fitWidth) / 2.0f;
            top = (viewHeight - fitHeight) / 2.0f;
            right = left + fitWidth;
            bottom = top + fitHeight;
        } else {
            // 边框居中
            left = (viewWidth - baseWidth) / 2.0f;
            top = (viewHeight - baseHeight) / 2.0f;
            right = left + baseWidth;
            bottom = top + baseHeight;
        }
        this.boundsRect.set(left, top, right, bottom);
        return this.boundsRect;
    }

    // 更新touchRegion触摸区域
    private void updateTouchRegion() {
        buildOutlinePath(touchPath, touchMatrix, false); // 根据touchMatrix更新touchPath
        touchPath.computeBounds(tempRect, true); // 计算边界
        // Region.setPath keeps only the part of the path inside this clip, which here is the
        // path's own bounding box cut to whole pixels.
        clipRegion.set((int) tempRect.left, (int) tempRect.top, (int) tempRect.right, (int) tempRect.bottom);
        touchRegion.setPath(touchPath, clipRegion);
    }

    /**
     * 根据当前边框的顶点，计算使边框贴合View边缘所需的平移距离
     */
    public final PointF getTranslateOffset() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        // Reads corner 0 as left and top, corner 1's x as right and corner 2's y as bottom; these
        // are the box edges when the last built outline has no rotation.
        float left = points[0];
        float top = points[1];
        float right = points[2];
        float bottom = points[5];
        // 默认偏移 0f
        float tx = 0f;
        // X是否需要平移
        if (right < viewWidth) {
            tx = viewWidth - right;
        } else if (left > 0) {
            tx = 0f - left;
        }

        // Y是否需要平移
        float ty = 0f;
        // Same rule vertically, with the bottom edge taking priority over the top.
        if (bottom < viewHeight) {
            ty = viewHeight - bottom;
        } else if (top > 0) {
            ty = 0f - top;
        }

        this.translateOffset.set(tx, ty);
        return this.translateOffset;
    }

    /**
     * Converts float dp to px using the display metrics, for the stroke width and dash lengths.
     */
    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                this.getResources().getDisplayMetrics());
    }

}
