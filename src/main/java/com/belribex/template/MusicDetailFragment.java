/*
 * Shows one music category's tracks and handles marking them as favourites, asking for a
 * third-party login when needed. The category and an optional pending track are kept in the
 * arguments. bindCategory loads the category's list into MusicAdapter, and the adapter's play and
 * download taps go to MusicActionListener while collect taps go to toggleCollect. toggleCollect
 * flips the track's isCollect flag, redraws its row and sends the change to the server, but with
 * no user logged in it opens a WEIXIN/QQ login dialog instead. A successful login fetches a token,
 * saves the session and reports the track chosen before login through onCollectStateChanged.
 * syncCollectState later collects the pending track once it is in the list.
 */
package com.belribex.template;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.BelribexApplication;
import com.belribex.templateandroid.entity.MusicBean;
import com.belribex.templateandroid.entity.MusicCategoryBean;
import com.belribex.templateandroid.entity.NetBean;
import com.belribex.templateandroid.entity.SocialTokenBean;

import java.util.List;
import java.util.Map;

public final class MusicDetailFragment
        extends BaseFragment2 {
    /**
     * Created in initMusicList and null until then, which is why setData and syncCollectState
     * check it before use.
     */
    MusicAdapter musicAdapter;
    private Dialog loginDialog;
    MusicActionListener listener;
    private MusicCategoryBean category;
    /**
     * Last track passed to toggleCollect from a tap or from syncCollectState, kept so that a login
     * started by that toggle can report it afterwards.
     */
    private MusicBean selectedCollect = null;

    public static MusicDetailFragment newInstance(MusicCategoryBean category, MusicBean musicCollect) {
        MusicDetailFragment fragment = new MusicDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("bundleKeyCategory", category);
        args.putSerializable("bundleKeyCollect", musicCollect);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Before the view exists only the arguments change; onCreateView later binds from them.
     */
    public final void setData(MusicCategoryBean category, MusicBean musicCollect) {
        if (getArguments() != null) {
            getArguments().putSerializable("bundleKeyCategory", category);
            getArguments().putSerializable("bundleKeyCollect", musicCollect);

            if (musicAdapter != null) {
                bindCategory(category);
            }
        }
    }


    public final void syncCollectState() {
        if (getArguments() == null) {
            return;
        }

        // The pending track is matched by music id and acted on once: its argument is cleared
        // before toggling, so a later call finds nothing to do.
        MusicBean pickedCollect = (MusicBean) getArguments().getSerializable("bundleKeyCollect");
        if (pickedCollect == null) {
            return;
        }

        if (musicAdapter == null) {
            return;
        }

        String musicId = pickedCollect.getMusicId();
        List<MusicBean> collected = musicAdapter.items;
        for (MusicBean c : collected) {
            if (c != null) {
                if (musicId.equals(c.getMusicId())) {
                    // Only a matching track that is not yet collected is toggled, so this path can
                    // collect but never un-collect; it returns after the first such match.
                    if (c.getIsCollect() == 0) {
                        // 未收藏则执行收藏
                        getArguments().putSerializable("bundleKeyCollect", null);
                        selectedCollect = c;
                        toggleCollect(c);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.b6, container, false);
        initMusicList(view);
        bindCategory(null);
        return view;
    }

    @Override
    protected final void initViews(View view) {
        initMusicList(view);
    }

    @Override
    protected final void refreshData() {
        bindCategory(null);
    }

    private UMAuthListener authListener = new UMAuthListener() {
        @Override
        public final void onStart(SharePlatform platform) {
        }

        @Override
        public final void onComplete(SharePlatform platform, int action, Map<String, String> data) {
            AnalyticsHelper.onEventWithLabel(getActivity(), "account_login_result", "成功");

            String platformId = "";
            // Maps the platform to the code passed as the first argument of getSocialToken; any
            // other platform sends an empty string.
            if (platform.equals(SharePlatform.QQ)) {
                platformId = "2";
            } else if (platform.equals(SharePlatform.WEIXIN)) {
                platformId = "3";
            }
            String openId = data.get("uid");
            String name = data.get("name");
            String iconUrl = data.get("iconurl");

            uploadSocialLogin(platformId, openId, name, iconUrl);

        }

        @Override
        public final void onError(SharePlatform platform, int action, Throwable t) {
            AnalyticsHelper.onEventWithLabel(getActivity(), "account_login_result", "失败");


            // Removes the stored authorization for both platforms after any failure, so the next
            // attempt has to authorize again.
            UMShareAPI.get(getActivity()).deleteOauth(getActivity(), SharePlatform.WEIXIN, null);
            UMShareAPI.get(getActivity()).deleteOauth(getActivity(), SharePlatform.QQ, null);
        }

        @Override
        public final void onCancel(SharePlatform platform, int action) {
            AnalyticsHelper.onEventWithLabel(getActivity(), "account_login_result", "取消");
        }
    };


    private void bindCategory(MusicCategoryBean newCategory) {
        if (newCategory != null) {
            category = newCategory;
        } else if (getArguments() != null) {
            category = (MusicCategoryBean) getArguments().getSerializable("bundleKeyCategory");
        }

        if (category == null) {
            return;
        }

        // A missing or empty list leaves the adapter's current items in place instead of clearing
        // them.
        List<MusicBean> collects = category.getMusicList();
        if (collects == null || collects.size() <= 0) {
            return;
        }

        musicAdapter.setItems(collects, true);
    }

    private void initMusicList(View view) {
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.fd);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        musicAdapter = new MusicAdapter(getContext());
        musicAdapter.listener = new MusicAdapter.MusicAdapterListener() {
            @Override
            public void onDownloadClick(int action, MusicBean collect) {
                // All three callbacks ignore tracks whose music id is null or empty.
                if (TextUtils.isEmpty(collect.getMusicId())) {
                    return;
                }


                if (listener != null) {
                    listener.onMusicActionClicked(musicAdapter, action, collect);
                }
            }

            @Override
            public void onCollectClick(MusicBean collect) {
                if (TextUtils.isEmpty(collect.getMusicId())) {
                    return;
                }


                selectedCollect = collect;
                toggleCollect(selectedCollect);
            }

            @Override
            public void onPlayClick(int index, MusicBean collect) {
                if (TextUtils.isEmpty(collect.getMusicId())) {
                    return;
                }


                if (listener != null) {
                    listener.onMusicClicked(musicAdapter, index, collect);
                }
            }
        };
        recyclerView.setAdapter(musicAdapter);
    }


    private void toggleCollect(MusicBean musicCollect) {
        // Without a login nothing changes; selectedCollect was already set by the caller, and
        // uploadSocialLogin reports it once the login succeeds.
        if (!UserSession.isLoggedIn()) {
            showLoginDialog();
            return;
        }

        String optype;
        // True when the flag is 0: the request then sends optype 1 and sets the flag to 1; any
        // other flag sends optype 2 and resets it to 0.
        boolean collected = musicCollect.getIsCollect() == 0;
        if (collected) {
            // Collect statistics are reported only on this branch, before the flag is changed.
            FilterStatistics.reportCollect(getActivity(), musicCollect);

            optype = "1";
            musicCollect.setIsCollect(1);
        } else {
            optype = "2";
            musicCollect.setIsCollect(0);
        }
        // The row is redrawn locally before the server answers; indexOf gives -1 when the track is
        // not in this adapter, and then no row is redrawn.
        int index = musicAdapter.items.indexOf(musicCollect);
        if (index >= 0 && index < musicAdapter.items.size()) {
            musicAdapter.notifyItemChanged(index);
        }

        if (listener != null) {
            listener.onCollectClicked(musicCollect);
        }

        // The request carries the music id and the optype chosen above.
        RequestParams params = new RequestParams();
        params.put("musicId", musicCollect.getMusicId(), new boolean[0]);
        params.put("optype", optype, new boolean[0]);
        BelribexApi.collectMusic(getActivity(), getClass().getSimpleName(), params, new NetBeanCallback());
    }


    private void showLoginDialog() {
        // The dialog is built once and reused; both buttons share one handler, which starts
        // authorization on the chosen platform and then dismisses the dialog.
        if (loginDialog == null) {
            // 第三方登录点击事件
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.d7:
                            AnalyticsHelper.onEventWithLabel(getActivity(), "account_login_select", "微信");
                            UMShareAPI.get(BelribexApplication.instance).getPlatformInfo(getActivity(), SharePlatform.WEIXIN, authListener);
                            break;
                        case R.id.d6:
                            AnalyticsHelper.onEventWithLabel(getActivity(), "account_login_select", "QQ");
                            UMShareAPI.get(BelribexApplication.instance).getPlatformInfo(getActivity(), SharePlatform.QQ, authListener);
                            break;
                        default:
                            break;
                    }
                    loginDialog.dismiss();
                }
            };

            loginDialog = new LoginDialog(getActivity());
            loginDialog.findViewById(R.id.d7).setOnClickListener(onClickListener);
            loginDialog.findViewById(R.id.d6).setOnClickListener(onClickListener);
        }

        loginDialog.show();
    }


    private void uploadSocialLogin(final String deviceCode, final String openId, final String name, final String iconUrl) {
        // deviceCode receives the platform code from authListener; on success the token and
        // profile are stored through UserSession before the listener is told.
        BelribexApi.getSocialToken(getActivity(), getClass().getSimpleName(), deviceCode, openId, new NetBeanCallback<NetBean<SocialTokenBean>>() {
            @Override
            public void onData(NetBean<SocialTokenBean> bean) {
                super.onData(bean);

                SocialTokenBean token = bean.getData();
                UserSession.saveLogin(deviceCode, openId, name, iconUrl, token.getToken());

                if (listener != null) {
                    // selectedCollect is the last item toggled from the list or from
                    // syncCollectState, or null if none was.
                    listener.onCollectStateChanged(selectedCollect);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onError(HttpResponse error) {
                super.onError(error);
            }
        });

    }


    public interface MusicActionListener {
        /**
         * 点击音乐条目
         *
         * @param adapter         adapter of the clicked music
         * @param clickedPosition index of the clicked music
         * @param clickedMusic    clicked music
         */
        void onMusicClicked(MusicAdapter adapter, int clickedPosition, MusicBean clickedMusic);

        /**
         * 点击音乐的操作按钮
         *
         * @param adapter         adapter of the clicked music
         * @param clickedPosition index of the clicked music
         * @param clickedMusic    clicked music
         */
        void onMusicActionClicked(MusicAdapter adapter, int clickedPosition, MusicBean clickedMusic);

        /**
         * 点击收藏按钮
         *
         * @param clickedMusic clicked music
         */
        void onCollectClicked(MusicBean clickedMusic);

        /**
         * 第三方登录成功后回调，用于刷新收藏
         *
         * @param changedCollect 登录前选中收藏的音乐
         */
        void onCollectStateChanged(MusicBean changedCollect);
    }
}
