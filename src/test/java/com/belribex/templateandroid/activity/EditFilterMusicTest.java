/*
 * Drives the edit screen's filter and music panels against the backend rule, using the base
 * class's helpers to open the screen and pump the main looper. Each test opens a panel and waits
 * until rows from the backend have arrived. It then taps rows or children of rows, saves, and
 * checks the WorkSpace in the intent that starts the save service. The tests cover a filter
 * download that succeeds and one that fails, a music track with clip and volume settings, and
 * collecting music while signed out, which goes through sign-in and then to the backend.
 */
package com.belribex.templateandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaFormat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belribex.template.AdjustValuesFragment;
import com.belribex.template.BelribexApi;
import com.belribex.template.FilterFragment;
import com.belribex.template.FilterItemDelegate;
import com.belribex.template.HttpResponse;
import com.belribex.template.MusicAdapter;
import com.belribex.template.MusicClipFragment;
import com.belribex.template.MusicListFragment;
import com.belribex.template.NetBeanCallback;
import com.belribex.template.PathUtils;
import com.belribex.template.UserSession;
import com.belribex.templateandroid.custom.AdjustSeekBar;
import com.belribex.templateandroid.custom.MusicClipView;
import com.belribex.templateandroid.entity.EditMusicInfo;
import com.belribex.templateandroid.entity.MusicBean;
import com.belribex.templateandroid.entity.MusicCategoryBean;
import com.belribex.templateandroid.entity.NetBean;
import com.belribex.templateandroid.entity.WorkSpace;
import com.videoapp.kuaidou.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The edit screen's filter and music panels, kept in the WorkSpace for the export. */
@RunWith(RobolectricTestRunner.class)
public class EditFilterMusicTest extends EditScreenTestBase {

    private RecyclerView openFilters(TemplateEditActivity activity) throws Exception {
        activity.findViewById(R.id.j3).performClick();
        idle();
        // The panel is looked up with its class name as the fragment tag; if it was added under
        // another tag this returns null, and getView throws.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(FilterFragment.class.getName());
        final RecyclerView list = fragment.getView().findViewById(R.id.fa);
        // The backend's filters replace the placeholders, after the local "origin" entry.
        await(() -> "origin".equals(((FilterItemDelegate) list.getAdapter()).getItem(0).getFilterId()));
        return list;
    }

    @Test
    public void choosingFilterDownloadsItIntoWorkSpace() throws Exception {
        TemplateEditActivity activity = openEditScreen();
        final RecyclerView filters = openFilters(activity);
        final FilterItemDelegate adapter = (FilterItemDelegate) filters.getAdapter();
        // Row 0 is the local "origin" entry, so the first filter from the backend sits at row 1.
        assertEquals("f1", adapter.getItem(1).getFilterId());

        tapRow(filters, 1);
        // Selection is awaited rather than checked at once, because the download completes through
        // callbacks posted to the main looper.
        await(() -> "f1".equals(adapter.selectedFilterId));

        // The downloaded file is named by the filter's first MD5 and is kept in the filter
        // directory.
        assertTrue(new File(PathUtils.getFilterDir(context), adapter.getItem(1).getMd5(0)).isFile());
        WorkSpace workSpace = saveAndGetWorkSpace(activity);
        assertEquals("f1", workSpace.getFilterId());
        // Besides the id, the WorkSpace carries LUT image data for the chosen filter.
        assertNotNull(workSpace.getFilterData().getLutImage());
    }

    @Test
    public void failedFilterDownloadLeavesPreviousChoice() throws Exception {
        TemplateEditActivity activity = openEditScreen();
        final RecyclerView filters = openFilters(activity);
        final FilterItemDelegate adapter = (FilterItemDelegate) filters.getAdapter();
        tapRow(filters, 1);
        await(() -> "f1".equals(adapter.selectedFilterId));

        // With the server stopped, row 2's download must fail; waiting for isDownloading to go
        // true and then false ensures the failure was handled before the checks.
        backend.server().stop();
        tapRow(filters, 2);
        await(() -> adapter.getItem(2).isDownloading());
        await(() -> !adapter.getItem(2).isDownloading());

        // The failed choice changes neither the adapter's selection nor the saved WorkSpace, which
        // both stay on f1.
        assertEquals("f1", adapter.selectedFilterId);
        assertEquals("f1", saveAndGetWorkSpace(activity).getFilterId());
    }

    /** Opens the music panel and returns the list whose first track is musicId, once the backend's arrive. */
    private RecyclerView openMusic(TemplateEditActivity activity, final String musicId) throws Exception {
        activity.findViewById(R.id.j4).performClick();
        idle();
        final Fragment panel = activity.getSupportFragmentManager().findFragmentByTag(MusicListFragment.class.getName());
        // A one-element array lets the lambda pass the found list out, because locals captured by
        // a lambda must be effectively final.
        final RecyclerView[] list = new RecyclerView[1];
        await(() -> {
            for (Fragment page : panel.getChildFragmentManager().getFragments()) {
                // Pages whose views have not been created yet are skipped.
                RecyclerView view = page.getView() == null ? null : (RecyclerView) page.getView().findViewById(R.id.fd);
                // A page counts only once its list is filled and its first track has the wanted
                // id, so the list is not returned while it still shows placeholder or other rows.
                if (view != null && view.getAdapter().getItemCount() > 0
                        && musicId.equals(((MusicAdapter) view.getAdapter()).getItem(0).getMusicId())) {
                    list[0] = view;
                    return true;
                }
            }
            return false;
        });
        return list[0];
    }

    /**
     * Same wait as tapRow but 1200 px tall; it returns a child of the row by id instead of
     * clicking the whole row.
     */
    private static View rowChild(RecyclerView list, int position, int id) throws Exception {
        await(() -> {
            // Measure and layout are repeated on each pass, because rows may arrive between passes
            // and a view holder exists only after a layout.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1200);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void choosingMusicPutsPathClipAndVolumeIntoWorkSpace() throws Exception {
        TemplateEditActivity activity = openEditScreen();
        RecyclerView list = openMusic(activity, "m1");
        final MusicBean track = ((MusicAdapter) list.getAdapter()).getItem(0);
        // The expected file is the music directory plus the track's md5, which is where the
        // download must land for the assertions below.
        final String musicPath = PathUtils.getMusicDir(context) + File.separator + track.md5;
        // A mono 8000 Hz raw track lasting 1,000,000 µs (1 s) with 16 bytes of samples is
        // registered at that path, so the app can read a duration from the file once it exists.
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 8000, 1);
        format.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(musicPath), format, new byte[16]);

        // A tap downloads the track and previews it; "use" then sets it as the video's music.
        rowChild(list, 0, R.id.f6).performClick();
        // Both conditions are needed: the file must be downloaded and the adapter must have
        // selected m1 before jc is clicked.
        await(() -> new File(musicPath).isFile() && "m1".equals(((MusicAdapter) list.getAdapter()).selectedMusicId));
        rowChild(list, 0, R.id.jc).performClick();
        idle();

        // The clip panel's start and range are kept when it is confirmed.
        activity.findViewById(R.id.j2).performClick();
        idle();
        View clipPanel = activity.getSupportFragmentManager().findFragmentByTag(MusicClipFragment.class.getName()).getView();
        MusicClipView clipView = clipPanel.findViewById(R.id.ef);
        clipView.setClipRange(0.5f);
        clipView.setClipStart(0.25f);
        clipPanel.findViewById(R.id.ah).performClick();
        idle();

        // The volume panel's music slider is kept when it is confirmed.
        activity.findViewById(R.id.j7).performClick();
        idle();
        View volumePanel = activity.getSupportFragmentManager().findFragmentByTag(AdjustValuesFragment.class.getName()).getView();
        ((AdjustSeekBar) volumePanel.findViewById(R.id.a5)).setProgress(80);
        volumePanel.findViewById(R.id.ae).performClick();
        idle();

        EditMusicInfo music = saveAndGetWorkSpace(activity).getEditMusicInfo();
        assertEquals(musicPath, music.getMusicPath());
        assertEquals("m1", music.getMusicId());
        // Start 0.25 of the 1,000,000 µs track gives 250,000 µs, and range 0.5 gives a clip of
        // 500,000 µs.
        assertEquals(250_000L, music.getStartClipTime());
        assertEquals(500_000L, music.getClipDuration());
        // Progress 80 on the slider is saved as volume 0.8, that is 80/100; the tolerance absorbs
        // float rounding.
        assertEquals(0.8f, music.getVolume(), 0.0001f);
    }

    @Test
    public void collectingMusicSignedOutGoesThroughSignIn() throws Exception {
        TemplateEditActivity activity = openEditScreen();
        // A track of the second category (the first is the signed-in user's collection).
        RecyclerView list = openMusic(activity, "m2");

        // Clicking ct while signed out shows a dialog instead of collecting, and clicking d7 in it
        // is what completes sign-in.
        rowChild(list, 0, R.id.ct).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        login.findViewById(R.id.d7).performClick();
        await(UserSession::isLoggedIn);

        // Once signed in, the collect goes to the backend under the new sign-in.
        final AtomicReference<Integer> collected = new AtomicReference<>();
        // Each outer pass sends a new getMusic request and pumps the looper up to 20 times, 10 ms
        // apart, for its callback. collected is set only when m2 comes back with isCollect 1, so
        // passes repeat until the backend shows the collect or the 10-second limit of await fails
        // the test.
        await(() -> {
            BelribexApi.getMusic(context, "test", new NetBeanCallback<NetBean<List<MusicCategoryBean>>>() {
                @Override
                public void onSuccessData(HttpResponse<NetBean<List<MusicCategoryBean>>> response,
                                          NetBean<List<MusicCategoryBean>> bean) {
                    for (MusicCategoryBean category : bean.getData()) {
                        for (MusicBean music : category.getMusicList()) {
                            if ("m2".equals(music.getMusicId()) && music.getIsCollect() == 1) {
                                collected.set(1);
                            }
                        }
                    }
                }
            });
            for (int i = 0; i < 20 && collected.get() == null; i++) {
                idle();
                Thread.sleep(10);
            }
            return collected.get() != null;
        });
    }
}
