/*
 * Shows a horizontal row of stickers fetched from the server and places a chosen sticker onto the
 * host activity's StickerView. Six placeholder beans with empty ids fill the row until loadData
 * replaces them. A tap checks the five-sticker limit, then either uses the verified material file
 * on disk or downloads it first, and the file's chunks become a still bitmap or a frame animation.
 * setStickerData snapshots the stickers and timeline widget entries; the d4 button writes that
 * snapshot back, while dc keeps current edits, and both drop the snapshot and notify
 * stickerCallback.
 */
package com.belribex.template;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.activity.TemplateEditActivity;
import com.belribex.templateandroid.custom.videoFrame.VideoWidgetView;
import com.belribex.templateandroid.entity.NetBean;
import com.belribex.templateandroid.entity.SequenceBean;
import com.belribex.templateandroid.entity.StickerBean;
import com.belribex.templateandroid.sticker.StickerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickerListFragment extends BaseFragment {

    /**
     * Implemented by the host: onStickerAdded receives the new sticker with its length in
     * microseconds, or 0 for a still image, and onStickersChanged fires after either button ends
     * the editing session.
     */
    public interface StickerCallback {
        void onStickerAdded(Sticker sticker, long duration);
        void onStickersChanged();
    }

    /**
     * Checked for null before each use, so nothing is reported until the host assigns it; a
     * finished download also skips auto-adding while it is null.
     */
    public StickerCallback stickerCallback;
    private StickerDelegate stickerAdapter;
    private StickerView stickerView;
    private VideoWidgetView videoWidgetView;
    /**
     * Snapshot taken by setStickerData and written back by the d4 button; it is null outside a
     * session, which makes the restore step skip itself.
     */
    private List<Sticker> stickers;
    /**
     * Widget entries cloned by setStickerData, keyed the same way as VideoWidgetView's own entry
     * map and restored together with the stickers.
     */
    private Map<String, VideoWidgetView.WidgetEntry> widgetEntries;
    /**
     * Row whose download should add a sticker when it finishes, or -1 for none. Example: tapping
     * row 2 and then row 4 before either file is ready leaves 4 here, so row 2's download only
     * marks its bean downloaded.
     */
    private int pendingPosition = -1;
    /**
     * Stickers added during the current session; emptied by clearState.
     */
    private List<Sticker> addedStickers = new ArrayList<>();

    public static StickerListFragment newInstance() {
        StickerListFragment fragment = new StickerListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.b0, container, false);
        initViews(root);
        loadPlaceholders();
        return root;
    }

    @Override
    protected final void initViews(View root) {
        // The cast needs the fragment to be hosted by TemplateEditActivity, otherwise a
        // ClassCastException is thrown; both views belong to the activity and are only borrowed
        // here.
        stickerView = (((TemplateEditActivity)getActivity()).stickerView);
        videoWidgetView = (((TemplateEditActivity)getActivity()).timelineView);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = v.getId();
                if (i == R.id.d4) {
                    // restore the saved copies of stickers and widget entries
                    if (stickerView != null && stickers != null) {
                        // The view's own list is cleared and refilled in place, then handed back,
                        // so the view ends up holding the snapshot in its saved order.
                        List<Sticker> list = stickerView.getStickers();
                        list.clear();
                        list.addAll(stickers);
                        stickerView.setStickers(list);
                        // The id map is rebuilt from scratch, so stickers added after the snapshot
                        // lose their entries.
                        Map<String, Sticker> map = stickerView.getStickerMap();
                        map.clear();
                        for (Sticker sticker : stickers) {
                            if (sticker instanceof EditableSticker) {
                                EditableSticker editableSticker = (EditableSticker)sticker;
                                editableSticker.updateText();
                                // A sticker counts as modified only if its text after
                                // updateText() differs from its original, so restored stickers
                                // that were never edited are not flagged.
                                editableSticker.textChanged = !editableSticker.text.equals(editableSticker.originalText);
                            }
                            map.put(String.valueOf(sticker.getId()), sticker);
                        }
                    }
                    if (videoWidgetView != null && widgetEntries != null) {
                        Map<String, VideoWidgetView.WidgetEntry> map = videoWidgetView.getWidgetEntryMap();
                        map.clear();
                        // Puts back the clones taken in setStickerData.
                        map.putAll(widgetEntries);
                        videoWidgetView.refreshEntryViews();
                    }
                    // The snapshot is written back before clearState because clearState nulls the
                    // very fields read above.
                    clearState();
                    stickerView.setActive(false);
                    stickerView.setControlsVisible(false, false);
                    if (stickerCallback != null) {
                        stickerCallback.onStickersChanged();
                    }
                    stickerView.setCurrentSticker(null);
                } else if (i == R.id.dc) {
                    clearState();
                    stickerView.setActive(false);
                    stickerView.setControlsVisible(false, false);
                    if (stickerCallback != null) {
                        stickerCallback.onStickersChanged();
                    }
                }
            }
        };

        root.findViewById(R.id.d4).setOnClickListener(clickListener);
        root.findViewById(R.id.dc).setOnClickListener(clickListener);
        ((TextView)root.findViewById(R.id.j_)).setText(getString(R.string.bk));
        initRecyclerView(root);
    }

    /**
     * Empty ids mark these beans as placeholders; isStickerListEmpty and onStickerClicked both
     * treat an empty id that way.
     */
    protected final void loadPlaceholders() {
        for (int i = 0; i < 6; i++) {
            StickerBean stickerBean = new StickerBean();
            stickerBean.setStickerId("");
            stickerBean.setPreview("");
            stickerBean.setName("");
            stickerAdapter.addItem(stickerBean, false);
        }
        stickerAdapter.notifyDataSetChanged();
    }

    @Override
    public final void loadData() {
        BelribexApi.requestStickerList(getActivity(), getClass().getSimpleName(), new NetBeanCallback<NetBean<List<StickerBean>>>() {
            @Override
            public void onSuccessData(HttpResponse<NetBean<List<StickerBean>>> httpError, NetBean<List<StickerBean>> netBean) {
                super.onSuccessData(httpError, netBean);
                // A reply with null data leaves the placeholders in place; an empty list is still
                // passed on to setItems.
                List<StickerBean> stickerBeans = netBean.getData();
                if (stickerBeans == null) {
                    return;
                }
                markDownloaded(stickerBeans);
                // The beans replace the placeholders; they are marked as downloaded first so the
                // rows render with that state.
                stickerAdapter.setItems(stickerBeans, true);
            }

            @Override
            public final void onError(HttpResponse httpError) {
                super.onError(httpError);
                showToast(R.string.cn);
            }
        });
    }

    /**
     * Only the first item's id is checked, so this is true while the row is empty or still shows
     * placeholders, and also for a real list whose first bean lacks an id.
     */
    public final boolean isStickerListEmpty() {
        return stickerAdapter.items.size() <= 0 || TextUtils.isEmpty(stickerAdapter.items.get(0).getStickerId());
    }

    public final void onFragmentPause() {}

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (stickerAdapter == null) {
            return;
        }
        // A reload happens only when the fragment becomes visible while still showing no real
        // data; hiding it or showing a loaded list does nothing.
        if (hidden || !isStickerListEmpty()) {
            return;
        }
        if (canLoadData()) {
            loadData();
        } else if (!AppInitializer.isConnected()) {
            showToast(R.string.cn);
        }
    }

    private void initRecyclerView(View root) {
        RecyclerView recyclerView = (RecyclerView)root.findViewById(R.id.fe);
        // Horizontal, non-reversed layout; item clicks are routed by adapter position to
        // onStickerClicked.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        stickerAdapter = new StickerDelegate(getContext());
        stickerAdapter.onItemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                onStickerClicked(i);
            }
        };
        recyclerView.setAdapter(stickerAdapter);
    }

    /**
     * Checks run in this order: the limit, then the placeholder test, then the disabled flag, so
     * with five drawable stickers even a placeholder tap opens the dialog.
     */
    private void onStickerClicked(int position) {
        int drawableStickerCount = 0;
        // Only DrawableSticker instances count toward the limit; stickers of other types do not
        // use it up.
        for (Sticker sticker : stickerView.getStickers()) {
            if (sticker instanceof DrawableSticker) {
                drawableStickerCount++;
            }
        }
        // no more than five drawable stickers at once
        if (drawableStickerCount >= 5) {
            new AutoDismissDialog(getActivity(), 0).show();
            return;
        }
        StickerBean stickerBean = stickerAdapter.getItem(position);
        if (TextUtils.isEmpty(stickerBean.getStickerId())) {
            return;
        }
        // An enable value of "0" blocks the sticker; a null value lets it through.
        if (stickerBean.getEnable() != null && stickerBean.getEnable().equals("0")) {
            showToast(R.string.da);
            return;
        }
        // Use is reported before the file check, so a sticker that still needs downloading is
        // counted even if that download later fails.
        FilterStatistics.reportUse(getActivity(), stickerBean);
        // Material files are named by the bean's wfMd5 inside the material directory, and the same
        // value is the checksum the file must match.
        String path = PathUtils.getMaterialDir(getActivity());
        path = path.concat(File.separator).concat(stickerBean.wfMd5);
        if (FileVerifier.verifyFile(path, stickerBean.wfMd5)) {
            // A ready file clears any pending download's auto-add, since this tap is now the
            // newest choice.
            pendingPosition = -1;
            addSticker(stickerBean);
        } else {
            downloadSticker(stickerBean, position);
        }
    }

    private void downloadSticker(final StickerBean bean, final int position) {
        // Recorded before the request so onComplete can tell whether this row is still the latest
        // tap.
        pendingPosition = position;
        bean.setDownloading(true);
        stickerAdapter.notifyItemChanged(position);
        BelribexApi.downloadMaterial(getActivity(), bean, getClass().getSimpleName(), 0, new DownloadListener() {
            @Override
            public void onFileReady(File file) {}

            @Override
            public void onComplete(File file) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // If the checksum of the downloaded file does not match, the downloading mark is
                // cleared, no sticker is added and an error message is shown.
                if (FileVerifier.verifyFileHash(file, bean.wfMd5)) {
                    bean.setDownloaded(true);
                    bean.setDownloading(false);
                    stickerAdapter.notifyItemChanged(position);
                    // The sticker is added only if the fragment is alive, no other row was tapped
                    // meanwhile and a callback exists; otherwise the row just shows as downloaded,
                    // ready for the next tap.
                    if (!destroyed && position == pendingPosition && stickerCallback != null) {
                        pendingPosition = -1;
                        addSticker(bean);
                    }
                } else {
                    bean.setDownloading(false);
                    stickerAdapter.notifyItemChanged(position);
                    if (!destroyed) {
                        showToast(R.string.cn);
                    }
                }
            }

            @Override
            public void onFailure(HttpResponse httpError) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                // The row state is reset before the destroyed check; only the toasts are skipped
                // for a destroyed fragment.
                bean.setDownloaded(false);
                bean.setDownloading(false);
                stickerAdapter.notifyItemChanged(position);
                if (destroyed) {
                    return;
                }
                // A 404 gets the same message as a disabled sticker; every other failure,
                // including a null response, gets the generic error.
                if (httpError != null && httpError.getCode() == 404) {
                    showToast(R.string.da);
                    return;
                }
                showToast(R.string.cn);
            }
        });
    }

    /**
     * Checks each non-null bean against its file on disk; a missing or mismatched file leaves the
     * downloaded flag untouched.
     */
    private void markDownloaded(List<StickerBean> beans) {
        for (StickerBean stickerBean : beans) {
            if (stickerBean != null) {
                String path = PathUtils.getMaterialDir(getActivity());
                String szWfMd5 = stickerBean.wfMd5;
                path = path.concat(File.separator).concat(szWfMd5);
                if (FileVerifier.verifyFile(path, stickerBean.wfMd5)) {
                    stickerBean.setDownloaded(true);
                }
            }
        }
    }

    private void addSticker(StickerBean stickerBean) {
        // type 3 stickers are frame sequences
        if (stickerBean.getType() == 3) {
            addSequenceSticker(stickerBean);
        } else {
            addImageSticker(stickerBean);
        }
    }

    private void addSequenceSticker(StickerBean stickerBean) {
        String path = PathUtils.getMaterialDir(getActivity()).concat(File.separator).concat(stickerBean.wfMd5);
        KeyedSearchClient searchClient = new KeyedSearchClient(getActivity());
        try {
            List<SequenceBean> sequenceBeans = new ArrayList<>();
            for (ChunkFile.Chunk chunk : searchClient.readChunks(getActivity(), path)) {
                // Integer division keeps chunk types 300 to 399 as animation frames; all other
                // chunks in the file are ignored.
                if (chunk.type / 100 == 3) {
                    sequenceBeans.add(new SequenceBean(chunk.chunkId, chunk.data));
                }
            }
            // Sorting by chunk id ascending fixes the playback order whatever order readChunks
            // returned them in.
            Collections.sort(sequenceBeans, new Comparator<SequenceBean>() {
                @Override
                public int compare(SequenceBean sequenceBean1, SequenceBean sequenceBean2) {
                    return sequenceBean1.getId() - sequenceBean2.getId();
                }
            });
            float frameRate = stickerBean.getFrame();
            // Per-frame delay in whole milliseconds, truncated: 25 fps gives 40, and 30 fps gives
            // 33 because 33.33 is cut down.
            int duration = (int)((1.0f / frameRate) * 1000f);
            // Each frame gets the same delay, and slot i holds the bytes of the i-th frame after
            // sorting.
            byte[][] byteData = new byte[sequenceBeans.size()][];
            int[] delays = new int[sequenceBeans.size()];
            for (int i = 0; i < sequenceBeans.size(); i++) {
                byteData[i] = sequenceBeans.get(i).getBytes();
                delays[i] = duration;
            }
            ByteMatrixWrapper wrapper = new ByteMatrixWrapper(byteData, delays);
            AnimatedDrawableBase animatedDrawable = new ByteFrameDrawable(wrapper);
            // Making StickerView the drawable callback lets each frame change ask it to redraw.
            animatedDrawable.setCallback(stickerView);
            DrawableSticker sticker = new DrawableSticker(getActivity(), animatedDrawable, stickerBean.getStickerId());
            sticker.stickerBean = stickerBean;
            sticker.setEditable(true);
            stickerView.addSticker(sticker);
            stickerView.setActive(true);
            stickerView.setControlsVisible(true, true);
            addedStickers.add(sticker);
            // Multiplies the per-frame milliseconds by the frame count and then by 1000, which
            // gives microseconds: at 25 fps, 40 ms x 10 frames x 1000 = 400000.
            long totalDuration = duration * delays.length * 1000L;
            if (stickerCallback != null) {
                stickerCallback.onStickerAdded(sticker, totalDuration);
            }
        } catch (IOException e) {
            e.printStackTrace();
            showToast(R.string.cn);
        }
    }

    private void addImageSticker(StickerBean stickerBean) {
        String path = PathUtils.getMaterialDir(getActivity()).concat(File.separator).concat(stickerBean.wfMd5);
        KeyedSearchClient searchClient = new KeyedSearchClient(getActivity());
        try {
            int type = stickerBean.getType();
            // The chunk is looked up by the sticker's own type with index 1.
            ChunkFile.Chunk chunk = searchClient.findChunk(getActivity(), path, type, 1);
            // A missing chunk returns quietly, with no toast and no sticker.
            if (chunk == null) {
                return;
            }
            byte[] data = chunk.data;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            BitmapDrawable drawable = new BitmapDrawable(bitmap);
            DrawableSticker sticker = new DrawableSticker(getActivity(), drawable, stickerBean.getStickerId());
            sticker.stickerBean = stickerBean;
            sticker.setEditable(true);
            stickerView.addSticker(sticker);
            stickerView.setActive(true);
            stickerView.setControlsVisible(true, true);
            addedStickers.add(sticker);
            // Still images report a duration of 0, unlike sequences, which report their total
            // length.
            if (stickerCallback != null) {
                stickerCallback.onStickerAdded(sticker, 0L);
            }
        } catch (IOException e) {
            e.printStackTrace();
            showToast(R.string.cn);
        }
    }

    /**
     * Both arguments must be non-null because they are iterated directly; the stored collections
     * hold what clone() returns for each element rather than the passed objects.
     */
    public final void setStickerData(List<Sticker> stickers, Map<String, VideoWidgetView.WidgetEntry> widgetEntries) {
        // Existing collections are reused and cleared; after clearState has nulled them, fresh
        // ones are created.
        if (this.widgetEntries == null) {
            this.widgetEntries = new HashMap<>();
        } else {
            this.widgetEntries.clear();
        }
        for (Map.Entry<String, VideoWidgetView.WidgetEntry> entry : widgetEntries.entrySet()) {
            this.widgetEntries.put(entry.getKey(), (VideoWidgetView.WidgetEntry)entry.getValue().clone());
        }
        if (this.stickers == null) {
            this.stickers = new ArrayList<>();
        } else {
            this.stickers.clear();
        }
        for (Sticker sticker : stickers) {
            this.stickers.add((Sticker)sticker.clone());
        }
    }

    /**
     * Nulling the fields rather than clearing them is what makes the restore branch in initViews
     * skip itself until setStickerData runs again.
     */
    private void clearState() {
        stickers = null;
        widgetEntries = null;
        addedStickers.clear();
    }
}
