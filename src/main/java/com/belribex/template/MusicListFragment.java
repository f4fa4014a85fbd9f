/*
 * Shows a tabbed music picker: a ViewPager holds one MusicDetailFragment per category, with a tab
 * strip bound to it, and this fragment handles preview playback, downloads and collect changes for
 * every page. initData first binds nine placeholder categories of six empty tracks each.
 * loadCategories then fetches the real list, and bindCategories rebuilds the pages, reusing child
 * fragments the page host already holds. Each page's action listener sends clicks back here. A
 * single lazily created MediaPlayerWrapper plays previews, while playingPath and playingAdapter
 * track the one previewed row until resetPlaying clears them.
 */
package com.belribex.template;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.entity.MusicBean;
import com.belribex.templateandroid.entity.MusicCategoryBean;
import com.belribex.templateandroid.entity.NetBean;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;

public class MusicListFragment extends BaseFragment {

    /**
     * String resources for the nine placeholder tab titles; initData reads indexes 0 to 8, so this
     * array must keep at least nine entries.
     */
    private static final int[] TITLE_IDS = new int[]{
            R.string.at,
            R.string.au,
            R.string.av,
            R.string.aw,
            R.string.ax,
            R.string.ay,
            R.string.az,
            R.string.b0,
            R.string.b1
    };

    /**
     * Set by the host; receives the close action and the final chosen track. Every call is
     * null-checked, so it may stay unset.
     */
    public MusicListener listener;

    /**
     * Kept in step with categories: bindCategories clears and refills both lists together, with
     * page i showing category i.
     */
    private List<Fragment> pageList = new ArrayList<>();
    private List<MusicCategoryBean> categories = new ArrayList<>();

    private ViewPager viewPager;

    private MagicIndicator indicator;

    /**
     * Created on first playback in playPath and released in onDestroy; stays null until something
     * is previewed.
     */
    private MediaPlayerWrapper player;
    /**
     * Adapter whose selectedMusicId marks the row being previewed, or null when no row is
     * highlighted.
     */
    private MusicAdapter playingAdapter;

    /**
     * Local file path of the track loaded into the player; startPlaying compares against it to
     * choose between toggling and loading a new track.
     */
    private String playingPath = null;

    public static MusicListFragment newInstance() {
        MusicListFragment instance = new MusicListFragment();
        Bundle bundle = new Bundle();
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Views must be initialised before initData, because bindCategories uses viewPager and
     * indicator straight away.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        final View view = inflater.inflate(R.layout.b8, container, false);
        initViews(view);

        initData();
        return view;
    }

    @Override
    protected final void initViews(View view) {
        ImageView back = (ImageView) view.findViewById(R.id.d4);
        back.setImageResource(R.drawable.gd);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        TextView title = (TextView) view.findViewById(R.id.j_);
        title.setText(getString(R.string.bf));

        // 设置列表View的圆角
        RecyclerDecorationBuilder.builder()
                .solidColor("#FF141421")
                .cornerRadii(getHostActivity(), new float[]{6.0F, 6.0F, 6.0F, 6.0F, 0, 0, 0, 0})
                .applyTo(view.findViewById(R.id.e0));

        viewPager = (ViewPager) view.findViewById(R.id.jy);
        // A limit of 100 keeps every category page attached, so each page's musicAdapter stays
        // available to updateCollect and setData.
        viewPager.setOffscreenPageLimit(100);

        indicator = (MagicIndicator) view.findViewById(R.id.cl);
        CategoryNavigator navigator = new CategoryNavigator(getHostActivity());
        navigator.setAdjustMode(false);
        // The adapter reads the categories field on each call, so bindCategories must call
        // notifyDataSetChanged on the navigator to rebuild the tabs after the list changes.
        navigator.setAdapter(new NavigatorAdapter() {
            @Override
            public int getCount() {
                return categories == null? 0 : categories.size();
            }

            @Override
            public TabTitleView getTitleView(final Context context, final int position) {
                ColoredTitleView titleView = new ColoredTitleView(context);
                titleView.setText(categories.get(position).getCategoryName());
                titleView.setNormalColor(-8355957);
                titleView.setSelectedColor(-1);

                int horizontalPadding = DensityUtils.dpToPx(context, 18.0F);
                int bottomPadding = DensityUtils.dpToPx(context, 13.0F);
                titleView.setPadding(horizontalPadding, 0, horizontalPadding, bottomPadding);

                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clamps the tab position to the pager's page count before switching; with
                        // nine pages, tapping tab 3 keeps index 3.
                        int index = position;
                        if (viewPager.getAdapter() != null) {
                            index = Math.min(position,
                                    viewPager.getAdapter().getCount());
                        }
                        viewPager.setCurrentItem(index);
                    }
                });

                return titleView;
            }

            @Override
            public TabIndicator getIndicator(Context context) {
                // The selected-tab line is drawn from this drawable at 32dp by 4dp, offset 11dp
                // vertically.
                Drawable drawable = context.getResources().getDrawable(R.drawable.i0);

                LineIndicator lineIndicator = new LineIndicator(context);
                lineIndicator.setIndicatorDrawable(drawable);
                lineIndicator.setDrawableWidth(DensityUtils.dpToPx(context, 32.0F));
                lineIndicator.setDrawableHeight(DensityUtils.dpToPx(context, 4.0F));
                lineIndicator.setYOffset(DensityUtils.dpToPx(context, 11.0F));
                lineIndicator.setMode(2);

                return lineIndicator;
            }
        });

        indicator.setNavigator(navigator);
        IndicatorBinder.bind(indicator, viewPager);
    }

    @Override
    protected final void initData() {
        Activity activity = getHostActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        ((LoadingHost) activity).setRetryCallback(new LoadingHost.Callback() {
            @Override
            public void onRetry() {
                String simpleName = MusicListFragment.this.getClass().getSimpleName();
                HttpManager.getInstance().cancel(simpleName);
            }
        });

        // Placeholder data: the empty ids make onMusicClicked ignore taps and keep needLoadData
        // true until real categories arrive.
        List<MusicCategoryBean> items = new ArrayList<>();
        for (int i = 0 ; i < 9; i++) {
            MusicCategoryBean holder = new MusicCategoryBean();
            holder.setCategoryId("");
            holder.setCategoryName(getString(TITLE_IDS[i]));

            items.add(holder);
        }

        for (MusicCategoryBean folder : items) {
            List<MusicBean> musicList = new ArrayList<>();

            for (int j = 0; j < 6; j++) {
                MusicBean holder = new MusicBean();
                holder.setMusicId("");
                holder.setMusicName("");
                holder.setSinger("");
                holder.setDuration("");
                holder.setPreview("");
                holder.setIsCollect(0);

                musicList.add(holder);
            }

            folder.setMusicList(musicList);
        }

        // No played bean exists yet, so null is passed.
        bindCategories(items, null);
    }

    @Override
    public final void loadData() {
        loadCategories(null);
    }

    @Override
    public final boolean needLoadData() {
        // Data counts as empty while the first category has no id, which is the state left by the
        // nine placeholder categories from initData, so showing the fragment again triggers a real
        // fetch.
        return (categories == null || categories.size() <= 0
                || TextUtils.isEmpty(categories.get(0).getCategoryId()));
    }

    @Override
    public final void onLoadError() {
        showToast(R.string.cn);
    }

    /**
     * Hiding stops and clears any preview. When the fragment is shown again, it fetches only while
     * placeholder data is present. If canRequest refuses, a toast appears only when there is no
     * connection; otherwise nothing happens.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Activity activity = getHostActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (viewPager == null) {
            return;
        }

        if (hidden) {
            stopPlayer();
            resetPlaying();
        }

        if (!hidden && needLoadData()) {
            if (!canRequest()) {
                if (!AppInitializer.isConnected()) {
                    showToast(R.string.cn);
                }
            } else {
                loadCategories(null);
            }
        }
    }

    /**
     * Previews never keep playing after the fragment pauses, and the highlighted row is cleared as
     * well.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPlayer();
        resetPlaying();
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * The bean passed in is handed unchanged to bindCategories on success. A null or empty
     * category list leaves the current pages untouched. The loading overlay shown here is hidden
     * in onComplete, after checking again whether the activity finished during the request.
     */
    private void loadCategories(final MusicBean playFinishedBean) {

        final Activity activity = getHostActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ((LoadingHost) activity).showLoading(true, true);

        BelribexApi.getMusic(activity, getClass().getSimpleName(), new NetBeanCallback<NetBean<List<MusicCategoryBean>>>(){
            @Override
            public void onSuccessData(HttpResponse<NetBean<List<MusicCategoryBean>>> error,
                    NetBean<List<MusicCategoryBean>> bean) {
                super.onSuccessData(error, bean);

                List<MusicCategoryBean> categories = bean.getData();
                if (categories == null || categories.size() <= 0) {
                    return;
                }

                bindCategories(categories, playFinishedBean);
            }

            @Override
            public void onError(HttpResponse error) {
                super.onError(error);
                showToast(R.string.cn);
            }

            @Override
            public void onComplete() {
                super.onComplete();
                Activity activity = getHostActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                ((LoadingHost) activity).hideLoading();
            }
        });
    }

    /**
     * Null entries are removed in place from the caller's list. Both internal lists are cleared
     * before notifyDataSetChanged, so the pager sees zero pages before its adapter is replaced.
     * The first page always receives a null played bean; later pages receive the one passed in.
     */
    private void bindCategories(List<MusicCategoryBean> categories, MusicBean playFinishedBean) {
        Iterator<MusicCategoryBean> iterator = categories.iterator();
        while (iterator.hasNext()) {
            MusicCategoryBean bean = iterator.next();
            if (bean == null) {
                iterator.remove();
            }
        }

        this.categories.clear();
        this.pageList.clear();

        PagerAdapter adapter;
        adapter = viewPager.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        this.categories.addAll(categories);
        // When the page host already holds fragments, they are reused and given new data for
        // indexes that exist in both lists. Otherwise a fresh fragment is created for each
        // category.
        List<Fragment> pages = getPageHost().getFragments();
        if (pages != null && pages.size() > 0) {
            int size = pages.size();
            for (int i = 0; i < categories.size(); i++) {
                if (i < size) {
                    MusicDetailFragment fragment = (MusicDetailFragment) pages.get(i);
                    if (i > 0) {
                        fragment.setData(categories.get(i), playFinishedBean);
                    } else {
                        fragment.setData(categories.get(i), null);
                    }
                }
            }

            this.pageList.addAll(pages);
        } else {
            int i = 0;
            for (MusicCategoryBean bean : categories) {

                Fragment item;
                if (i > 0) {
                    item = MusicDetailFragment.newInstance(bean, playFinishedBean);
                } else {
                    item = MusicDetailFragment.newInstance(bean, null);
                }
                this.pageList.add(item);

                i++;
            }
        }


        // Listeners are reattached on every bind, so reused fragments also report to this
        // instance.
        for (Fragment item : pageList) {
            MusicDetailFragment fragment = (MusicDetailFragment) item;
            fragment.listener = new MusicDetailFragment.MusicActionListener() {
                @Override
                public void onMusicClicked(MusicAdapter adapter, int position, MusicBean bean) {
                    // Placeholder rows have empty ids, so tapping them does nothing.
                    if (TextUtils.isEmpty(bean.getMusicId())) {
                        return;
                    }
                    // 不可用的音乐给出提示
                    if (bean.getEnable() != null && bean.getEnable().equals("0")) {
                        showToast(R.string.da);
                    } else {
                        playMusic(adapter, position, bean);
                    }
                }

                @Override
                public void onMusicActionClicked(MusicAdapter adapter, int position, MusicBean bean) {
                    // 不可用的音乐给出提示
                    if (bean.getEnable() != null && bean.getEnable().equals("0")) {
                        showToast(R.string.da);
                        return;
                    }
                    // A track counts as downloaded when FileVerifier.verifyFile accepts the file
                    // at musicDir/md5 against that md5. Otherwise it is downloaded first and then
                    // previewed, not selected.
                    String path = PathUtils.musicDir(getHostActivity()) + File.separator + bean.md5;
                    boolean downloaded = FileVerifier.verifyFile(path, bean.md5);
                    if (downloaded) {
                        selectMusic(bean);
                    } else {
                        downloadMusic(adapter, position, bean);
                    }
                }

                @Override
                public void onCollectClicked(MusicBean bean) {
                    updateCollect(bean);
                }

                @Override
                public void onCollectStateChanged(MusicBean playFinishedBean) {
                    Activity activity = getHostActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    // Refetches all categories with the bean so pages can be rebuilt, then
                    // notifies other local receivers through the broadcast.
                    loadCategories(playFinishedBean);

                    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.belribex.templateandroid.action.LOGIN_STATUS_CHANGED"));
                }
            };
        }

        FragmentTabAdapter viewPagerAdapter = new FragmentTabAdapter(getPageHost(), pageList);
        viewPager.setAdapter(viewPagerAdapter);

        indicator.getNavigator().notifyDataSetChanged();

        // Starts on the second tab when there is more than one page; with the nine placeholders,
        // page 1 is shown. The indicator is told directly so its highlight matches at once.
        int page = pageList.size() > 1? 1 : 0;
        viewPager.setCurrentItem(page);
        indicator.onPageSelected(page);

        // Runs after the new adapter is set and the listeners are attached, letting each page
        // update its collect flags.
        for (Fragment item : pageList) {
            MusicDetailFragment fragment = (MusicDetailFragment) item;
            fragment.syncCollectState();
        }
    }

    /**
     * Same file check as the action path, but a verified file is previewed instead of selected.
     */
    private void playMusic(MusicAdapter adapter, int position, MusicBean bean) {
        String path = PathUtils.musicDir(getHostActivity()) + File.separator + bean.md5;
        boolean downloaded = FileVerifier.verifyFile(path, bean.md5);
        if (downloaded) {
            startPlaying(adapter, position, bean);
        } else {
            downloadMusic(adapter, position, bean);
        }
    }

    /**
     * Tapping the row already loaded toggles it. If it is playing, it pauses and the row is
     * deselected. If it is paused, it resumes and the row is reselected. Any other row loads a new
     * path. Example: tapping row 2 three times plays it, pauses it, then resumes it, because
     * playingPath is kept while paused. The previously highlighted row is cleared whenever a
     * different position or adapter is tapped.
     */
    private void startPlaying(MusicAdapter adapter, int position, MusicBean bean) {
        String path = PathUtils.musicDir(getHostActivity()) + File.separator + bean.md5;
        boolean continuePlaying = playingPath != null && playingPath.equals(path) && player != null;
        boolean isPlaying = false;
        if (continuePlaying) {
            if (player.isPlaying()) {
                pausePlayer();
                isPlaying = true;
            } else {
                resumePlayer();
            }
        } else {
            playPath(path);
        }

        if (playingAdapter != null) {
            int playingPosition = playingAdapter.getSelectedPosition();
            if (playingPosition >= 0 && playingPosition < playingAdapter.items.size()) {
                boolean changePlayingItem = playingPosition != position || playingAdapter != adapter;
                if (changePlayingItem) {
                    playingAdapter.selectedMusicId = null;
                    playingAdapter.notifyItemChanged(playingPosition);
                }
            }
        }

        if (!isPlaying) {
            adapter.selectedMusicId = bean.getMusicId();
            playingAdapter = adapter;
        } else {
            adapter.selectedMusicId = null;
            playingAdapter = null;
        }

        adapter.notifyItemChanged(position);
    }

    /**
     * ALL_REPEAT loops the single-track playlist, so a preview restarts when it ends.
     */
    private void initPlayer() {
        player = new MediaPlayerWrapper(getHostActivity());
        player.setPlayMode(MediaPlayerWrapper.PlayMode.ALL_REPEAT);
        player.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * Any current playback stops first. The player then gets a one-entry playlist for this path.
     * The prepared callback is set before play(0), so it is ready when preparation finishes; it
     * rewinds and starts.
     */
    private void playPath(String path) {
        stopPlayer();

        if (player == null) {
            initPlayer();
        }

        playingPath = path;
        player.setPlaylist(new MediaPlayerWrapper.DataSource[] {
                MediaPlayerWrapper.DataSource.path(path)
        });

        player.preparedCallback = new MediaPlayerWrapper.PreparedCallback() {
            @Override
            public void onPrepared() {
                player.seekTo(0);
                player.start();
            }
        };

        player.play(0);
    }

    /**
     * Only acts on a playing player; a paused player is left as it is.
     */
    private void stopPlayer() {
        if (player != null && player.isPlaying()) {
            player.pause();
            player.stop();
        }
    }

    private void pausePlayer() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Resumes only from the paused state, so a stopped or idle player is not restarted here.
     */
    private void resumePlayer() {
        if (player != null && player.isPaused()) {
            player.start();
        }
    }

    /**
     * Usage is reported for every selection, but the preview highlight is cleared only when a
     * listener receives the choice.
     */
    private void selectMusic(MusicBean bean) {
        FilterStatistics.reportUse(getHostActivity(), bean);
        if (listener != null) {
            listener.onSelect(bean);
            resetPlaying();
        }
    }

    /**
     * The blocking overlay stays up until one of the callbacks hides it. Every callback first
     * checks that the activity is still alive.
     */
    private void downloadMusic(final MusicAdapter adapter, final int position, final MusicBean bean) {
        LoadingHost host = (LoadingHost) getHostActivity();
        host.showLoading(true, false);

        BelribexApi.downloadFile(getHostActivity(), bean, getClass().getSimpleName(), 0, new DownloadListener() {
            @Override
            public void onComplete(File file) {
                final Activity activity = getHostActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                LoadingHost host = (LoadingHost) activity;
                host.hideLoading();
                // The downloaded file is re-checked against the md5 before use. The bean's row is
                // looked up again because the list may have changed during the download; if it is
                // missing, the original position is used.
                boolean fileOkay = FileVerifier.verifyFileHash(file, bean.md5);
                if (fileOkay) {
                    int playPosition = position;
                    if (adapter != null) {
                        int index = adapter.items.indexOf(bean);
                        if (index >= 0 && index < adapter.items.size()) {
                            adapter.notifyItemChanged(index);
                            playPosition = index;
                        }
                    }

                    startPlaying(adapter, playPosition, bean);
                } else {
                    if (!isLeaving) {
                        showToast(R.string.cl);
                    }
                }
            }

            @Override
            public void onFailure(HttpResponse error) {
                final Activity activity = getHostActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                LoadingHost host = (LoadingHost) activity;
                host.hideLoading();

                // No toast is shown once the fragment is leaving. A 404 reuses the
                // unavailable-track message, a socket closed with "Socket closed" gets its own
                // message, and any other failure gets the general one.
                if (!isLeaving) {
                    if (error != null) {
                        if (error.getCode() == 404) {
                            showToast(R.string.da);
                        } else if (error.cause != null &&
                                error.cause instanceof SocketException &&
                                error.cause.getMessage() != null &&
                                error.cause.getMessage().equals("Socket closed")) {
                            showToast(R.string.ck);
                        } else {
                            showToast(R.string.cl);
                        }
                    } else {
                        showToast(R.string.cl);
                    }
                }
            }

            @Override
            public void onFileReady(File file) {
            }
        });
    }

    /**
     * The first page acts as the collected list. Collecting updates matching rows there, or
     * inserts a copy at the top if none matches. Uncollecting removes the first matching row, and
     * stops the preview first if that row is playing. Other pages only update and redraw the flag
     * on matching rows; pages without an adapter yet are skipped.
     */
    private void updateCollect(MusicBean bean) {
        if (pageList == null || pageList.size() <= 0) {
            return;
        }

        boolean isCollect = bean.getIsCollect() == 1;

        // 首先处理第一个页面
        MusicAdapter adapter = ((MusicDetailFragment) pageList.get(0)).musicAdapter;
        if (isCollect) {
            boolean found = false;
            for (MusicBean mb : adapter.items) {
                if (bean.getMusicId().equals(mb.getMusicId())) {
                    mb.setIsCollect(bean.getIsCollect());
                    found = true;
                }
            }
            if (!found) {
                adapter.addItem(0, bean.copy(), true);
            }
        } else {
            for (MusicBean mb : adapter.items) {
                if (bean.getMusicId().equals(mb.getMusicId())) {
                    if (mb.isListening()) {
                        stopPlayer();
                        resetPlaying();
                    }
                    adapter.removeItem(mb, true);
                    break;
                }
            }
        }

        // 其他页面
        for (int i = 0; i < pageList.size(); i++) {
            if (i == 0) continue;
            adapter = ((MusicDetailFragment) pageList.get(i)).musicAdapter;

            if (adapter == null) {
                continue;
            }

            List<MusicBean> items = adapter.items;
            for (int index = 0; index < items.size(); index++) {
                MusicBean item = items.get(index);
                if (bean.getMusicId().equals(item.getMusicId())) {
                    item.setIsCollect(bean.getIsCollect());
                    adapter.notifyItemChanged(index);
                }
            }
        }
    }

    /**
     * Clears the loaded path and the highlighted row, and marks that row's bean as not listening;
     * the player itself is not stopped here.
     */
    private void resetPlaying() {
        playingPath = null;

        if (playingAdapter != null) {
            int position = playingAdapter.getSelectedPosition();
            if (position >= 0 && position < playingAdapter.items.size()) {
                MusicBean listeningBean = playingAdapter.getItem(position);
                if (listeningBean != null) {
                    listeningBean.setListening(false);
                }

                playingAdapter.selectedMusicId = null;
                playingAdapter.notifyItemChanged(position);
            }
        }

        playingAdapter = null;
    }

    /**
     * Implemented by the host: onClose for the back button, onSelect with the downloaded track
     * chosen by the user.
     */
    public interface MusicListener {

        void onClose();

        void onSelect(MusicBean bean);
    }
}
