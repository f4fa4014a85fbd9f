/*
 * Keeps an ordered list of stickers plus a map from id to sticker, draws them in list order under
 * a displayScale zoom about the view centre, and turns touches into matrix edits. A touch-down
 * first tries the current sticker's icons, then hit-tests stickers from the top. Later moves then
 * drag, scale and rotate about a pivot, or feed the icon's event, each time restarting from
 * downMatrix saved at the down. Each matrix or selection change calls updateControls, which places
 * the icons on the current sticker's corners and passes the corners to the StickerControlView. The
 * steps are also reported to the OnStickerOperationListener when one is set.
 */
package com.belribex.templateandroid.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.belribex.template.CircleSticker;
import com.belribex.template.DeleteIconEvent;
import com.belribex.template.EditableSticker;
import com.belribex.template.Sticker;
import com.belribex.template.StickerIcon;
import com.belribex.template.StickerOperationTouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the image and text stickers over the edit preview: moves them with one finger, zooms and
 * rotates them with two fingers or a zoom icon, and hands icon touches to the icons' events. The
 * border and icons of the current sticker are drawn by the linked StickerControlView.
 */
public class StickerView extends View {
    /**
     * One mode per gesture: DRAG after a down on a sticker, ZOOM_WITH_TWO_FINGER after a second
     * finger lands, ICON after a down on a shown icon; move and up handling branch on it.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM_WITH_TWO_FINGER = 2;
    private static final int MODE_ICON = 3;

    /**
     * May stay null; every call site checks it before calling.
     */
    public OnStickerOperationListener operationListener;
    /**
     * Preview height over the height it has with a panel open; stickers are placed at the latter.
     */
    public float displayScale = 1.0f;

    /**
     * Later entries are drawn over earlier ones, and hit-testing walks from the end, so the
     * top-most sticker wins.
     */
    private final List<Sticker> stickers = new ArrayList<>();
    /**
     * Keyed by String.valueOf(getId()); with two stickers of the same id, the map holds only the
     * later one while both stay in the list.
     */
    private final Map<String, Sticker> stickerMap = new HashMap<>();
    private final List<StickerIcon> icons = new ArrayList<>();
    /**
     * The current sticker's matrix at gesture start; each move resets to it and applies the whole
     * offset since the down, so per-event rounding never adds up.
     */
    private final Matrix downMatrix = new Matrix();
    /**
     * Pivot for zoom and rotation: the two-finger midpoint, or the sticker's centre for an icon
     * gesture.
     */
    private final PointF midPoint = new PointF();
    private final Paint linePaint = new Paint();
    private final int touchSlop;
    private StickerControlView controlView;
    private Sticker currentSticker;
    private StickerIcon currentIcon;
    /**
     * A tap (a down and up without a drag) records the sticker and the up time; a down on the same
     * sticker within the double-tap timeout fires onStickerDoubleTapped.
     */
    private Sticker lastTapped;
    private long lastUpTime;
    private int mode = MODE_NONE;
    private boolean dragStarted;
    private boolean locked;
    /**
     * Gates both icon hits in findIcon and the border and icons shown by the control view.
     */
    private boolean active;
    /**
     * Chooses which stickers can be picked: text mode picks only EditableSticker instances,
     * otherwise only the others.
     */
    private boolean textMode;
    private boolean enableTwoFinger;
    private boolean enableAssistantLine;
    private boolean showBorder;
    private boolean showIcons;
    private int minPadding;
    private float downX;
    private float downY;
    private float oldDistance;
    private float oldRotation;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setStickerControlView(StickerControlView controlView) {
        this.controlView = controlView;
    }

    public OnStickerOperationListener getOnStickerOperationListener() {
        return operationListener;
    }

    /**
     * Fits the sticker at half the size that would fill the view, centred. Example: a 1000x800
     * view and a 400x400 sticker give min(2.5, 2)/2 = 1.0 and an offset of (300, 200). Before
     * layout the scale is 1 and the sticker's centre lands on the view's origin.
     */
    public void addSticker(Sticker sticker) {
        float scale = 1.0f;
        if (getWidth() > 0 && getHeight() > 0) {
            scale = Math.min((float) getWidth() / sticker.getWidth(), (float) getHeight() / sticker.getHeight()) / 2;
        }
        sticker.matrix.setScale(scale, scale);
        sticker.matrix.postTranslate((getWidth() - sticker.getWidth() * scale) / 2, (getHeight() - sticker.getHeight() * scale) / 2);
        putSticker(sticker);
    }

    /**
     * Places the sticker at location, scaled by its scaleFactor (callers pass position 32, "at the
     * given point").
     */
    public void addSticker(Sticker sticker, int position, PointF location) {
        if (location == null) {
            addSticker(sticker);
            return;
        }
        // Scales about the local origin first, so location is where the sticker's top-left point
        // ends up.
        sticker.matrix.setScale(sticker.scaleFactor, sticker.scaleFactor);
        sticker.matrix.postTranslate(location.x, location.y);
        putSticker(sticker);
    }

    /**
     * The new sticker goes on top of the draw order and becomes the current one.
     */
    private void putSticker(Sticker sticker) {
        stickers.add(sticker);
        stickerMap.put(String.valueOf(sticker.getId()), sticker);
        currentSticker = sticker;
        updateControls();
        invalidate();
    }

    public void removeSticker(Sticker sticker) {
        // Null or unknown stickers are ignored, and the listener hears only of real removals.
        if (sticker == null || !stickers.remove(sticker)) {
            return;
        }
        stickerMap.remove(String.valueOf(sticker.getId()));
        if (currentSticker == sticker) {
            currentSticker = null;
        }
        if (operationListener != null) {
            operationListener.onStickerDeleted(this, sticker);
        }
        updateControls();
        invalidate();
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    public void setStickers(List<Sticker> list) {
        // Passing the view's own list skips the copy, because clearing it first would empty it;
        // this lets callers edit getStickers() and then resync the map.
        if (list != stickers) {
            stickers.clear();
            stickers.addAll(list);
        }
        stickerMap.clear();
        for (Sticker sticker : stickers) {
            stickerMap.put(String.valueOf(sticker.getId()), sticker);
        }
        // Clears the selection if the current sticker is no longer among the stickers.
        if (!stickers.contains(currentSticker)) {
            currentSticker = null;
        }
        updateControls();
        invalidate();
    }

    public Map<String, Sticker> getStickerMap() {
        return stickerMap;
    }

    public Sticker findSticker(String id) {
        return stickerMap.get(id);
    }

    public Sticker getCurrentSticker() {
        return currentSticker;
    }

    public void setCurrentSticker(Sticker sticker) {
        currentSticker = sticker;
        updateControls();
        invalidate();
    }

    public void getStickerPoints(Sticker sticker, float[] dst) {
        sticker.getMappedPoints(dst);
    }

    /**
     * Does not call updateControls, so the control view shows the old icons until the next update.
     */
    public void clearIcons() {
        icons.clear();
    }

    public void setIcons(List<StickerIcon> icons) {
        this.icons.clear();
        this.icons.addAll(icons);
        updateControls();
    }

    public void setActive(boolean active) {
        this.active = active;
        updateControls();
    }

    public void showControls(boolean showBorder, boolean showIcons) {
        this.showBorder = showBorder;
        this.showIcons = showIcons;
        updateControls();
    }

    public void setControlsVisible(boolean showBorder, boolean showIcons) {
        showControls(showBorder, showIcons);
    }

    public void setEditing(boolean showBorder, boolean showIcons) {
        showControls(showBorder, showIcons);
    }

    /**
     * While locked, touches fall through to the default View handling and no sticker moves.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setTextMode(boolean textMode) {
        this.textMode = textMode;
        if (controlView != null) {
            controlView.setTextMode(textMode);
        }
    }

    public void setEnableTwoFinger(boolean enableTwoFinger) {
        this.enableTwoFinger = enableTwoFinger;
    }

    public void setEnableAssistantLine(boolean enableAssistantLine) {
        this.enableAssistantLine = enableAssistantLine;
        invalidate();
    }

    /**
     * A dragged sticker's centre stays at least this far inside the view.
     */
    public void setMinPadding(int minPadding) {
        this.minPadding = minPadding;
    }

    /**
     * Size of a user image that the stickers are laid over; 0: they are laid over this view.
     */
    public int getUserImgWidth() {
        return 0;
    }

    public int getUserImgHeigh() {
        return 0;
    }

    /**
     * Zooms and rotates the current sticker around its centre, following the touch from where the
     * gesture started.
     */
    public void handleCurrentStickerTouch(MotionEvent event) {
        if (currentSticker == null) {
            return;
        }
        // Works from the baseline that onTouchDown set for an icon. Example: starting 100 px from
        // the centre at 0° and now 150 px away at 90° gives a scale of 1.5 and a 90° turn.
        float distance = distance(midPoint.x, midPoint.y, event.getX(), event.getY());
        float rotation = rotation(midPoint.x, midPoint.y, event.getX(), event.getY());
        currentSticker.matrix.set(downMatrix);
        // A down exactly on the centre gives a distance of 0; the guard skips scaling instead of
        // dividing by it.
        if (oldDistance > 0) {
            currentSticker.matrix.postScale(distance / oldDistance, distance / oldDistance, midPoint.x, midPoint.y);
        }
        currentSticker.matrix.postRotate(rotation - oldRotation, midPoint.x, midPoint.y);
        updateControls();
        invalidate();
    }

    /**
     * Flips the current sticker horizontally.
     */
    public void applyCurrentStickerAction() {
        if (currentSticker == null) {
            return;
        }
        currentSticker.flipped = !currentSticker.flipped;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger takes over the current sticker unless an icon gesture is
                // running; the baseline is the first two pointers.
                if (enableTwoFinger && currentSticker != null && event.getPointerCount() > 1 && mode != MODE_ICON) {
                    midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    oldDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    oldRotation = rotation(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    downMatrix.set(currentSticker.matrix);
                    // Ends a drag that is under way before reporting the zoom, so the listener
                    // sees the two in order.
                    if (mode == MODE_DRAG && dragStarted && operationListener != null) {
                        operationListener.onStickerDragFinished(this);
                    }
                    mode = MODE_ZOOM_WITH_TWO_FINGER;
                    if (operationListener != null) {
                        operationListener.onStickerZoomStarted(this);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the zoom; the remaining finger does not go on to
                // drag.
                if (mode == MODE_ZOOM_WITH_TWO_FINGER) {
                    mode = MODE_NONE;
                    if (operationListener != null) {
                        operationListener.onStickerZoomFinished(this);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchUp(event);
                break;
            default:
                break;
        }
        // Claims every event so that later events of the gesture reach this view.
        return true;
    }

    private void onTouchDown(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        dragStarted = false;
        if (operationListener != null) {
            operationListener.onTouchDown();
        }
        // findIcon returns non-null only when there is a current sticker, so currentSticker is set
        // in this branch.
        currentIcon = findIcon(downX, downY);
        if (currentIcon != null) {
            mode = MODE_ICON;
            float[] points = new float[8];
            // The average of the first and fourth mapped points serves as the sticker's centre for
            // icon zoom and rotation.
            currentSticker.getMappedPoints(points);
            midPoint.set((points[0] + points[6]) / 2, (points[1] + points[7]) / 2);
            oldDistance = distance(midPoint.x, midPoint.y, downX, downY);
            oldRotation = rotation(midPoint.x, midPoint.y, downX, downY);
            downMatrix.set(currentSticker.matrix);
            // Only icon events that are StickerOperationTouchListener instances are reported as a
            // zoom.
            if (currentIcon.iconEvent instanceof StickerOperationTouchListener && operationListener != null) {
                operationListener.onStickerZoomStarted(this);
            }
            if (currentIcon.iconEvent != null) {
                currentIcon.iconEvent.onTouchDown(this, event);
            }
            return;
        }
        Sticker sticker = findHandlingSticker(downX, downY);
        // A down on empty space clears the selection and tells the listener so.
        currentSticker = sticker;
        if (sticker == null) {
            mode = MODE_NONE;
            if (operationListener != null) {
                operationListener.onStickerSelected(this, null, false);
            }
            updateControls();
            invalidate();
            return;
        }
        mode = MODE_DRAG;
        downMatrix.set(sticker.matrix);
        if (operationListener != null) {
            operationListener.onStickerSelected(this, sticker, true);
            // Compares against the tap recorded by the previous onTouchUp; this runs only when a
            // listener is set.
            if (sticker == lastTapped && event.getEventTime() - lastUpTime < ViewConfiguration.getDoubleTapTimeout()) {
                operationListener.onStickerDoubleTapped(sticker);
            }
        }
        updateControls();
        invalidate();
    }

    private void onTouchMove(MotionEvent event) {
        // Each move is forwarded to the icon event's onTouchDown.
        if (mode == MODE_ICON && currentIcon != null && currentIcon.iconEvent != null) {
            currentIcon.iconEvent.onTouchDown(this, event);
        } else if (mode == MODE_DRAG && currentSticker != null) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            if (!dragStarted) {
                // Until the finger leaves the touch slop on some axis, the sticker stays put and
                // the gesture may still become a tap.
                if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                    return;
                }
                dragStarted = true;
                if (operationListener != null) {
                    operationListener.onStickerDragStarted(this);
                }
            }
            currentSticker.matrix.set(downMatrix);
            currentSticker.matrix.postTranslate(dx, dy);
            // Clamps after each translation, so the centre never passes the minPadding margin.
            keepInside(currentSticker);
        } else if (mode == MODE_ZOOM_WITH_TWO_FINGER && currentSticker != null && event.getPointerCount() > 1) {
            // Same scaling and rotation as handleCurrentStickerTouch, but measured between the two
            // fingers about their starting midpoint.
            float distance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
            float rotation = rotation(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
            currentSticker.matrix.set(downMatrix);
            if (oldDistance > 0) {
                currentSticker.matrix.postScale(distance / oldDistance, distance / oldDistance, midPoint.x, midPoint.y);
            }
            currentSticker.matrix.postRotate(rotation - oldRotation, midPoint.x, midPoint.y);
        } else {
            // Nothing changed, so the controls and redraw are skipped.
            return;
        }
        updateControls();
        invalidate();
    }

    private void onTouchUp(MotionEvent event) {
        // ACTION_CANCEL ends here too, so a cancelled touch that never dragged is recorded as a
        // tap.
        if (mode == MODE_ICON && currentIcon != null && currentIcon.iconEvent != null) {
            currentIcon.iconEvent.onTouchUp(this, event);
        } else if (mode == MODE_DRAG) {
            if (dragStarted) {
                if (operationListener != null) {
                    operationListener.onStickerDragFinished(this);
                }
            } else {
                lastTapped = currentSticker;
                lastUpTime = event.getEventTime();
            }
        }
        // Every gesture ends with no mode and no icon, whatever mode it was in.
        mode = MODE_NONE;
        currentIcon = null;
        updateControls();
        invalidate();
    }

    /**
     * Moves the sticker so that its centre lies in the view inset by minPadding. Example: width
     * 1080, padding 40 and centre x 1100 give a clamp to 1040 and a shift of -60.
     */
    private void keepInside(Sticker sticker) {
        float[] points = new float[8];
        sticker.getMappedPoints(points);
        float centerX = (points[0] + points[6]) / 2;
        float centerY = (points[1] + points[7]) / 2;
        float x = Math.max(minPadding, Math.min(getWidth() - minPadding, centerX));
        float y = Math.max(minPadding, Math.min(getHeight() - minPadding, centerY));
        sticker.matrix.postTranslate(x - centerX, y - centerY);
    }

    private StickerIcon findIcon(float x, float y) {
        if (currentSticker == null || !active || !showIcons) {
            return null;
        }
        for (StickerIcon icon : icons) {
            // In text mode only icons on corner 0 or 3 are usable; icons are tried in list order
            // and the first hit wins.
            if (textMode && icon.stickerType != 0 && icon.stickerType != 3) {
                continue;
            }
            if (icon.contains(x, y)) {
                return icon;
            }
        }
        return null;
    }

    /**
     * The top-most shown sticker under the point, of the kind being edited (text or image).
     */
    private Sticker findHandlingSticker(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            Sticker sticker = stickers.get(i);
            // Hidden stickers and stickers of the other kind are passed over even when they are
            // under the point.
            if (sticker.isShown() && (sticker instanceof EditableSticker) == textMode && sticker.contains(x, y)) {
                return sticker;
            }
        }
        return null;
    }

    private void updateControls() {
        if (controlView == null) {
            return;
        }
        if (currentSticker != null && active) {
            float[] points = new float[8];
            currentSticker.getMappedPoints(points);
            for (StickerIcon icon : icons) {
                // stickerType picks the corner: type 2 puts the icon at points[4], points[5].
                icon.x = points[icon.stickerType * 2];
                icon.y = points[icon.stickerType * 2 + 1];
            }
            controlView.setBitmapPoints(points);
            // Passes a new list, so the control view never holds this.icons itself.
            controlView.setStickerIcons(new ArrayList<CircleSticker>(icons));
            controlView.setShowBorder(showBorder);
            controlView.setShowIcons(showIcons);
        } else {
            controlView.setShowBorder(false);
            controlView.setShowIcons(false);
        }
        controlView.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The scale also applies to the helper lines, all about the view's centre.
        canvas.scale(displayScale, displayScale, getWidth() / 2f, getHeight() / 2f);
        for (Sticker sticker : stickers) {
            if (!sticker.isShown()) {
                continue;
            }
            canvas.save();
            canvas.concat(sticker.matrix);
            if (sticker.flipped) {
                // Mirrors about the sticker's own centre after its matrix, so a flipped sticker
                // stays where it was.
                canvas.scale(-1, 1, sticker.getWidth() / 2f, sticker.getHeight() / 2f);
            }
            sticker.draw(canvas, true);
            canvas.restore();
        }
        // Lines through the view's centre are shown only while a sticker is selected.
        if (enableAssistantLine && currentSticker != null) {
            canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, getHeight(), linePaint);
            canvas.drawLine(0, getHeight() / 2f, getWidth(), getHeight() / 2f, linePaint);
        }
        canvas.restore();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Claiming the stickers' drawables lets their invalidations reach invalidateDrawable.
        for (Sticker sticker : stickers) {
            if (sticker.getDrawable() == who) {
                return true;
            }
        }
        return super.verifyDrawable(who);
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        // Redraws the whole view, since a sticker's drawable bounds are in sticker space rather
        // than view space.
        invalidate();
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    private static float rotation(float x1, float y1, float x2, float y2) {
        // Gives degrees in (-180, 180]; a jump from 170 to -170 gives -340, which postRotate draws
        // the same as +20.
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }

    /**
     * Callbacks for selection, deletion, drag, zoom and double tap; onStickerDeleted is called
     * from removeSticker after the sticker has left the list.
     */
    public interface OnStickerOperationListener {
        void onTouchDown();

        void onStickerSelected(StickerView view, Sticker sticker, boolean selected);

        void onStickerDeleted(StickerView view, Sticker sticker);

        void onStickerDeleteRequested(Sticker sticker, DeleteIconEvent.Callback callback);

        void onStickerDragStarted(StickerView view);

        void onStickerDragFinished(StickerView view);

        void onStickerZoomStarted(StickerView view);

        void onStickerZoomFinished(StickerView view);

        void onStickerDoubleTapped(Sticker sticker);

        void onStickerOperationFinished(StickerView view);
    }
}
