/*
 * Lists videos the app saved under its video directory in a three-column grid, with an empty-state
 * panel when there are none. Loading needs the write-external-storage permission. It starts from
 * onCreateView via refreshData and runs again on resume or when the fragment becomes visible while
 * the list is still empty. Each load runs a MediaStore query limited to that directory, then
 * refills the adapter from TemplateUtils.getLocalVideoPaths. It then calls updateVisibility, which
 * switches between grid and empty view and reports the count to VideoCountListener. Tapping a cell
 * logs an analytics event and opens a preview dialog for that path.
 */
package com.belribex.template;

import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.media.MediaDirectory;
import com.belribex.templateandroid.entity.media.MediaHelper;

import java.util.ArrayList;
import java.util.List;

public final class LocalVideoFragment
        extends BaseFragment2 {
    private LocalImageDelegate adapter;
    private ViewGroup emptyView;
    /**
     * Optional; when set, it receives the item count after every visibility update.
     */
    private VideoCountListener countListener;
    private RecyclerView recyclerView;

    public static LocalVideoFragment newInstance() {
        LocalVideoFragment fragment = new LocalVideoFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.b3, container, false);
        initViews(view);
        refreshData();
        return view;
    }

    @Override
    protected final void initViews(View view) {
        emptyView = (ViewGroup) view.findViewById(R.id.e1);
        ImageView emptyIcon = (ImageView) emptyView.findViewById(R.id.dr);
        TextView emptyText = (TextView) emptyView.findViewById(R.id.j9);
        emptyIcon.setImageResource(R.drawable.g8);
        emptyText.setText(R.string.ci);

        initRecyclerView(view);
    }

    @Override
    protected final void refreshData() {
        if (hasStoragePermission()) {
            loadLocalVideos();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads only while the list is empty, which covers a permission granted after creation;
        // a list that already has items is not refreshed here.
        if (adapter.items.size() <= 0 && hasStoragePermission()) {
            loadLocalVideos();
        }
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            if (adapter.items.size() <= 0 && hasStoragePermission()) {
                loadLocalVideos();
            }
        }
    }


    private void initRecyclerView(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.fi);
        // With splitting off, a second finger's touches go to the view the first finger hit, so
        // two cells cannot be tapped at the same time.
        recyclerView.setMotionEventSplittingEnabled(false);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new LocalImageDelegate(getContext());
        adapter.onItemClickListener = new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AnalyticsHelper.onEvent(getActivity(), "person_local_work_click");

                String path = adapter.getItem(position);
                new VideoPreviewDialog(getActivity(), path).show();
            }
        };
        recyclerView.setAdapter(adapter);

        // Runs before any load, so the empty panel shows, with a count of 0 for any listener,
        // until results arrive.
        updateVisibility();
    }

    private void updateVisibility() {
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(adapter.getItemCount() != 0 ? View.VISIBLE : View.GONE);
        if (countListener != null) {
            countListener.onCountChanged(adapter.getItemCount());
        }
    }

    /**
     * Reports the current count right away when the grid already exists, so a listener set late
     * starts in sync.
     */
    public void setCountListener(VideoCountListener countListener) {
        this.countListener = countListener;

        if (adapter != null)
            countListener.onCountChanged(adapter.getItemCount());
    }


    private void loadLocalVideos() {
        String videoPath = PathUtils.getVideoSaveDir(getActivity());

        // The query sorts newest first by DATE_ADDED and matches DATA with LIKE against the save
        // directory followed by %, so only files whose path starts with that directory are
        // selected. In the callback, paths are taken from TemplateUtils.getLocalVideoPaths, and
        // setItems replaces the previous list before visibility is recomputed.
        MediaHelper.loadVideosWithQuery(getActivity(), new MediaHelper.MediaResultCallback() {
            @Override
            public void onResultCallback(List<MediaDirectory> data) {
                ArrayList<String> paths = TemplateUtils.getLocalVideoPaths(getActivity());
                adapter.setItems(paths, true);
                updateVisibility();
            }
        }, new MediaHelper.CursorLoaderQuery(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Video.Media._ID,
                        MediaStore.Video.Media.BUCKET_ID,
                        MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                        MediaStore.Video.Media.DATA,
                        MediaStore.Video.Media.DURATION,
                        MediaStore.Video.Media.DATE_ADDED,
                },
                MediaStore.Video.Media.DATE_ADDED + " DESC",
                MediaStore.Video.Media.DATA + " like ? ", new String[]{videoPath + "%"}
        ));
    }


    /**
     * Only WRITE_EXTERNAL_STORAGE is checked; when it is missing, every load path does nothing and
     * the empty panel stays.
     */
    private boolean hasStoragePermission() {
        String[] perm = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        return PermissionUtils.hasPermissions(getActivity(), perm);
    }


    public interface VideoCountListener {
        void onCountChanged(int count);
    }
}
