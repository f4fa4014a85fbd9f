/*
 * Tests image and text stickers on the edit screen, built on the shared edit-screen helpers. A
 * sticker and its timeline entry are matched through the sticker's added time, which the timeline
 * uses as a string id. The tests cover adding from the panels, the limit of five stickers, and
 * dragging a range handle through normal touch dispatch. They also cover image file names on save,
 * deleting with the corner icon, cancel restoring the earlier set, the time window hiding a
 * sticker, and editing text with a double tap.
 */
package com.belribex.templateandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.StaticLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belribex.template.AutoDismissDialog;
import com.belribex.template.BaseRecyclerAdapter;
import com.belribex.template.EditableSticker;
import com.belribex.template.InputDialog;
import com.belribex.template.RangeSliderView;
import com.belribex.template.Sticker;
import com.belribex.template.StickerListFragment;
import com.belribex.template.TextStyleFragment;
import com.belribex.templateandroid.entity.StickerBean;
import com.belribex.templateandroid.entity.StickerData;
import com.belribex.templateandroid.entity.TextStyleBean;
import com.belribex.templateandroid.sticker.StickerView;
import com.videoapp.kuaidou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.List;

/** Image and text stickers on the edit screen's view and timeline. */
@RunWith(RobolectricTestRunner.class)
public class EditStickerTest extends EditScreenTestBase {

    /**
     * One helper serves both the sticker panel and the text-style panel: it clicks the given
     * button, finds the fragment by its class name and returns its list once the backend's rows
     * are in.
     */
    private RecyclerView openPanel(TemplateEditActivity activity, int button, Class<? extends Fragment> panel,
                                   int listId) throws Exception {
        activity.findViewById(button).performClick();
        idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(panel.getName());
        final RecyclerView list = fragment.getView().findViewById(listId);
        // The backend's entries replace the placeholders, whose ids are empty.
        await(() -> {
            Object first = ((BaseRecyclerAdapter<?>) list.getAdapter()).getItem(0);
            // The first item is taken as a StickerBean, or else as a TextStyleBean, so a list
            // holding any other type would throw ClassCastException.
            return first instanceof StickerBean ? !((StickerBean) first).getStickerId().isEmpty()
                    : !((TextStyleBean) first).getTextStyleId().isEmpty();
        });
        return list;
    }

    /**
     * Taps row 0 and waits for exactly one more sticker; it returns the sticker at index before,
     * which assumes new stickers are appended at the end.
     */
    private Sticker addStar(TemplateEditActivity activity, RecyclerView stickers) throws Exception {
        final int before = activity.stickerView.getStickers().size();
        tapRow(stickers, 0);
        await(() -> activity.stickerView.getStickers().size() == before + 1);
        return activity.stickerView.getStickers().get(before);
    }

    /**
     * A down and an up at the same point, 20 ms apart, are sent straight to onTouchEvent; this is
     * a tap that skips the parent views' dispatch.
     */
    private static void touch(StickerView view, long downTime, float x, float y) {
        MotionEvent down = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(downTime, downTime + 20, MotionEvent.ACTION_UP, x, y, 0);
        view.onTouchEvent(down);
        view.onTouchEvent(up);
    }

    @Test
    public void imageStickerGoesOnViewAndTimelineAndSixthIsRefused() throws Exception {
        TemplateEditActivity activity = openEditScreen();
        RecyclerView stickers = openPanel(activity, R.id.j5, StickerListFragment.class, R.id.fe);
        for (int i = 0; i < 5; i++) {
            Sticker sticker = addStar(activity, stickers);
            // Each sticker's added time, as a string, must already be an id on the timeline.
            assertTrue(activity.timelineView.getIdSet().contains(String.valueOf(sticker.getAddedTime())));
        }
        assertEquals(5, activity.timelineView.getIdSet().size());

        // A sixth tap is refused: an AutoDismissDialog appears, and both the sticker count and the
        // timeline ids stay at 5.
        tapRow(stickers, 0);
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AutoDismissDialog);
        assertEquals(5, activity.stickerView.getStickers().size());
        assertEquals(5, activity.timelineView.getIdSet().size());
    }

    @Test
    public void rangeHandleDraggedOnTheScreenOverTheOpenPanelMovesTheStickerEnd() throws Exception {
        TemplateEditActivity activity = openEditScreen();
        Sticker sticker = addStar(activity, openPanel(activity, R.id.j5, StickerListFragment.class, R.id.fe));
        String id = String.valueOf(sticker.getAddedTime());
        RangeSliderView slider = null;
        // The loop does not break, so if the timeline holds several RangeSliderViews the last one
        // is used.
        for (int i = 0; i < activity.timelineView.getChildCount(); i++) {
            if (activity.timelineView.getChildAt(i) instanceof RangeSliderView) {
                slider = (RangeSliderView) activity.timelineView.getChildAt(i);
            }
        }

        // The end handle is the border-wide strip right of the window, touched through the window.
        int[] at = new int[2];
        slider.getLocationInWindow(at);
        // Padding plus one border width plus maxMaskLength × endProgress reaches the window's
        // right edge; the extra half border width puts the touch in the middle of the end handle,
        // and subtracting scrollX turns content position into screen position.
        float x = at[0] + slider.getPaddingLeft() + slider.getBorderHorWidth() * 1.5f
                + (float) (slider.getMaxMaskLength() * slider.getEndProgress()) - slider.getScrollX();
        float y = at[1] + slider.getHeight() / 2f;
        View screen = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // The events go to the decor view so they pass through normal dispatch over the open
        // panel, unlike touch(), which calls the view directly.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The handle is dragged 40 px to the right over 50 ms, then released at the new point.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + 40, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + 40, y, 0));
        idle();

        assertEquals(0L, activity.timelineView.getStartTime(id));
        // A new sticker spans 2,000,000 µs (see stickerWindowHidesItOutsideItsTime), so a longer
        // span shows the drag moved the end while the start stayed at 0.
        assertTrue(activity.timelineView.getDuration(id) > 2_000_000L);
        // the label reads the new length in seconds and hundredths
        String seconds = BigDecimal.valueOf(activity.timelineView.getDuration(id), 6).setScale(2, RoundingMode.DOWN).toPlainString();
        String label = ((TextView) activity.findViewById(R.id.iz)).getText().toString();
        assertTrue(label, label.endsWith(seconds));
    }

    @Test
    public void stickersSavedTogetherKeepTheirOwnImageFiles() throws Exception {
        TemplateEditActivity activity = openEditScreen();
        RecyclerView stickers = openPanel(activity, R.id.j5, StickerListFragment.class, R.id.fe);
        addStar(activity, stickers);
        addStar(activity, stickers);

        // Each image is named by its sticker's timeline id, so stickers saved in the same
        // millisecond do not overwrite each other.
        List<StickerData> saved = saveAndGetWorkSpace(activity).getStickerList();
        assertEquals(2, saved.size());
        // The two saved image paths differ, even though both stickers came from the same row.
        assertNotEquals(saved.get(0).getStickerBytes(), saved.get(1).getStickerBytes());
        for (StickerData data : saved) {
            assertTrue(new File(data.getStickerBytes()).getName().startsWith("sticker_" + data.getAddedTime()));
        }
    }

    @Test
    public void deletingStickerRemovesItFromViewAndTimeline() throws Exception {
        TemplateEditActivity activity = openEditScreen();
        Sticker sticker = addStar(activity, openPanel(activity, R.id.j5, StickerListFragment.class, R.id.fe));
        float[] corners = new float[8];
        // The array receives four x/y corner pairs; indices 0 and 1 hold the first corner's
        // coordinates.
        activity.stickerView.getStickerPoints(sticker, corners);

        // The delete icon sits on the top-left corner of the selected sticker.
        touch(activity.stickerView, SystemClock.uptimeMillis(), corners[0], corners[1]);
        idle();

        assertTrue(activity.stickerView.getStickers().isEmpty());
        // Removing the sticker from the view also removes its id from the timeline.
        assertTrue(activity.timelineView.getIdSet().isEmpty());
    }

    @Test
    public void cancelRestoresStickersOfPanelOpening() throws Exception {
        TemplateEditActivity activity = openEditScreen();
        Sticker kept = addStar(activity, openPanel(activity, R.id.j5, StickerListFragment.class, R.id.fe));
        View panel = activity.getSupportFragmentManager().findFragmentByTag(StickerListFragment.class.getName()).getView();
        // Clicking dc closes the panel with the first sticker kept, so it becomes the state that
        // the later cancel restores to.
        panel.findViewById(R.id.dc).performClick();
        idle();

        addStar(activity, openPanel(activity, R.id.j5, StickerListFragment.class, R.id.fe));
        assertEquals(2, activity.stickerView.getStickers().size());
        // Clicking d4 cancels: only the sticker added since the panel reopened is removed from
        // both the view and the timeline.
        panel.findViewById(R.id.d4).performClick();
        idle();

        String id = String.valueOf(kept.getAddedTime());
        assertEquals(1, activity.stickerView.getStickers().size());
        assertEquals(id, String.valueOf(activity.stickerView.getStickers().get(0).getAddedTime()));
        assertEquals(Collections.singleton(id), activity.timelineView.getIdSet());
    }

    @Test
    public void stickerWindowHidesItOutsideItsTime() throws Exception {
        TemplateEditActivity activity = openEditScreen();
        Sticker sticker = addStar(activity, openPanel(activity, R.id.j5, StickerListFragment.class, R.id.fe));
        String id = String.valueOf(sticker.getAddedTime());
        assertEquals(0L, activity.timelineView.getStartTime(id));
        // A new sticker's window runs from 0 to 2,000,000 µs, the first two seconds of the
        // 4-second video.
        assertEquals(2_000_000L, activity.timelineView.getDuration(id));

        // 3 s is outside the window, so the sticker is hidden; 1 s is inside, so it is shown
        // again.
        activity.timelineView.seekTo(3_000_000L, 0, false);
        assertFalse(sticker.isShown());
        activity.timelineView.seekTo(1_000_000L, 0, false);
        assertTrue(sticker.isShown());

        // The window goes to the export with the sticker.
        StickerData data = saveAndGetWorkSpace(activity).getStickerList().get(0);
        // The start and end are saved as microsecond values stored in floats.
        assertEquals(0f, data.getStartProgress(), 0f);
        assertEquals(2_000_000f, data.getEndProgress(), 0f);
    }

    @Test
    public void textStyleWithEditedTextRendersThatText() throws Exception {
        TemplateEditActivity activity = openEditScreen();
        RecyclerView styles = openPanel(activity, R.id.j6, TextStyleFragment.class, R.id.fg);
        tapRow(styles, 0);
        await(() -> activity.stickerView.getStickers().size() == 1);
        EditableSticker sticker = (EditableSticker) activity.stickerView.getStickers().get(0);

        // A double tap opens the text dialog.
        float[] corners = new float[8];
        activity.stickerView.getStickerPoints(sticker, corners);
        // The midpoint of the first and last corner pairs is used as the sticker's centre, so both
        // taps land inside it.
        float x = (corners[0] + corners[6]) / 2;
        float y = (corners[1] + corners[7]) / 2;
        long now = SystemClock.uptimeMillis();
        touch(activity.stickerView, now, x, y);
        // The second tap comes 100 ms after the first, close enough to count as a double tap.
        touch(activity.stickerView, now + 100, x, y);
        idle();
        InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bg)).setText("Hello there");
        dialog.findViewById(R.id.ai).performClick();
        idle();

        assertEquals("Hello there", sticker.text);
        assertTrue(sticker.textChanged);
        // layout is read by reflection to check the text actually laid out for drawing, not only
        // the stored string.
        Field layout = EditableSticker.class.getDeclaredField("layout");
        layout.setAccessible(true);
        assertEquals("Hello there", ((StaticLayout) layout.get(sticker)).getText().toString());
    }
}
