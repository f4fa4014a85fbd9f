/*
 * Draws the selection frame and control icons of a sticker and passes touches on to a StickerView.
 * The owner supplies the corner points, the icon list, an offset and the show flags through
 * setters; draw shifts the canvas by the offset and paints only once readyToShow is set.
 * onTouchEvent rebuilds each event with coordinates moved back by the same offset, so the
 * StickerView receives positions in its own space.
 */
package com.belribex.templateandroid.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.belribex.template.CircleSticker;

import java.util.ArrayList;
import java.util.List;

public class StickerControlView extends View {

    private float density;

    private boolean showBorder;

    private boolean showIcons;

    private boolean readyToShow;

    private boolean textMode;

    private List<CircleSticker> stickerIcons = new ArrayList<>();

    private final Paint paint = new Paint();

    /**
     * Only the first eight values are read, as four x,y corner pairs.
     */
    private float[] bitmapPoints = new float[16];

    /**
     * Position of the sticker space inside this view: added when drawing and subtracted from touch
     * coordinates.
     */
    private Point offset = new Point();

    private StickerView stickerView;

    public StickerControlView(Context context) {
        super(context);
        initPaint();
    }

    public StickerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        density = getResources().getDisplayMetrics().density;
        //抗锯齿
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        // A stroke of 2 dp with a grey glow of half a dp, e.g. 6 px and 1.5 px at density 3.
        paint.setStrokeWidth(2 * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setShadowLayer(density / 2, 0.0f, 0.0f, Color.GRAY);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setReadyToShow(boolean readyToShow) {
        this.readyToShow = readyToShow;
    }

    public void setStickerIcons(List<CircleSticker> stickerIcons) {
        this.stickerIcons = stickerIcons;
    }

    public void setBitmapPoints(float[] bitmapPoints) {
        this.bitmapPoints = bitmapPoints;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    public void setShowIcons(boolean showIcons) {
        this.showIcons = showIcons;
    }

    public final void setOffset(int x, int y) {
        offset.set(x, y);
    }

    public void setTextMode(boolean textMode) {
        this.textMode = textMode;
    }

    public void setStickerView(StickerView stickerView) {
        this.stickerView = stickerView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (stickerView != null) {
            MotionEvent newEvent;
            // With two or more pointers only the first two are copied, each shifted by the offset
            // and marked as a finger.
            if (event.getPointerCount() > 1) {
                MotionEvent.PointerProperties[] pointerPropertiesArray = new MotionEvent.PointerProperties[2];
                MotionEvent.PointerCoords[] pointerCoordsArray = new MotionEvent.PointerCoords[] { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
                event.getPointerCoords(0, pointerCoordsArray[0]);
                event.getPointerCoords(1, pointerCoordsArray[1]);
                pointerCoordsArray[0].x -= offset.x;
                pointerCoordsArray[0].y -= offset.y;
                pointerCoordsArray[1].x -= offset.x;
                pointerCoordsArray[1].y -= offset.y;
                pointerPropertiesArray[0] = new MotionEvent.PointerProperties();
                pointerPropertiesArray[0].id = event.getPointerId(0);
                pointerPropertiesArray[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
                pointerPropertiesArray[1] = new MotionEvent.PointerProperties();
                pointerPropertiesArray[1].id = event.getPointerId(1);
                pointerPropertiesArray[1].toolType = MotionEvent.TOOL_TYPE_FINGER;

                // A pointer change past the two copied here is passed on as a move.
                // The new events are never recycled.
                int action = event.getAction();
                if (event.getActionIndex() > 1) {
                    action = MotionEvent.ACTION_MOVE;
                }
                // Both timestamps are set to now, and meta state, button state, precision and
                // flags are zeroed, so the StickerView sees only the action, pointer IDs and
                // shifted positions.
                newEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        action,
                        2,
                        pointerPropertiesArray,
                        pointerCoordsArray,
                        0, 0,
                        1, 1,
                        0,
                        0,
                        InputDevice.SOURCE_TOUCHSCREEN,
                        0);
            } else {
                // The single-pointer form keeps the action and the shifted position, using the
                // current time for both timestamps.
                newEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        event.getAction(),
                        event.getX() - offset.x,
                        event.getY() - offset.y,
                        0);
            }
            // The StickerView's answer is returned, so it decides whether this view keeps
            // receiving the rest of the gesture.
            return stickerView.onTouchEvent(newEvent);
        }
        // With no StickerView attached, default View handling applies.
        return super.onTouchEvent(event);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (readyToShow) {
            // The translation comes after super.draw, so only the frame and icons are shifted.
            canvas.translate(offset.x, offset.y);

            float x1 = bitmapPoints[0];
            float y1 = bitmapPoints[1];
            float x2 = bitmapPoints[2];
            float y2 = bitmapPoints[3];
            float x3 = bitmapPoints[4];
            float y3 = bitmapPoints[5];
            float x4 = bitmapPoints[6];
            float y4 = bitmapPoints[7];

            //绘制边框
            if (showBorder) {
                // Four edges join corner 1 to 2, 1 to 3, 2 to 4 and 4 to 3, so pairs 1 and 4 are
                // opposite corners and no diagonal is drawn.
                canvas.drawLine(x1, y1, x2, y2, paint);
                canvas.drawLine(x1, y1, x3, y3, paint);
                canvas.drawLine(x2, y2, x4, y4, paint);
                canvas.drawLine(x4, y4, x3, y3, paint);
            }
            //绘制按钮
            if (showIcons) {
                // Icons are drawn with the same frame paint on the translated canvas; outside text
                // mode every icon in the list is drawn.
                for (CircleSticker circleSticker : stickerIcons) {
                    if (textMode) {
                        // 文字模式下只绘制类型0和3的按钮
                        if (circleSticker.stickerType == 0 || circleSticker.stickerType == 3) {
                            circleSticker.drawWithHandle(canvas, paint);
                        }
                    } else {
                        circleSticker.drawWithHandle(canvas, paint);
                    }
                }
            }
        }
    }
}
