/*
 * Shows a horizontal list of text styles and turns a tapped style into an editable sticker on the
 * host activity's sticker canvas. The list starts with six placeholder items, which loadData
 * replaces with the server list after checking which styles already have verified files on disk. A
 * tap either builds the sticker at once or downloads the style's files and builds it when every
 * file verifies and the tap is still the pending one. setStickerState stores clones of the canvas
 * stickers and timeline entries; one button puts that snapshot back and the other drops it, and
 * both notify the listener.
 */
package com.belribex.template;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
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
import com.belribex.templateandroid.entity.TextStyleBean;
import com.belribex.templateandroid.sticker.StickerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host must be a TemplateEditActivity, because initViews casts getActivity() to it to reach
 * the shared canvas and timeline.
 */
public class TextStyleFragment extends BaseFragment {
    private TextStyleDelegate adapter;
    private StickerView stickerView;
    /**
     * Null when there is no snapshot; setStickerState fills it and clearSavedState nulls it, and
     * the restore branch checks it.
     */
    private List<Sticker> savedStickers;
    /**
     * Stickers created by this fragment since the last clearSavedState; nothing here reads them
     * back.
     */
    private List<Sticker> addedStickers = new ArrayList<>();
    private VideoWidgetView videoWidgetView;
    /**
     * Timeline entries keyed as in the view's own map, held as clones so later edits to the live
     * entries do not reach them.
     */
    private Map<String, VideoWidgetView.WidgetEntry> savedWidgetEntries;

    /**
     * Set by the host; each call site checks it for null first.
     */
    public OnStickerListener listener;
    /**
     * Adapter position whose finishing download should add a sticker, or -1. For example, tapping
     * 3 (not downloaded) sets 3, and then tapping 1 (downloaded) resets it to -1, so when 3
     * finishes only its item is refreshed.
     */
    private int pendingPosition = -1;

    public static TextStyleFragment newInstance() {
        TextStyleFragment fragment = new TextStyleFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // initViews must run before addPlaceholderStyles, since the adapter is created inside
        // initViews.
        View view = inflater.inflate(R.layout.b1, container, false);
        initViews(view);
        addPlaceholderStyles();
        return view;
    }

    @Override
    protected final void initViews(View view) {
        stickerView = ((TemplateEditActivity) getActivity()).stickerView;
        videoWidgetView = ((TemplateEditActivity) getActivity()).timelineView;
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.d4:
                        // Without a snapshot the canvas and the timeline are left as they are.
                        if (stickerView != null && savedStickers != null) {
                            // The canvas's own list is cleared and refilled in place with the
                            // saved clones, then handed back through setStickers.
                            List<Sticker> stickers = stickerView.getStickers();
                            stickers.clear();
                            stickers.addAll(savedStickers);
                            stickerView.setStickers(stickers);

                            // The id map is rebuilt from the snapshot, keyed by
                            // String.valueOf(id); each editable sticker recomputes its text, and
                            // textChanged is set by comparing that text with originalText.
                            Map<String, Sticker> stickerMap = stickerView.getStickerMap();
                            stickerMap.clear();
                            for (Sticker sticker : savedStickers) {
                                if (sticker instanceof EditableSticker) {
                                    EditableSticker editableSticker = (EditableSticker) sticker;
                                    editableSticker.updateText();
                                    editableSticker.textChanged = !editableSticker.text.equals(editableSticker.originalText);
                                }
                                stickerMap.put(String.valueOf(sticker.getId()), sticker);
                            }
                        }
                        // The timeline map's contents are swapped for the saved entries and the
                        // entry views are redrawn.
                        if (videoWidgetView != null && savedWidgetEntries != null) {
                            Map<String, VideoWidgetView.WidgetEntry> entryMap = videoWidgetView.getWidgetEntryMap();
                            entryMap.clear();
                            entryMap.putAll(savedWidgetEntries);
                            videoWidgetView.refreshEntryViews();
                        }
                        // The snapshot is used up here, so pressing this button again without a
                        // new setStickerState changes nothing on the canvas or timeline.
                        clearSavedState();
                        stickerView.setActive(false);
                        stickerView.setEditing(false, false);
                        if (TextStyleFragment.this.listener != null) {
                            TextStyleFragment.this.listener.onStickersChanged();
                        }
                        // Only the restore path clears the current sticker; the other button
                        // leaves the selection as it is.
                        stickerView.setCurrentSticker(null);
                        break;
                    // Keeps the current edits and only discards the snapshot.
                    case R.id.dc:
                        clearSavedState();
                        stickerView.setActive(false);
                        stickerView.setEditing(false, false);
                        if (TextStyleFragment.this.listener != null) {
                            TextStyleFragment.this.listener.onStickersChanged();
                        }
                        break;
                }
            }
        };
        view.findViewById(R.id.d4).setOnClickListener(listener);
        view.findViewById(R.id.dc).setOnClickListener(listener);

        TextView tvTitle = (TextView) view.findViewById(R.id.j_);
        tvTitle.setText(getString(R.string.bl));

        initRecyclerView(view);
    }

    /**
     * Items with an empty style id act as placeholders: onStyleClicked ignores taps on them and
     * isStyleListEmpty treats them as "not loaded yet". The adapter is notified once, after all
     * six are added.
     */
    protected final void addPlaceholderStyles() {
        for (int i = 0; i < 6; i++) {
            TextStyleBean bean = new TextStyleBean();
            bean.setTextStyleId("");
            bean.setPreview("");
            bean.setName("");
            adapter.addItem(bean, false);
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    public final void loadData() {
        // The request is tagged with this class's simple name. A null data list leaves the current
        // items unchanged; otherwise local files are checked first so items already show as
        // downloaded when setItems replaces the list.
        BelribexApi.getTextStyle(getActivity(), getClass().getSimpleName(), new NetBeanCallback<NetBean<List<TextStyleBean>>>() {

            @Override
            public void onSuccessData(HttpResponse<NetBean<List<TextStyleBean>>> data, NetBean<List<TextStyleBean>> bean) {
                super.onSuccessData(data, bean);
                List<TextStyleBean> list = bean.getData();
                if (list == null) {
                    return;
                }
                markDownloadedStyles(list);
                adapter.setItems(list, true);
            }

            @Override
            public void onError(HttpResponse error) {
                super.onError(error);
                showMessage(R.string.cn);
            }
        });
    }

    /**
     * True when there are no items or the first one still has an empty id, i.e. only placeholders
     * are present.
     */
    public final boolean isStyleListEmpty() {
        return adapter.items.size() <= 0
                || TextUtils.isEmpty(adapter.items.get(0).getTextStyleId());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (adapter == null) {
            return;
        }
        // The list is reloaded each time the fragment is shown while still holding placeholders.
        // Without a network, the message appears only if AppInitializer.isConnected() also reports
        // false.
        if (!hidden && isStyleListEmpty()) {
            if (isNetworkConnected()) {
                loadData();
            } else if (!AppInitializer.isConnected()) {
                showMessage(R.string.cn);
            }
        }
    }

    private void initRecyclerView(View view) {
        RecyclerView rvTextStyle = (RecyclerView) view.findViewById(R.id.fg);
        rvTextStyle.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        // The adapter is created here, so it is null until the view has been built;
        // onHiddenChanged checks for that.
        adapter = new TextStyleDelegate(getContext());
        adapter.onItemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                onStyleClicked(position);
            }
        };
        rvTextStyle.setAdapter(adapter);
    }

    /**
     * The text-sticker count is checked before the placeholder check, so a placeholder tap with
     * five text stickers on the canvas still shows the dialog.
     */
    private void onStyleClicked(int position) {
        int size = 0;
        for (Sticker sticker : stickerView.getStickers()) {
            if (sticker instanceof EditableSticker) {
                size++;
            }
        }
        // At most five text stickers may be on the canvas
        if (size >= 5) {
            new AutoDismissDialog(getActivity(), 1).show();
            return;
        }
        // A placeholder item (empty id) does nothing.
        TextStyleBean bean = adapter.getItem(position);
        if (TextUtils.isEmpty(bean.getTextStyleId())) {
            return;
        }
        // A style is blocked only when enable is exactly "0"; a null value lets it through.
        if (bean.getEnable() != null && bean.getEnable().equals("0")) {
            showMessage(R.string.da);
            return;
        }
        // Use is reported before the download check, so a tap is counted even if its download
        // later fails.
        FilterStatistics.reportUse(getActivity(), bean);
        if (isStyleDownloaded(bean)) {
            pendingPosition = -1;
            notifyStyleReady(bean);
        } else {
            downloadStyle(bean, position);
        }
    }

    /**
     * A style is usable only when its files, index 0 and the font at index 1 if it has one, exist
     * under their save paths with names from getMd5 and match the checksums from getMd52.
     */
    private boolean isStyleDownloaded(TextStyleBean bean) {
        // Example: with an empty URL at index 1, subIsOk starts true and only the main file
        // decides the result.
        String savePath = bean.getSavePath(getActivity(), 0);
        String mainPath = savePath.concat(File.separator).concat(bean.getMd5(TextStyleBean.DOWNLOAD_TYPE_WF));
        boolean mainIsOk = FileVerifier.verifyFile(mainPath, bean.getMd52(TextStyleBean.DOWNLOAD_TYPE_WF));
        boolean subIsOk = TextUtils.isEmpty(bean.getUrl(1));
        if (!subIsOk) {
            savePath = bean.getSavePath(getActivity(), 1);
            String subPath = savePath.concat(File.separator).concat(bean.getMd5(TextStyleBean.DOWNLOAD_TYPE_FONT));
            subIsOk = FileVerifier.verifyFile(subPath, bean.getMd52(TextStyleBean.DOWNLOAD_TYPE_FONT));
        }
        return mainIsOk && subIsOk;
    }

    private void notifyStyleReady(TextStyleBean bean) {
        Sticker sticker = createSticker(bean);
        if (listener != null) {
            listener.onStickerCreated(sticker);
        }
    }

    private Sticker createSticker(TextStyleBean bean) {
        // Reads two chunks of the main style file through KeyedSearchClient: the call with
        // arguments 1, 1 gives the name string and the call with 2, 1 gives the icon bytes. The
        // local variable stickerView shadows the field, so the canvas is always reached as
        // this.stickerView.
        KeyedSearchClient client = new KeyedSearchClient(getActivity());
        Sticker stickerView = null;
        try {
            String name = new String(client.findChunk(getActivity(), bean.getSavePath(getActivity(), 0)
                    + "/" + bean.getMd5(TextStyleBean.DOWNLOAD_TYPE_WF), 1, 1).data);
            byte[] icon = client.findChunk(getActivity(), bean.getSavePath(getActivity(), 0)
                    + "/" + bean.getMd5(TextStyleBean.DOWNLOAD_TYPE_WF), 2, 1).data;
            // An empty name skips creation, and null is returned to notifyStyleReady and passed on
            // to the listener.
            if (!TextUtils.isEmpty(name)) {
                // The font path is built from the font directory and the style's font md5, or is
                // null when that md5 is empty.
                String fontPath = TextUtils.isEmpty(bean.getFontMd5()) ? null : PathUtils.getFontDir(getActivity()) + "/" + bean.getFontMd5();
                BitmapDrawable drawable = null;
                if (icon != null) {
                    // The icon is decoded and given the screen density, so the drawable is sized
                    // for the display rather than at the bitmap's default density.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.length);
                    drawable = new BitmapDrawable(bitmap);
                    drawable.setTargetDensity(getActivity().getResources().getDisplayMetrics().densityDpi);
                }
                PointF point = new PointF();
                // The same PointF goes to the helper and to addSticker.
                EditableSticker sticker = TextStickerHelper.createTemplateSticker(getActivity(), name, drawable, fontPath, this.stickerView, point, bean.getTextStyleId());
                // On success the canvas is switched to active editing and the sticker is recorded
                // in addedStickers.
                if (sticker != null) {
                    sticker.setEditable(true);
                    this.stickerView.addSticker(sticker, 32, point);
                    this.stickerView.setActive(true);
                    this.stickerView.setEditing(true, true);
                    addedStickers.add(sticker);
                    stickerView = sticker;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showMessage(R.string.cn);
        }
        return stickerView;
    }

    private void downloadStyle(final TextStyleBean bean, final int position) {
        pendingPosition = position;
        bean.setDownloading(true);
        adapter.notifyItemChanged(position);
        // Counts down as each style file (the font only if the style has one) is downloaded and
        // verified; -1 once one fails. The callbacks come on the main thread.
        final int count = TextUtils.isEmpty(bean.getUrl(1)) ? 1 : 2;
        // A one-element array lets the anonymous callbacks change the counter. Example with a
        // font: 2 goes to 1 after the first verified file, and the method returns; 1 goes to 0
        // after the second, and the style completes.
        final int[] remaining = {count};
        for (int i = 0; i < count; i++) {
            final int index = i;
            // Each file is requested by its index, and all requests are started before any
            // completes.
            BelribexApi.downloadFile(getActivity(), bean, getClass().getSimpleName(), i, new DownloadListener() {

                @Override
                public void onFailure(HttpResponse error) {
                    // The counter is set to -1 before the activity check, so a later onComplete
                    // for the other file stops even when the activity is gone.
                    remaining[0] = -1;
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    bean.setDownloading(false);
                    bean.setDownloaded(false);
                    adapter.notifyItemChanged(position);
                    if (!TextStyleFragment.this.destroyed) {
                        // A 404 shows the same message as a disabled style; any other failure
                        // shows the network message.
                        if (error != null && error.getCode() == 404) {
                            showMessage(R.string.da);
                        } else {
                            showMessage(R.string.cn);
                        }
                    }
                }

                @Override
                public void onComplete(File file) {
                    // The other file failed or was rejected; this file alone cannot complete the
                    // style.
                    if (remaining[0] < 0) {
                        return;
                    }
                    // After the fragment is destroyed no sticker should be created.
                    if (TextStyleFragment.this.destroyed || getActivity() == null) {
                        remaining[0] = -1;
                        refreshStyleState(bean, position);
                        return;
                    }
                    // Only a file whose checksum matches the expected value for its index counts.
                    if (!FileVerifier.verifyFileHash(file, bean.getMd52(index))) {
                        remaining[0] = -1;
                        refreshStyleState(bean, position);
                        return;
                    }
                    // The decrement happens only after verification, so the counter reaches 0 only
                    // when every file has passed its checksum.
                    if (--remaining[0] > 0) {
                        return;
                    }
                    bean.setDownloading(false);
                    bean.setDownloaded(true);
                    adapter.notifyItemChanged(position);
                    // A sticker is created only if no other tap has replaced this position since
                    // the download started.
                    if (position == pendingPosition) {
                        pendingPosition = -1;
                        notifyStyleReady(bean);
                    }
                }
            });
        }
    }

    /**
     * Runs on the UI thread and recomputes the downloaded flag from disk, since the files may have
     * been verified earlier even though this download was rejected.
     */
    private void refreshStyleState(final TextStyleBean bean, final int position) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bean.setDownloading(false);
                bean.setDownloaded(isStyleDownloaded(bean));
                adapter.notifyItemChanged(position);
            }
        });
    }

    /**
     * Null entries are skipped. The flag is only ever set to true here, so an item never loses a
     * downloaded mark through this method.
     */
    private void markDownloadedStyles(List<TextStyleBean> list) {
        for (TextStyleBean bean : list) {
            if (bean == null) {
                continue;
            }
            if (isStyleDownloaded(bean)) {
                bean.setDownloaded(true);
            }
        }
    }

    /**
     * Must be called before editing for the restore button to have anything to put back. The
     * existing containers are reused and cleared, and clone() results are stored instead of the
     * live stickers and entries.
     */
    public final void setStickerState(List<Sticker> stickers, Map<String, VideoWidgetView.WidgetEntry> entryMap) {
        if (savedWidgetEntries == null) {
            savedWidgetEntries = new HashMap<>();
        } else {
            savedWidgetEntries.clear();
        }
        for (Map.Entry<String, VideoWidgetView.WidgetEntry> entry : entryMap.entrySet()) {
            savedWidgetEntries.put(entry.getKey(), (VideoWidgetView.WidgetEntry) entry.getValue().clone());
        }
        if (savedStickers == null) {
            savedStickers = new ArrayList<>();
        } else {
            savedStickers.clear();
        }
        for (Sticker sticker : stickers) {
            savedStickers.add((Sticker) sticker.clone());
        }
    }

    /**
     * Drops both snapshots and forgets the added stickers; the stickers themselves stay on the
     * canvas.
     */
    private void clearSavedState() {
        savedStickers = null;
        savedWidgetEntries = null;
        addedStickers.clear();
    }

    public final void onRefresh() {
    }

    /**
     * onStickersChanged fires after either button; onStickerCreated fires when a tapped style has
     * been turned into a sticker, and its argument may be null if creation failed.
     */
    public interface OnStickerListener {
        void onStickersChanged();

        void onStickerCreated(Sticker sticker);
    }
}
