/*
 * A timeline editor widget that layers a scrolling strip of video frames with any number of range
 * sliders, each kept under a string tag, and draws a playback cursor on top. setTimeRange supplies
 * the total duration and the duration shown by the visible width; these size the strip and convert
 * slider positions and strip scroll offsets into times. Strip scroll events move clip sliders
 * along with the frames, make mask sliders re-report their time span, and report the cursor time
 * to the progress listener. Slider drag callbacks find their entry, convert its range to times,
 * and forward them to the range listener, gated by each entry's active flag and by scrollFinished,
 * which the strip's drag and fling callbacks set and clear. The cursor is either pinned at a fixed
 * x (modes 1 to 3, the strip scrolls under it) or follows currentTime and can be dragged by touch
 * (mode 0).
 */
package com.belribex.templateandroid.custom.videoFrame;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belribex.template.DensityUtils;
import com.belribex.template.FrameStripView;
import com.belribex.template.RangeSliderView;
import com.belribex.template.ResourceIds;
import com.belribex.template.ScrollListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VideoWidgetView extends FrameLayout {
    /**
     * Mask sliders measure their range inside the visible window and add the strip's scroll
     * offset; clip sliders span the whole strip and scroll with it.
     */
    private static final int TYPE_MASK = 1;
    private static final int TYPE_CLIP = 2;

    /**
     * Strip sizing modes read from the styled attributes and applied in applyLayoutMode.
     */
    private static final int LAYOUT_PARENT_WRAP_CONTENT = 0;
    private static final int LAYOUT_BY_WIDTH = 1;
    private static final int LAYOUT_LIST_WRAP_CONTENT = 2;

    /**
     * Set in the strip's onDragStart and cleared in onFlingEnd, so it stays true while the strip
     * is dragged or flinging; it is also passed on as the flag of onProgressChanged during
     * scrolling.
     */
    private boolean scrollFinished; // 用于判断此时是否在滚动
    private OnProgressChangeListener progressListener;
    private int borderHorWidth;
    private int borderVerWidth;
    private int borderColor = -9415937;
    private int cursorColor;
    private float cursorHeight;
    /**
     * 0 makes the cursor follow currentTime and allows dragging it; 1, 2 and 3 pin it at the left
     * edge, centre or right edge, and seeking scrolls the strip instead.
     */
    private int cursorMode;
    /**
     * In the same units as duration; the cursor is drawn only while this lies within 0..duration.
     */
    private long currentTime;
    private float cursorRadius;
    private float cursorWidth;
    private long duration;
    private Paint paint;
    private OnRangeChangeListener rangeChangeListener;
    /**
     * Duration that fits in the visible width; mask entries take it as their endTime and
     * LAYOUT_BY_WIDTH scales the strip by duration / unitDuration.
     */
    private long unitDuration;
    private FrameStripView bitmapScroll; // 帧列表
    /**
     * True from the first ACTION_MOVE of the cursor finger until ACTION_UP or ACTION_CANCEL.
     */
    private boolean dragging;
    private int layoutMode;
    private int maskColor = 1299206911;
    private float minWidth;
    private boolean cursorEnabled;
    private boolean touchEnabled;
    private int activePointerId; // 拖动游标的手指id，按下游标时记录，抬起置为-1
    /**
     * top and bottom are set in onSizeChanged; left and right are recomputed on every draw.
     */
    private RectF cursorRect;
    /**
     * Cursor x when a drag began; the total finger travel since ACTION_DOWN is added to it.
     */
    private float dragStartPosition;
    private float touchDownX;
    private Map<String, WidgetEntry> widgetEntries; // tag和entry的Map

    /**
     * Shared by every slider; each callback looks up the owning entry by view identity and ignores
     * sliders that are not in the map.
     */
    private RangeSliderView.RangeChangeListener sliderListener = new RangeSliderView.RangeChangeListener() {
        public final void onRangeChangeStart(RangeSliderView rangeSliderView) {
            WidgetEntry entry = findEntryByView(rangeSliderView);
            if (entry == null) {
                return;
            }
            switch (entry.type) {
                case TYPE_MASK:
                    // A mask announces the start of an edit only while the strip is not scrolling,
                    // and either type only on the first start before the matching end.
                    if (!scrollFinished && !entry.active) {
                        notifyRangeChanged();
                    }
                    break;
                case TYPE_CLIP:
                    if (!entry.active) {
                        notifyRangeChanged();
                    }
                    break;
            }
            // Stays true until onRangeChangeEnd; onDragStart and onFlingEnd skip active masks.
            entry.active = true;
        }

        public final void onRangeChanged(RangeSliderView rangeSliderView, double d, double endOffset, int mode) {
            WidgetEntry entry = findEntryByView(rangeSliderView);
            if (entry == null) {
                return;
            }
            // For every entry, of either type, left room is d times its mask length and right room
            // is (1 - endOffset) times it; e.g. d 0.2, endOffset 0.9, length 500 give 100 and 50.
            // The smallest left and largest right go to the strip.
            if (entry.type == TYPE_MASK) { // 计算左右可空余的范围
                float leftOverscroll = Float.MAX_VALUE;
                float rightOverscroll = Float.MIN_VALUE;
                for (WidgetEntry e : widgetEntries.values()) {
                    leftOverscroll = (float) Math.min(leftOverscroll, d * ((double) e.view.getMaxMaskLength()));
                    rightOverscroll = (float) Math.max(rightOverscroll, (1.0 - endOffset) * ((double) e.view.getMaxMaskLength()));
                }
                bitmapScroll.setLeftOverscroll(leftOverscroll);
                bitmapScroll.setRightOverscroll(rightOverscroll);
            }
            // Values 1 to 3 pass through and anything else becomes 0 before it is forwarded as the
            // type.
            switch (mode) {
                case 1:
                    mode = 1;
                    break;
                case 2:
                    mode = 2;
                    break;
                case 3:
                    mode = 3;
                    break;
                default:
                    mode = 0;
                    break;
            }
            // Reports the live span under the entry's tag on every change, for clip and mask
            // entries alike.
            notifyEntryRange(entry, mode);
        }

        public final void onRangeChangeEnd(RangeSliderView rangeSliderView, int borderType) {
            WidgetEntry entry = findEntryByView(rangeSliderView);
            if (entry == null) {
                return;
            }
            int offset;
            // Same normalisation as in onRangeChanged: 1 to 3 kept, anything else 0.
            switch (borderType) {
                case 1:
                    offset = 1;
                    break;
                case 2:
                    offset = 2;
                    break;
                case 3:
                    offset = 3;
                    break;
                default:
                    offset = 0;
                    break;
            }
            switch (entry.type) {
                case TYPE_MASK:
                    // Equivalent to not scrolling and active: a mask reports its final range only
                    // for an edit whose start was recorded while the strip was idle.
                    if (!(scrollFinished || !entry.active)) {
                        notifyRange(entry, offset);
                    }
                    break;
                case TYPE_CLIP:
                    if (entry.active) {
                        notifyRange(entry, offset);
                    }
                    break;
            }
            // Cleared for both types, so the next onRangeChangeStart is treated as a new edit.
            entry.active = false;
        }
    };
    /**
     * Empty listener registered on every slider in addEntry.
     */
    private RangeSliderView.BorderClickListener borderClickListener = new RangeSliderView.BorderClickListener() {
    };

    public VideoWidgetView(Context context) {
        this(context, null);
    }

    public VideoWidgetView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    /**
     * Defaults are assigned before initAttributes because several attribute reads use the current
     * field value as their fallback.
     */
    public VideoWidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cursorMode = 0;
        currentTime = 0L;
        cursorEnabled = true;
        cursorRect = new RectF();
        cursorColor = -1;
        touchEnabled = true;
        dragging = false;
        activePointerId = -1;
        widgetEntries = new HashMap<>();
        initAttributes(context, attrs);
    }

    /**
     * Hands out the map this view itself uses, so changes made through it skip addView and
     * removeView; refreshEntryViews re-attaches detached slider views.
     */
    public Map<String, WidgetEntry> getWidgetEntryMap() {
        return widgetEntries;
    }

    private void initAttributes(Context context, AttributeSet attr) {
        // Indices are positions in ResourceIds.Styleable.VideoWidgetView; size fallbacks are given
        // in dp and converted to pixels.
        TypedArray a = context.obtainStyledAttributes(attr, ResourceIds.Styleable.VideoWidgetView);
        layoutMode = a.getInteger(12, LAYOUT_PARENT_WRAP_CONTENT);
        minWidth = a.getDimension(11, 0.0f);
        borderHorWidth = a.getDimensionPixelOffset(1, DensityUtils.dp2px(getContext(), 13.5f));
        borderVerWidth = a.getDimensionPixelOffset(3, DensityUtils.dp2px(getContext(), 1.5f));
        this.borderColor = a.getColor(0, this.borderColor);
        maskColor = a.getColor(2, maskColor);
        cursorMode = a.getInteger(7, cursorMode);
        cursorWidth = a.getDimension(10, DensityUtils.dp2px(getContext(), 5.0f));
        cursorHeight = a.getDimension(6, DensityUtils.dp2px(getContext(), 52.0f));
        cursorRadius = a.getDimension(8, DensityUtils.dp2px(getContext(), 3.0f));
        cursorColor = a.getColor(4, cursorColor);
        cursorEnabled = a.getBoolean(5, cursorEnabled);
        touchEnabled = a.getBoolean(9, touchEnabled);
        a.recycle();
        // Built after the attributes are read so it picks up the styled cursor colour.
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(cursorColor);
        // Needs borderHorWidth and borderVerWidth, which it uses as the strip's padding.
        initBitmapScroll();
        // Clears the ViewGroup default of skipping its own drawing, so invalidate() calls redraw
        // the cursor.
        setWillNotDraw(false);
        setCursorMode(cursorMode);
    }

    /**
     * The strip fills the view, inset by the border widths so frames sit inside the slider
     * borders; being added first, every slider added later draws above it.
     */
    private void initBitmapScroll() {
        bitmapScroll = new FrameStripView(getContext());
        LayoutParams bitmapParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        bitmapScroll.setLayoutParams(bitmapParams);
        bitmapScroll.setPadding(borderHorWidth, borderVerWidth, borderHorWidth, borderVerWidth);
        bitmapScroll.listener = new FrameStripView.StripListener() {
            public final void onDragStart() {
                // Fires onRangeChanged once per idle, inactive mask, all before scrollFinished is
                // raised below.
                for (WidgetEntry e : widgetEntries.values()) {
                    if (e.type != TYPE_MASK || scrollFinished || e.active) {
                        continue;
                    }
                    notifyRangeChanged();
                }
                scrollFinished = true;
                // Pinned-cursor modes report a progress start, since dragging the strip moves the
                // time under the cursor.
                if (cursorMode != 0 && cursorEnabled) {
                    if (progressListener != null) {
                        progressListener.onProgressStart();
                    }
                }
            }

            public final void onWidthChanged() {
                // Clip sliders use the strip's totalWidth as their length, so a width change must
                // re-lay every entry.
                refreshAllEntries();
                invalidate();
            }

            public final void onFlingEnd() {
                // Each inactive mask reports its final range with type 0 once scrolling stops,
                // then scrollFinished is cleared.
                for (WidgetEntry e : widgetEntries.values()) {
                    if (e.type != TYPE_MASK || e.active) {
                        continue;
                    }
                    notifyRange(e, 0);
                }
                scrollFinished = false;
                invalidate();
            }
        };
        bitmapScroll.scrollListener = new ScrollListener() {
            public final void onScrolled(int x, int y) {
                for (WidgetEntry e : widgetEntries.values()) {
                    switch (e.type) {
                        // A mask's time includes the scroll offset, so it re-reports its span on
                        // every scroll.
                        case TYPE_MASK:
                            notifyEntryRange(e, 0);
                            break;
                        case TYPE_CLIP:
                            // Keeps clip sliders aligned with the frames beneath them.
                            e.view.scrollTo(x, y);
                            break;
                    }
                }
                if (cursorMode != 0 && cursorEnabled) {
                    // Scroll offset as a fraction of the strip width times the duration; e.g. x
                    // 500 on a 2000 px strip with duration 10000 gives 2500.
                    long time = (long) ((double) (duration * x) / bitmapScroll.totalWidth);
                    currentTime = time;
                    if (progressListener != null) {
                        progressListener.onProgressChanged(currentTime, scrollFinished);
                    }
                }
                invalidate();
            }
        };
        addView(bitmapScroll);
    }

    /**
     * 创建Mask类型的entry
     */
    public final void addMaskEntry(String tag) {
        // startTime 1000000 becomes the numerator of the minimum range in layoutEntry; endTime is
        // replaced by the current unitDuration there.
        WidgetEntry entry = addEntry(tag, "", 1000000, unitDuration, TYPE_MASK);
        // A new mask covers the whole visible window.
        entry.view.setStartProgress(0.0f);
        entry.view.setEndProgress(1.0f);
        entry.view.setAdjustThumbEnable(true);
        entry.view.setMaskAdjustThumbEnable(false);
    }

    /**
     * Configures listeners and colours, attaches the slider above existing children, stores it
     * under its tag, then sizes it.
     */
    private WidgetEntry addEntry(String tag, String widgetId, long widthStart, long widthEnd, int type) {
        WidgetEntry entry = createEntry(tag, widgetId, widthStart, widthEnd, type);
        RangeSliderView rangeSliderView = entry.view;
        rangeSliderView.setAdjustThumbEnable(true);
        rangeSliderView.setOnRangeChangeListener(sliderListener);
        rangeSliderView.setOnBorderClickListener(borderClickListener);
        rangeSliderView.setBordColor(borderColor);
        rangeSliderView.setMaskColor(maskColor);
        addView(rangeSliderView);
        widgetEntries.put(tag, entry);
        layoutEntry(entry);
        return entry;
    }

    /**
     * The slider fills this view and shares the strip's border widths so their edges line up.
     */
    private WidgetEntry createEntry(String tag, String widgetId, long widthStart, long widthEnd, int type) {
        RangeSliderView rangeSliderView = new RangeSliderView(getContext());
        WidgetEntry entry = new WidgetEntry(tag, widgetId, rangeSliderView, widthStart, widthEnd, type);
        rangeSliderView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rangeSliderView.setBorderHorWidth(borderHorWidth);
        rangeSliderView.setBorderVerWidth(borderVerWidth);
        return entry;
    }

    public final void refreshEntryViews() {
        final int childCount = getChildCount();
        // Walks downward so that removing a child does not shift the indices still to be visited;
        // the strip is not a RangeSliderView and stays.
        for (int i = childCount; i > 0; i--) { // remove all widgetView
            View view = getChildAt(i);
            if (view instanceof RangeSliderView) {
                removeView(view);
            }
        }
        // Any entry whose view is detached is re-added on top, in HashMap order. An entry restored
        // from a clone gets back the range it had when it was cloned.
        for (Map.Entry<String, WidgetEntry> entry1 : widgetEntries.entrySet()) {
            WidgetEntry e = entry1.getValue();
            if (e.view.getParent() == null) {
                addView(e.view);
            }
            // A value of 0 or more marks a pending restore; resetting it to -1 makes the restore
            // apply once.
            if (e.savedStart >= 0) {
                e.view.setStartProgress((float) e.savedStart);
                e.view.setEndProgress((float) e.savedEnd);
                e.savedStart = -1;
            }
        }
    }

    /**
     * Carries no data: it only signals that an edit or scroll has begun.
     */
    private void notifyRangeChanged() {
        OnRangeChangeListener listener = this.rangeChangeListener;
        if (listener != null) {
            listener.onRangeChanged();
        }
    }

    /**
     * Sends the span as start and length, e.g. 2000..3500 is sent as 2000 and 1500.
     */
    private void notifyEntryRange(WidgetEntry entry, int type) {
        OnRangeChangeListener listener = this.rangeChangeListener;
        if (listener == null) {
            return;
        }
        long startTime = getEntryStartTime(entry);
        long endTime = getEntryEndTime(entry);
        listener.onEntryRangeChanged(entry.tag, startTime, endTime - startTime, type);
    }

    /**
     * Same start and length as notifyEntryRange, but without the tag, through onClipRangeChanged.
     */
    private void notifyRange(WidgetEntry entry, int type) {
        OnRangeChangeListener listener = this.rangeChangeListener;
        if (listener == null) {
            return;
        }
        long startTime = getEntryStartTime(entry);
        long endTime = getEntryEndTime(entry);
        listener.onClipRangeChanged(startTime, endTime - startTime, type);
    }

    /**
     * Mask: (mask length × start progress + scroll X) / totalWidth gives a fraction of the whole
     * strip, e.g. (400 × 0.25 + 300) / 2000 = 0.2, so 2000 of 10000. Clip: start progress is
     * already a fraction of duration. Other types give 0.
     */
    private long getEntryStartTime(WidgetEntry entry) {
        RangeSliderView rangeSliderView = entry.view;
        return entry.type == TYPE_MASK ? timeOf((rangeSliderView.getMaxMaskLength() * rangeSliderView.getStartProgress() + bitmapScroll.getScrollX()) / bitmapScroll.totalWidth) : entry.type == TYPE_CLIP ? timeOf(rangeSliderView.getStartProgress()) : 0;
    }

    /**
     * Same as getEntryStartTime, using the end progress.
     */
    private long getEntryEndTime(WidgetEntry entry) {
        RangeSliderView rangeSliderView = entry.view;
        return entry.type == TYPE_MASK ? timeOf((rangeSliderView.getMaxMaskLength() * rangeSliderView.getEndProgress() + bitmapScroll.getScrollX()) / bitmapScroll.totalWidth) : entry.type == TYPE_CLIP ? timeOf(rangeSliderView.getEndProgress()) : 0;
    }

    private long timeOf(double progress) {
        // Rounds to the nearest unit, e.g. 0.12345 × 1000 gives 123.
        return Math.round(progress * duration);
    }

    protected void onSizeChanged(int newW, int newH, int oldW, int oldH) {
        super.onSizeChanged(newW, newH, oldW, oldH);
        RectF rectF = cursorRect;
        // Centres the cursor vertically in the padded area; e.g. height 100, no padding, cursor 52
        // gives top 24 and bottom 76.
        rectF.top = getPaddingTop() + ((newH - getPaddingTop()) - getPaddingBottom()) / 2 - (cursorHeight / 2.0f);
        rectF.bottom = rectF.top + cursorHeight;
        // Width is only known here, so strip width, cursor padding and entry sizes are all
        // recomputed after a resize.
        setCursorMode(cursorMode);
        applyLayoutMode();
        refreshAllEntries();
    }

    private void applyLayoutMode() {
        // Content width minus both borders (the shift doubles borderHorWidth); e.g. 1080 − 0 − 0 −
        // 80 = 1000.
        float maxWidth = (float) ((((getWidth() - getPaddingLeft()) - getPaddingRight()) - (borderHorWidth << 1)));
        switch (layoutMode) {
            case LAYOUT_PARENT_WRAP_CONTENT:// 宽度等于可用宽度
                bitmapScroll.setFixedWidth(maxWidth);
                break;
            case LAYOUT_BY_WIDTH:// 按总时长与可视时长的比例放大宽度
                // e.g. duration 30000 over unitDuration 10000 makes the strip 3000 wide; a
                // duration shorter than the window is clamped to factor 1.
                bitmapScroll.setFixedWidth(maxWidth * Math.max(1.0f, ((float) duration) / ((float) unitDuration)));
                break;
            case LAYOUT_LIST_WRAP_CONTENT:// 按单项宽度
                bitmapScroll.setItemWidth(minWidth);
                break;
        }
        // With a pinned cursor the strip is padded so time 0 and the last time can both be
        // scrolled under the cursor; centre mode at width 1080 gives 540 on each side.
        if (cursorMode != 0) {
            float cursorX = getCursorX(cursorMode);
            bitmapScroll.setPadding(((int) (cursorX - ((float) getPaddingLeft()))), bitmapScroll.getPaddingTop(), (int) (((float) getWidth()) - ((float) getPaddingRight()) - cursorX), bitmapScroll.getPaddingBottom());
        }
    }

    private void refreshAllEntries() {
        for (WidgetEntry entry : widgetEntries.values()) {
            layoutEntry(entry);
        }
    }

    private void layoutEntry(WidgetEntry entry) {
        // Same available width as in applyLayoutMode.
        float maxWidth = ((getWidth() - getPaddingLeft()) - getPaddingRight()) - (borderHorWidth << 1);
        RangeSliderView rangeSliderView = entry.view;
        switch (entry.type) {
            case TYPE_MASK:
                // Mask length is the available width minus the slider's own padding; the minimum
                // range is startTime / unitDuration, e.g. 1000000 / 5000000 = 0.2.
                float maskWidth = maxWidth - rangeSliderView.getPaddingLeft();
                rangeSliderView.setMaxMaskLength(maskWidth - ((float) rangeSliderView.getPaddingRight()));
                entry.endTime = this.unitDuration;
                rangeSliderView.setMaxRange(1.0f);
                rangeSliderView.setMinRange((float) (((double) entry.startTime) / ((double) entry.endTime)));
                break;
            case TYPE_CLIP:
                // Padding follows the strip's padding less the border so the slider track starts
                // where the frames start.
                rangeSliderView.setPadding(bitmapScroll.getPaddingLeft() - borderHorWidth, rangeSliderView.getPaddingTop(), bitmapScroll.getPaddingRight() - borderHorWidth, rangeSliderView.getPaddingBottom());
                rangeSliderView.setMaxMaskLength(bitmapScroll.totalWidth);
                // Range bounds are entry times over the total duration; e.g. endTime 6000 over
                // duration 10000 gives a maximum range of 0.6.
                rangeSliderView.setMaxRange((float) (((double) entry.endTime) / ((double) duration)));
                rangeSliderView.setMinRange((float) (((double) entry.startTime) / ((double) duration)));
                // Applies the current strip scroll so a newly laid-out clip matches the frames.
                rangeSliderView.scrollTo(bitmapScroll.getScrollX(), bitmapScroll.getScrollY());
                break;
        }
    }

    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the cursor appears above the strip and sliders.
        super.dispatchDraw(canvas);
        if (!cursorEnabled) {
            return;
        }
        if (currentTime >= 0 && currentTime <= duration) {
            float x = getCursorX(cursorMode);
            // Skips the cursor when its x falls outside the strip's horizontal extent, e.g. when
            // scrolled away in mode 0.
            if (x >= ((float) getPaddingLeft()) && x <= ((float) getPaddingLeft()) + bitmapScroll.getWidth()) {
                RectF rectF = cursorRect;
                // Centres a rounded bar of cursorWidth on x; vertical bounds come from
                // onSizeChanged.
                rectF.left = x - (cursorWidth / 2.0f);
                rectF.right = (cursorWidth / 2.0f) + x;
                canvas.drawRoundRect(rectF, cursorRadius, cursorRadius, paint);
            }
        }
    }

    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Asked on every event so an enclosing scroller does not take over horizontal drags.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Cursor dragging is handled only in mode 0 with drawing and touch both enabled; otherwise
        // the event goes straight to the children.
        if (!cursorEnabled || !touchEnabled || cursorMode != 0) {
            return super.dispatchTouchEvent(motionEvent);
        }
        switch (motionEvent.getAction()) {
            // ACTION_DOWN: a touch within the cursor's hit zone is claimed here and not passed to
            // the strip or sliders.
            case 0:
                float x = motionEvent.getX();
                motionEvent.getY();
                touchDownX = x;
                if (isTouchOnCursor(x)) {
                    activePointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
                    return true;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Ends tracking only when the lifted finger is the one dragging the cursor.
                if (motionEvent.getPointerId(motionEvent.getActionIndex()) == activePointerId) {
                    activePointerId = -1;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = -1;
                if (dragging) {
                    dragging = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored unless a pointer is tracked and still present in this event.
                if (!(activePointerId == -1 || motionEvent.findPointerIndex(activePointerId) == -1)) {
                    // Measured from the down position, not the previous move; e.g. cursor at 300,
                    // down at 305, now 355 gives delta 50 and target x 350.
                    float delta = motionEvent.getX(motionEvent.findPointerIndex(activePointerId)) - touchDownX;
                    // The first move fixes the starting cursor x and sends onProgressStart once
                    // per drag.
                    if (!dragging) {
                        dragging = true;
                        dragStartPosition = timeToX(currentTime);
                        if (progressListener != null) {
                            progressListener.onProgressStart();
                        }
                    }
                    if (dragging) {
                        long newTime = xToTime(dragStartPosition + delta);
                        // Seeks only on a real change, marking it as user-driven.
                        if (newTime != currentTime) {
                            seekTo(newTime, 0, true);
                        }
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Linear search comparing view identity; returns null for an unknown slider.
     */
    private WidgetEntry findEntryByView(RangeSliderView rangeSliderView) {
        for (Map.Entry<String, WidgetEntry> entry1 : widgetEntries.entrySet()) {
            WidgetEntry e = entry1.getValue();
            if (e.view == rangeSliderView) {
                return e;
            }
        }
        return null;
    }

    private WidgetEntry getEntry(String str) {
        return widgetEntries.get(str);
    }

    private boolean isTouchOnCursor(float x) {
        // Hit zone is 10 dp either side of the cursor; at 3 px per dp that is ±30 px.
        float dp2px = (float) DensityUtils.dp2px(getContext(), 10.0f);
        return x >= timeToX(currentTime) - dp2px && x <= timeToX(currentTime) + dp2px;
    }

    /**
     * Only stores and redraws; strip padding for the mode is set in applyLayoutMode.
     */
    private void setCursorMode(int mode) {
        cursorMode = mode;
        invalidate();
    }

    /**
     * Mode 1: left content edge plus border; 2: middle of the content; 3: right edge minus border;
     * any other value tracks currentTime.
     */
    private float getCursorX(int mode) {
        switch (mode) {
            case 1:
                return (float) (getPaddingLeft() + borderHorWidth);
            case 2:
                return (float) (getPaddingLeft() + ((getWidth() - getPaddingLeft()) - getPaddingRight()) / 2);
            case 3:
                return (float) ((getWidth() - getPaddingRight()) - borderHorWidth);
            default:
                return timeToX(currentTime);
        }
    }

    private float timeToX(long time) {
        // Outer padding + strip padding + time share of the strip width − scroll; e.g. 0 + 40 +
        // 2000 × 2500 / 10000 − 300 = 240.
        return ((float) getPaddingLeft()) + (float) (bitmapScroll.getPaddingLeft() + (double) (bitmapScroll.totalWidth * time) / duration - bitmapScroll.getScrollX());
    }

    private long xToTime(float x) {
        // Inverse of timeToX, clamped to 0..duration; e.g. x 240 gives (240 − 40 + 300) × 10000 /
        // 2000 = 2500.
        long time = (long) ((double) (x - getPaddingLeft() - bitmapScroll.getPaddingLeft() + bitmapScroll.getScrollX()) * duration / bitmapScroll.totalWidth);
        return Math.max(0, Math.min(duration, time));
    }

    /**
     * @param duration     总时长
     * @param unitDuration 可视宽度对应的时长
     */
    public final void setTimeRange(long duration, long unitDuration) {
        // Should run before clip entries are added, since createClipEntry divides their times by
        // duration.
        this.duration = duration;
        this.unitDuration = unitDuration;
        applyLayoutMode();
        refreshAllEntries();
    }

    /**
     * 创建剪辑类型的entry
     *
     * @param tag        entry的tag
     * @param widgetId   物料的ID
     * @param widthStart 开始时间，计算view的startProgress
     * @param widthEnd   结束时间，计算view的endProgress
     * @param duration   最大时长，计算view的最大range
     */
    public final void addClipEntry(String tag, String widgetId, long widthStart, long widthEnd, long duration) {
        // The duration argument becomes the entry's endTime and so its maximum range.
        createClipEntry(tag, widgetId, widthStart, widthEnd, duration);
    }

    private void createClipEntry(String tag, String widgetId, long widthStart, long widthEnd, long max) {
        // startTime 250000 is the numerator of the clip's minimum range in layoutEntry.
        WidgetEntry entry = addEntry(tag, widgetId, 250000, max, TYPE_CLIP);
        entry.view.setAdjustThumbEnable(true);
        // Progress is the time over the total duration; e.g. 2000 of 10000 gives 0.2.
        entry.view.setStartProgress((float) (((double) widthStart) / ((double) duration)));
        entry.view.setEndProgress((float) (((double) widthEnd) / ((double) duration)));
        entry.view.setMaskAdjustThumbEnable(false);
    }

    public final void removeEntry(String tag) {
        // Removes both the map entry and its view; an unknown tag does nothing.
        WidgetEntry entry = widgetEntries.remove(tag);
        if (entry != null) {
            removeView(entry.view);
        }
    }

    public final void setEntryVisible(String label, boolean visible) {
        for (WidgetEntry e : widgetEntries.values()) {
            RangeSliderView rangeSliderView = e.view;
            // Matches by label, not tag, so several entries can change at once; INVISIBLE keeps
            // their layout space.
            if (label.equals(e.label)) {
                rangeSliderView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    public Set<String> getIdSet() {
        // Live key set of the entry map, not a copy.
        return widgetEntries.keySet();
    }

    public final long getStartTime(String tag) {
        WidgetEntry widgetEntry = getEntry(tag);
        // 0 for an unknown tag.
        return widgetEntry != null ? getEntryStartTime(widgetEntry) : 0;
    }

    public final long getDuration(String tag) {
        WidgetEntry widgetEntry = getEntry(tag);
        if (widgetEntry != null) {
            long startTime = getEntryStartTime(widgetEntry);
            // Length is end minus start time; 0 for an unknown tag.
            return getEntryEndTime(widgetEntry) - startTime;
        }
        return 0;
    }

    public final String getEntryLabel(String tag) {
        WidgetEntry widgetEntry = getEntry(tag);
        // Label is kept as Object and cast back; an unknown tag yields an empty string.
        return widgetEntry != null ? (String) widgetEntry.label : "";
    }

    public final boolean isEntryEnabled(String tag) {
        WidgetEntry widgetEntry = getEntry(tag);
        // Reads the slider's own adjust flag; false for an unknown tag.
        return widgetEntry != null && widgetEntry.view.adjustThumbEnabled;
    }

    public final void seekTo(long time, int offset, boolean byUser) {
        // Listener hears the new time first, then the cursor or strip moves.
        this.currentTime = time;
        if (progressListener != null) {
            progressListener.onProgressChanged(currentTime, byUser);
        }
        // Mode 0 only redraws the cursor at the new time; pinned modes scroll the strip so that
        // time sits under the cursor.
        if (cursorMode == 0) {
            invalidate();
        } else if (cursorEnabled) {
            // Pixel offset of the time on the strip; offset 1 rounds up, 2 down, otherwise
            // nearest; e.g. 3333 × 2000 / 10000 = 666.6 gives 667, 666 or 667.
            double d = ((double) ((((float) currentTime) * bitmapScroll.totalWidth))) / ((double) duration);
            int i;
            switch (offset) {
                case 1:
                    i = (int) Math.ceil(d);
                    break;
                case 2:
                    i = (int) Math.floor(d);
                    break;
                default:
                    i = (int) Math.round(d);
                    break;
            }
            bitmapScroll.scrollTo(i, 0);
        }
    }

    public void setBitmapList(List<Bitmap> list) {
        if (bitmapScroll != null) {
            // Frames are drawn by the strip.
            bitmapScroll.setBitmaps(list);
        }
    }

    /**
     * 设置是否绘制游标，同时禁止拖动游标
     */
    public final void setCursorEnable(boolean z) {
        cursorEnabled = z;
        touchEnabled = false;
        invalidate();
    }

    /**
     * 启用指定widget的调整并置于最上层
     *
     * @param id widget id
     */
    public final void setEnableWidgetById(String id) {
        // Unknown ids are ignored.
        WidgetEntry widgetEntry = getEntry(id);
        if (widgetEntry == null) {
            return;
        }
        widgetEntry.view.setAdjustThumbEnable(true);
        // Moving the slider to the end of the child list draws it last and gives it first chance
        // at touches.
        bringChildToFront(widgetEntry.view);
    }

    /**
     * 设置所有widget是否可调整
     *
     * @param isEnable 是否可用
     */
    public void setEnableAllWidget(boolean isEnable) {
        // Applies to every entry of either type.
        for (WidgetEntry entry : widgetEntries.values()) {
            entry.view.setAdjustThumbEnable(isEnable);
        }
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        this.rangeChangeListener = listener;
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.progressListener = listener;
    }

    /**
     * onRangeChanged marks the start of an edit or scroll; onEntryRangeChanged streams a tagged
     * span while it moves; onClipRangeChanged gives the final span. Types are normalised to 0..3.
     */
    public interface OnRangeChangeListener {
        void onRangeChanged();

        void onClipRangeChanged(long startTime, long duration, int type);

        void onEntryRangeChanged(String tag, long startTime, long duration, int type);
    }

    public interface OnProgressChangeListener {
        void onProgressStart();

        /**
         * The flag is scrollFinished when a scroll reports, or byUser when seekTo reports.
         */
        void onProgressChanged(long currentTime, boolean mIsScrolling);
    }

    /**
     * Links a tag and label to one slider view with its type and the time bounds layoutEntry uses.
     */
    public static final class WidgetEntry implements Cloneable {
        /**
         * True between a slider's start and end callbacks.
         */
        private boolean active;
        private String tag;
        /**
         * Holds the widgetId given at creation, matched by setEntryVisible.
         */
        private Object label;
        private RangeSliderView view;
        /**
         * Bounds for the slider range, not its current position: masks start with 1000000 and
         * unitDuration, clips with 250000 and their maximum.
         */
        private long startTime;
        private long endTime;
        private int type; // 是CLIP还是MASK
        /**
         * -1 means nothing to restore; clone() fills it with the slider's current progress.
         */
        private double savedStart = -1;
        private double savedEnd;

        WidgetEntry(String tag, String label, RangeSliderView rangeSliderView, long widthStart, long widthEnd, int type) {
            this.tag = tag;
            this.label = label;
            view = rangeSliderView;
            startTime = widthStart;
            endTime = widthEnd;
            this.type = type;
        }

        /**
         * This is a shallow copy: the clone shares the same slider view as the original, and keeps
         * the slider's range for refreshEntryViews.
         */
        public final Object clone() {
            try {
                // super.clone copies every field, including the tag and type.
                WidgetEntry entry = (WidgetEntry) super.clone();
                entry.view = view;
                entry.savedStart = view.getStartProgress();
                entry.savedEnd = view.getEndProgress();
                return entry;
            } catch (Exception unused) {
                return null;
            }
        }
    }
}
