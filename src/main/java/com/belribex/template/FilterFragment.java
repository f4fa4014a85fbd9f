/*
 * Runs a filter panel made of a horizontal category strip, a horizontal strip of the chosen
 * category's filters, and an intensity seek bar. The panel starts with placeholder categories and
 * filters that cannot be picked. loadData replaces them with the server's categories and puts an
 * original entry, which applies no filter, at the front of each list. Choosing a filter applies it
 * at once when its file, named by wfMd5, passes verification. Otherwise the filter is downloaded
 * first and applied only if it is still the pending choice. Applied filters and intensity changes
 * go out through FilterListener, and the hidden flag set in onHiddenChanged mutes the seek bar
 * handlers.
 */
package com.belribex.template;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.videoapp.kuaidou.R;
import com.belribex.entity.FilterData;
import com.belribex.templateandroid.entity.FilterBean;
import com.belribex.templateandroid.entity.FilterCategoryBean;
import com.belribex.templateandroid.entity.NetBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 滤镜页
 */
public class FilterFragment extends BaseFragment {
    private FilterItemDelegate filterAdapter;
    private FilterCategoryDelegate categoryAdapter;
    /**
     * Last non-original filter applied; the seek bar writes its intensity here. Choosing the
     * original entry leaves it unchanged.
     */
    private FilterBean currentFilter;
    private SeekBarBubble intensityIndicator;
    /**
     * Holds the position of the most recent download request in the shown category; a download
     * finishing for any other position is not applied.
     */
    private int pendingPosition = -1;
    private SeekBar intensitySeekBar;
    private View seekBarContainer;
    /**
     * Mirrors onHiddenChanged; while true, the seek bar callbacks return before touching the
     * bubble or the filter.
     */
    private boolean hidden;

    /**
     * Lazily cached name of the original entry, which selectFilter, applyFilter and markDownloaded
     * use to recognise it by name.
     */
    private String allFilterName;

    /**
     * Kept so that category switches and reloads can scroll the filter strip back to its start.
     */
    private LinearLayoutManager filterLayoutManager;

    public FilterListener listener;

    /**
     * 滤镜事件监听器
     */
    public interface FilterListener {
        /**
         * 滤镜被应用时调用
         */
        void onFilterApplied(FilterBean filter, FilterData data);
        /**
         * 滤镜强度改变时调用
         */
        void onIntensityChanged(FilterBean filter);
        /**
         * 滤镜页期望关闭
         */
        void onClose();
    }

    public static FilterFragment newInstance() {
        FilterFragment fragment = new FilterFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        // Views are built before initData because initData fills the adapters that initViews
        // creates.
        View view = inflater.inflate(R.layout.az, parent, false);
        initViews(view);

        initData();

        return view;
    }

    @Override
    protected final void initViews(View view) {
        // 关闭
        view.findViewById(R.id.f6).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        RecyclerDecorationBuilder.builder()
                .cornerRadii(getActivity(), new float[]{6f, 6f, 6f, 6f, 0, 0, 0, 0})
                .solidColor(0xCC19192B)
                .applyTo(view.findViewById(R.id.jl));

        // 列表
        initCategoryList(view);
        initFilterList(view);
        initIntensityBar(view);
    }

    @Override
    protected final void initData() {
        // 滤镜
        FilterCategoryBean cat;
        // Three placeholder categories with empty ids. needLoadData treats an empty id in the
        // first category as not yet loaded.
        cat = new FilterCategoryBean();
        cat.setCategoryId("");
        cat.setCategoryName(getString(R.string.aq));
        categoryAdapter.addItem(cat, false);

        cat = new FilterCategoryBean();
        cat.setCategoryId("");
        cat.setCategoryName(getString(R.string.ar));
        categoryAdapter.addItem(cat, false);

        cat = new FilterCategoryBean();
        cat.setCategoryId("");
        cat.setCategoryName(getString(R.string.as));
        categoryAdapter.addItem(cat, false);

        for (FilterCategoryBean category : categoryAdapter.items) {
            List<FilterBean> filters = new ArrayList<>();
            // Six placeholder filters per category, all with empty ids, which the filter click
            // handler ignores.
            for (int i = 0; i < 6; ++i) {
                FilterBean filter = new FilterBean();
                filter.setFilterId("");
                filter.setPreview("");
                filter.setFilterName("");
                filters.add(filter);
            }
            category.setFilterList(filters);
        }
        categoryAdapter.notifyDataSetChanged();

        // The first category's placeholders fill the filter strip at start.
        List<FilterBean> filters = categoryAdapter.items.get(0).getFilterList();
        filterAdapter.setItems(filters, true);
    }

    @Override
    public final boolean needLoadData() {
        // Loading is needed when there are no categories or when the first one still has an empty
        // id, as the placeholders do.
        if (categoryAdapter.items.size() <= 0) {
            return true;
        }
        return TextUtils.isEmpty(categoryAdapter.items.get(0).getCategoryId());
    }

    @Override
    public final void loadData() {
        // On success the placeholders are replaced; on error only a toast is shown and the current
        // lists stay.
        BelribexApi.getFilter(getActivity(), this.getClass().getSimpleName(),
                new NetBeanCallback<NetBean<List<FilterCategoryBean>>>() {
            @Override
            public void onSuccessData(HttpResponse<NetBean<List<FilterCategoryBean>>> response,
                                      NetBean<List<FilterCategoryBean>> data) {
                super.onSuccessData(response, data);
                if (categoryAdapter == null) {
                    return;
                }
                if (filterAdapter == null) {
                    return;
                }

                List<FilterCategoryBean> categories = data.getData();
                // An empty or missing list keeps the placeholders, so needLoadData stays true and
                // the next time the panel is shown it can load again.
                if (categories == null || categories.size() <= 0) {
                    return;
                }

                // 添加数据
                categoryAdapter.setItems(categories, true);

                // 添加数据
                for (FilterCategoryBean category : categories) {
                    List<FilterBean> filters = category.getFilterList();

                    // 原图使用特殊处理
                    FilterBean orig = new FilterBean();
                    orig.setFilterName(getString(R.string.bz));
                    orig.setFilterId("origin");
                    filters.add(0, orig);

                    // 设置已下载标志
                    markDownloaded(filters);
                }

                // 显示第一个分类的滤镜
                List<FilterBean> filters = categories.get(0).getFilterList();
                filterAdapter.setItems(filters, true);

                // 选中第一个分类
                categoryAdapter.notifyItemChanged(categoryAdapter.selectedPosition);
                // The previously selected row is redrawn before the index moves to 0, so both the
                // old row and the new row update. The filter strip then scrolls back to its start.
                categoryAdapter.selectedPosition = 0;
                categoryAdapter.notifyItemChanged(0);
                filterLayoutManager.scrollToPosition(0);
            }

            @Override
            public final void onError(HttpResponse response) {
                super.onError(response);
                showToast(R.string.cn);
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Stored before the activity and adapter checks, so the seek bar stays muted even if the
        // rest of this method returns early.
        this.hidden = hidden;

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Nothing is loaded or dismissed until both adapters exist.
        if (categoryAdapter == null || filterAdapter == null) {
            return;
        }

        // 显示时刷新
        if (!hidden) {
            if (needLoadData()) {
                // When data cannot be loaded and the network is not connected, only an error
                // toast is shown.
                if (canLoad()) {
                    loadData();
                } else {
                    if (!AppInitializer.isConnected()) {
                        showToast(R.string.cn);
                    }
                }
            }
        }

        // 隐藏时关闭强度提示
        if (hidden) {
            if (intensityIndicator != null) {
                intensityIndicator.dismiss();
            }
        }
    }

    @Override
    public final void onRelease() {
    }

    private void initCategoryList(View view) {
        // 滚动列表
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.f9);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false));
        categoryAdapter = new FilterCategoryDelegate(getActivity());
        categoryAdapter.onItemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(View view, final int position) {
                // Switching category hides the intensity bar and its bubble.
                hideIntensityBar();

                if (intensityIndicator != null) {
                    intensityIndicator.dismiss();
                }

                // 切换选中分类
                pendingPosition = -1;
                // pendingPosition is cleared because positions now index the new category's list,
                // so a download still running for the old list is not applied when it finishes.
                categoryAdapter.notifyItemChanged(categoryAdapter.selectedPosition);
                categoryAdapter.selectedPosition = position;
                categoryAdapter.notifyItemChanged(position);

                // 滤镜
                List<FilterBean> filters = categoryAdapter.items.get(position).getFilterList();
                filterAdapter.setItems(filters, true);
                filterLayoutManager.scrollToPosition(0);
            }
        };

        recyclerView.setAdapter(categoryAdapter);
    }

    private void initFilterList(View view) {
        // 滚动列表
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fa);
        filterLayoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(filterLayoutManager);
        filterAdapter = new FilterItemDelegate(getActivity());
        filterAdapter.onItemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public final void onItemClick(View itemView, final int position) {
                FilterBean filter = filterAdapter.getItem(position);
                // Placeholders have empty ids and cannot be chosen.
                if (TextUtils.isEmpty(filter.getFilterId())) {
                    return;
                }

                // 滤镜已禁用
                if (filter.getEnable() != null && filter.getEnable().equals("0")) {
                    showToast(R.string.da);
                    return;
                }

                // 滤镜已经就绪时滚动
                if (filter.isDownloaded()) {
                    // Only filters that are already downloaded are centered, using the tapped
                    // item's width and a 15 dp edge; a filter that still needs downloading stays
                    // where it is.
                    int w = itemView.getWidth();
                    int edge = DensityUtils.dpToPx(getActivity(), 15f);
                    RecyclerViewHelper.scrollToPositionCentered(recyclerView, position, w, edge);
                }

                selectFilter(position);
            }
        };
        recyclerView.setAdapter(filterAdapter);
    }

    private void initIntensityBar(View view) {
        // The bubble is created once here; onHiddenChanged and category clicks dismiss it.
        intensityIndicator = new SeekBarBubble();
        intensitySeekBar = (SeekBar) view.findViewById(R.id.g4);
        seekBarContainer = view.findViewById(R.id.jp);
        intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (hidden) {
                    return;
                }

                intensityIndicator.updateProgress(seekBar, progress);
                if (fromUser && currentFilter != null) {
                    // Progress maps to intensity by dividing by 100, so 75 becomes 0.75. Only user
                    // drags write it and notify the listener, so setProgress from applyFilter
                    // moves only the bubble.
                    currentFilter.setIntensity(progress / 100f);
                    if (listener != null) {
                        listener.onIntensityChanged(currentFilter);
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                if (hidden) {
                    return;
                }

                // The bubble shows while the thumb is held and hides after a delay once it is
                // released.
                intensityIndicator.show(seekBar);
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                if (hidden) {
                    return;
                }

                intensityIndicator.hideWithDelay();
            }
        });
    }

    private void selectFilter(int position) {
        FilterBean filter = filterAdapter.getItem(position);

        // The original entry is recognised by name and needs no file. Any other filter is applied
        // only if the file named by wfMd5 in the filter directory passes verifyFile against that
        // same hash.
        boolean origEffect = getOriginName().equals(filter.getFilterName());
        boolean noEffect = origEffect;
        boolean shouldApply;
        if (noEffect) {
            shouldApply = true;
        } else {
            String path = PathUtils.getFilterDir(getActivity()).concat(File.separator).concat(filter.wfMd5);
            shouldApply = FileVerifier.verifyFile(path, filter.wfMd5);
        }

        // 滤镜使用统计
        if (!origEffect) {
            // Usage is reported on each choice of a real filter, before it is known whether the
            // filter applies now or must be downloaded.
            FilterStatistics.reportUse(getActivity(), filter);
        }

        if (shouldApply) {
            // Clearing pendingPosition stops an earlier download that has not finished from
            // overriding this choice when it completes.
            pendingPosition = -1;
            applyFilter(filter, position);
        } else {
            downloadFilter(filter, position);
        }
    }

    private void applyFilter(FilterBean filter, int position) {
        // 记录选择的效果
        FilterData data;
        String baseName = filter.getFilterName();
        // A real filter loads its data from its file and restores its saved intensity; 0.755, for
        // example, becomes progress 75 after the cast truncates it. The original entry sends null
        // data and hides the bar.
        if (!getOriginName().equals(baseName)) {
            String path = PathUtils.getFilterDir(getActivity()).concat(File.separator).concat(filter.wfMd5);
            data = FilterDataLoader.load(getActivity(), path);

            // 滤镜强度
            currentFilter = filter;
            intensitySeekBar.setProgress((int)(filter.getIntensity() * 100f));

            // 显示强度
            showIntensityBar();
        } else {
            data = null;

            // 隐藏强度
            hideIntensityBar();
        }

        // 刷新选中状态
        filterAdapter.notifyItemChanged(filterAdapter.selectedPosition);
        // The old selected row is redrawn first, then the new id and position are stored and that
        // row is redrawn.
        filterAdapter.selectedFilterId = filter.getFilterId();
        filterAdapter.selectedPosition = position;
        filterAdapter.notifyItemChanged(position);

        // 通知效果被应用
        if (listener != null) {
            listener.onFilterApplied(filter, data);
        }
    }

    private void downloadFilter(final FilterBean filter, final int position) {
        // Marks this position as the awaited choice, and only a completion for the same position
        // is applied. Example: tapping position 3 and then position 5 before 3 finishes sets
        // pendingPosition to 5, so filter 3 is marked downloaded but not applied.
        pendingPosition = position;
        filter.setDownloading(true);
        filterAdapter.notifyItemChanged(position);

        BelribexApi.downloadFile(getActivity(), filter, this.getClass().getSimpleName(), 0,
                new DownloadListener() {
            @Override
            public void onFileReady(File target) {
            }

            @Override
            public final void onComplete(File target) {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                // A file whose hash does not match wfMd5 only clears the downloading flag; the
                // downloaded flag keeps its value and nothing is applied.
                if (!FileVerifier.verifyFileHash(target, filter.wfMd5)) {
                    filter.setDownloading(false);
                    filterAdapter.notifyItemChanged(position);
                    return;
                }
                filter.setDownloaded(true);
                filter.setDownloading(false);
                filterAdapter.notifyItemChanged(position);
                // The item's flags are updated even after destroy, but nothing is applied then.
                if (destroyed) {
                    return;
                }
                if (position != pendingPosition) {
                    return;
                }
                applyFilter(filter, position);
            }

            @Override
            public final void onFailure(HttpResponse error) {
                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                filter.setDownloaded(false);
                filter.setDownloading(false);
                filterAdapter.notifyItemChanged(position);
                if (destroyed) {
                    return;
                }
                // A 404 shows a different message from every other failure, including a null
                // error.
                if (error != null && error.getCode() == 404) {
                    showToast(R.string.da);
                } else {
                    showToast(R.string.cn);
                }
            }
        });
    }

    /**
     * Marks the filters whose cached file already verifies so they count as downloaded. Null
     * entries and the original entry are skipped, and entries that fail verification keep their
     * current flag.
     */
    private void markDownloaded(List<FilterBean> filters) {
        for (FilterBean filter : filters) {
            if (filter == null) {
                continue;
            }

            boolean origEffect = getOriginName().equals(filter.getFilterName());
            if (origEffect) {
                continue;
            }

            String path = PathUtils.getFilterDir(getActivity()).concat(File.separator).concat(filter.wfMd5);
            if (FileVerifier.verifyFile(path, filter.wfMd5)) {
                filter.setDownloaded(true);
            }
        }
    }

    private String getOriginName() {
        // The first call needs an attached activity; later calls return the cached string.
        if (allFilterName == null) {
            allFilterName = getActivity().getString(R.string.bz);
        }
        return allFilterName;
    }

    private void hideIntensityBar() {
        // Fades the bar out over 300 ms and then makes the bar and its container INVISIBLE, which
        // keeps their layout space. The cancel path sets the same end state, so an interrupted
        // fade still leaves them hidden.
        if (intensitySeekBar != null) {
            intensitySeekBar.animate().alpha(0).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public final void onAnimationStart(Animator animator) {
                }

                @Override
                public final void onAnimationEnd(Animator animator) {
                    if (intensitySeekBar != null) {
                        intensitySeekBar.setVisibility(View.INVISIBLE);
                    }
                    if (seekBarContainer != null) {
                        seekBarContainer.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public final void onAnimationCancel(Animator animator) {
                    if (intensitySeekBar != null) {
                        intensitySeekBar.setVisibility(View.INVISIBLE);
                    }
                    if (seekBarContainer != null) {
                        seekBarContainer.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public final void onAnimationRepeat(Animator animator) {
                }
            });
        }
    }

    private void showIntensityBar() {
        if (intensitySeekBar != null) {
            // Makes the bar and its container visible as the 300 ms fade-in starts, so the fade
            // can be seen. The end and cancel paths repeat this, so an interrupted fade still
            // leaves them shown.
            intensitySeekBar.animate().alpha(1).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public final void onAnimationStart(Animator animator) {
                    if (intensitySeekBar != null) {
                        intensitySeekBar.setVisibility(View.VISIBLE);
                    }
                    if (seekBarContainer != null) {
                        seekBarContainer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public final void onAnimationEnd(Animator animator) {
                    if (intensitySeekBar != null) {
                        intensitySeekBar.setVisibility(View.VISIBLE);
                    }
                    if (seekBarContainer != null) {
                        seekBarContainer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public final void onAnimationCancel(Animator animator) {
                    if (intensitySeekBar != null) {
                        intensitySeekBar.setVisibility(View.VISIBLE);
                    }
                    if (seekBarContainer != null) {
                        seekBarContainer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public final void onAnimationRepeat(Animator animator) {
                }
            });
        }
    }
}
