/*
 * Drives a profile screen with a collapsing header that shows the signed-in account's avatar and
 * name, a two-tab pager of child fragments, and dialogs for social login, logout and app sharing.
 * initViews wires the header's click routing and scroll animation, then calls setupViewPager to
 * attach the two child fragments and their count badges. A login runs from showLoginDialog through
 * authListener and doSocialLogin. On success it stores the session, redraws the header through
 * refreshUserInfo, reloads the collected-templates child and broadcasts a login-state intent.
 * onResume calls refreshUserInfo, so the header follows whatever session state other screens left
 * behind.
 */
package com.belribex.template;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.videoapp.kuaidou.R;
import com.belribex.templateandroid.BelribexApplication;
import com.belribex.templateandroid.entity.NetBean;
import com.belribex.templateandroid.entity.SocialTokenBean;
import com.belribex.templateandroid.entity.TemplateBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProfileFragment extends BaseFragment2 {

    /**
     * The icon and title arrays below are indexed by tab position in createTabView, so each holds
     * exactly two entries, matching the two fragments that setupViewPager adds.
     */
    final int[] unselectedIcons = {R.drawable.g6, R.drawable.fz};

    final int[] selectedIcons = {R.drawable.g7, R.drawable.g0};

    final int[] tabTitles = {R.string.c9, R.string.c8};
    /**
     * Set by the host. Every use checks it for null first, so the screen still works when nothing
     * is attached.
     */
    public ProfileActionListener listener;
    private Dialog loginDialog;
    private MessageDialog logoutDialog;
    private Dialog shareDialog;
    private ViewPager viewPager;
    /**
     * Holds the two child fragments in tab order: index 0 is the LocalVideoFragment and index 1 is
     * the CollectTemplateFragment. The same list instance is handed to the pager adapter and is
     * searched later to reach the collect fragment.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private View overlayView;
    private TextView collapsedTitle;
    private TextView expandedTitle;
    private SimpleDraweeView avatarView;
    private ImageView settingsIcon;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private TextView tabOneCount;
    private TextView tabTwoCount;
    /**
     * Receives the result of the social platform authorization started in showLoginDialog and
     * turns a success into a backend login through doSocialLogin.
     */
    private UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onStart(SharePlatform platform) {
        }

        @Override
        public void onComplete(SharePlatform platform, int i, Map<String, String> map) {
            AnalyticsHelper.onEventWithLabel(getActivity(), "account_login_result", "成功");
            String type = "";
            // Maps the platform to the type code sent to the backend: QQ gives "2" and WEIXIN
            // gives "3". Any other platform sends type at its initial value.
            if (platform.equals(SharePlatform.QQ)) {
                type = "2";
            } else if (platform.equals(SharePlatform.WEIXIN)) {
                type = "3";
            }
            String id = map.get("uid");
            String name = map.get("name");
            String icon = map.get("iconurl");
            doSocialLogin(type, id, name, icon);
        }

        // Stored authorization is cleared for both WEIXIN and QQ, whichever one failed, so the
        // next attempt starts without a cached grant.
        @Override
        public void onError(SharePlatform platform, int i, Throwable throwable) {
            AnalyticsHelper.onEventWithLabel(getActivity(), "account_login_result", "失败");
            UMShareAPI.get(getActivity()).deleteOauth(getActivity(), SharePlatform.WEIXIN, null);
            UMShareAPI.get(getActivity()).deleteOauth(getActivity(), SharePlatform.QQ, null);
        }

        @Override
        public void onCancel(SharePlatform platform, int i) {
            AnalyticsHelper.onEventWithLabel(getActivity(), "account_login_result", "取消");
        }
    };
    /**
     * Used for the five named share targets. The MORE target in showShareDialog passes null, so it
     * gets no toast or analytics from here.
     */
    private ShareHelper.ShareListener shareListener = new ShareHelper.ShareListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onResult(ShareHelper.SharePlatform sharePlatform) {
            ProfileFragment.this.showToast(ProfileFragment.this.getAppContext().getResources().getString(R.string.e6));
            String label = null;
            // label stays null for any platform not listed, such as MORE, and the null check below
            // then skips the success event.
            switch (sharePlatform) {
                case WECHAT:
                    label = "微信";
                    break;
                case PYQ:
                    label = "朋友圈";
                    break;
                case QQ:
                    label = "QQ";
                    break;
                case WEIBO:
                    label = "微博";
                    break;
                case QZONE:
                    label = "QQ空间";
                    break;
            }
            if (label != null) {
                AnalyticsHelper.onEventWithLabel(getActivity(), "share_app_success", label);
            }

        }

        @Override
        public void onFailure() {
            ProfileFragment.this.showToast(R.string.e5);
        }

        @Override
        public void onCancel(ShareHelper.SharePlatform sharePlatform) {
            ProfileFragment.this.showToast(ProfileFragment.this.getAppContext().getResources().getString(R.string.dz));
        }

        @Override
        public void onNetworkError() {
            ProfileFragment.this.showToast(ProfileFragment.this.getAppContext().getResources().getString(R.string.e5));
        }
    };

    /**
     * The arguments Bundle is empty and only gives the fragment a non-null arguments object.
     */
    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // initViews needs the inflated tree before the view is returned, because it looks up every
        // header view and builds the pager from it.
        View view = inflater.inflate(R.layout.b9, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The session may have changed while this screen was hidden, for example through a logout
        // elsewhere, so the avatar and titles are redrawn each time the fragment resumes.
        refreshUserInfo();
    }

    @Override
    protected final void initListeners() {
    }

    @Override
    protected final void initViews(View view) {
        // The decoration is applied to R.id.k1, the same view that setupViewPager later uses as
        // the ViewPager. onPageScrolled then swaps this background as the user swipes between
        // pages.
        float radius = 4.0F;
        RecyclerDecorationBuilder
                .builder()
                .cornerRadii(getActivity(), new float[]{0f, 0f, radius, radius, 0f, 0f, 0f, 0f})
                .solidColor(0xFFFAFAFC)
                .applyTo(view.findViewById(R.id.k1));
        overlayView = view.findViewById(R.id.c_);
        avatarView = (SimpleDraweeView) view.findViewById(R.id.cr);
        collapsedTitle = (TextView) view.findViewById(R.id.il);
        expandedTitle = (TextView) view.findViewById(R.id.im);
        settingsIcon = (ImageView) view.findViewById(R.id.cx);
        leftIcon = (ImageView) view.findViewById(R.id.dd);
        rightIcon = (ImageView) view.findViewById(R.id.df);

        // One listener serves all five header views and branches on the view id. Inside it, the
        // fragment's listener field is reached as ProfileFragment.this.listener because this local
        // variable shadows it.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the avatar or the R.id.il title toggles by session state: logged out
                // opens the login dialog, logged in opens the logout confirmation.
                switch (v.getId()) {
                    case R.id.cr:
                    case R.id.il:
                        if (!UserSession.isLoggedIn()) {
                            AnalyticsHelper.onEventWithLabel(getActivity(), "person_person_avatar_click", "未登录");
                            showLoginDialog();
                            return;
                        }
                        AnalyticsHelper.onEventWithLabel(getActivity(), "person_person_avatar_click", "已登录");
                        showLogoutDialog();
                        break;
                    // The view held in settingsIcon (R.id.cx) forwards onAvatarClick, and the view
                    // held in leftIcon (R.id.dd) forwards onSettingsClick, as written.
                    case R.id.cx:
                        if (ProfileFragment.this.listener != null) {
                            ProfileFragment.this.listener.onAvatarClick();
                        }
                        break;
                    case R.id.dd:
                        if (ProfileFragment.this.listener != null) {
                            ProfileFragment.this.listener.onSettingsClick();
                        }
                        break;
                    case R.id.df:
                        AnalyticsHelper.onEventWithLabel(getActivity(), "share_app_show", "从我的页面");
                        showShareDialog();
                }
            }
        };

        avatarView.setOnClickListener(listener);
        view.findViewById(R.id.il).setOnClickListener(listener);
        view.findViewById(R.id.cx).setOnClickListener(listener);
        view.findViewById(R.id.dd).setOnClickListener(listener);
        view.findViewById(R.id.df).setOnClickListener(listener);


        // These two heights define the scroll range that the animation below normalizes. The
        // difference is 58dp, which is about 116px at a density of 2.
        final int maxHeight = DensityUtils.dpToPx(getContext(), 104.0F);
        final int minHeight = DensityUtils.dpToPx(getContext(), 46.0F);

        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.dw);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // scale goes from 0 when the bar is fully expanded toward 1 as verticalOffset
                // approaches -(maxHeight - minHeight). For example, with maxHeight 208px and
                // minHeight 92px, an offset of -58 gives 58 / 116 = 0.5.
                final float scale = (float) -verticalOffset / (maxHeight - minHeight);

                // The current translation is subtracted to recover the untranslated layout
                // position. Without this, each offset callback would add to the previous
                // translation and the titles would drift.
                float corTitleX = collapsedTitle.getX() - collapsedTitle.getTranslationX();
                float expTitleX = appBarLayout.getWidth() / 2 - expandedTitle.getMeasuredWidth() / 2;
                float corTitleY = collapsedTitle.getY() - collapsedTitle.getTranslationY();
                // Centers the title horizontally across the bar and vertically in a band of
                // minHeight at the bottom of maxHeight. With the numbers above and a 40px tall
                // title: 208 - 46 - 20 = 142.
                float expTitleY = maxHeight - minHeight / 2 - expandedTitle.getMeasuredHeight() / 2;
                collapsedTitle.setTranslationX((expTitleX - corTitleX) * scale);
                collapsedTitle.setTranslationY((expTitleY - corTitleY) * scale);
                expandedTitle.setTranslationX((expTitleX - corTitleX) * scale);
                expandedTitle.setTranslationY((expTitleY - corTitleY) * scale);
                // collapsedTitle fades 1.5 times as fast as scale rises and is clamped at 0. At
                // scale 0.5 its alpha is 0.25, and from scale 2/3 onward it is 0. expandedTitle
                // fades in linearly.
                collapsedTitle.setAlpha(Math.max(0, 1 - scale * 1.5f));
                expandedTitle.setAlpha(scale);
                overlayView.setAlpha(1 - scale);
                settingsIcon.setAlpha(1 - scale);
                leftIcon.setAlpha(1 - scale);
                rightIcon.setAlpha(1 - scale);
                // From scale 0.5 onward, the faded header views are disabled so that nearly
                // invisible views do not take taps.
                collapsedTitle.setEnabled(scale < 0.5);
                avatarView.setEnabled(scale < 0.5);
                settingsIcon.setEnabled(scale < 0.5);
                leftIcon.setEnabled(scale < 0.5);
                rightIcon.setEnabled(scale < 0.5);
            }
        });
        // This runs last because the pager lives inside the view tree that was just decorated and
        // wired above.
        setupViewPager(view);
    }

    /**
     * Reads the session each time it is called. The view fields it touches are assigned in
     * initViews, so it needs that method to have run first.
     */
    public final void refreshUserInfo() {
        if (UserSession.isLoggedIn()) {
            // Progressive rendering lets the avatar show coarse passes while the image from the
            // stored platform icon URL is still loading.
            ImageRequestBuilder newBuilderWithSource = ImageRequestBuilder.newBuilderWithSource(Uri.parse(UserSession.getPlatformIconUrl()));
            newBuilderWithSource.setProgressiveRenderingEnabled(true);
            ImageRequest build = newBuilderWithSource.build();
            this.avatarView.setImageRequest(build);
            this.collapsedTitle.setText(UserSession.getPlatformName());
            this.expandedTitle.setText(UserSession.getPlatformName());
        } else {
            this.avatarView.setImageResource(R.drawable.al);
            this.collapsedTitle.setText(R.string.ch);
            this.expandedTitle.setText(R.string.ca);
            // On logout, only the first CollectTemplateFragment in the list is refreshed; the loop
            // breaks once it is found.
            if (this.fragments != null && this.fragments.size() > 0) {
                for (Fragment fragment : this.fragments) {
                    if (fragment instanceof CollectTemplateFragment) {
                        ((CollectTemplateFragment) fragment).refresh();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reloads the collected-templates child with loadTemplates(true), the same reload that a
     * successful login performs in doSocialLogin.
     */
    public final void refreshLoginState() {
        if (this.fragments != null && this.fragments.size() > 0) {
            for (Fragment fragment : this.fragments) {
                if (fragment instanceof CollectTemplateFragment) {
                    ((CollectTemplateFragment) fragment).loadTemplates(true);
                    break;
                }
            }
        }
    }

    /**
     * Builds the two-page pager, connects each child's count callback to its tab badge, then
     * styles the tabs and picks up the badge views at the end.
     */
    private void setupViewPager(View view) {
        this.viewPager = (ViewPager) view.findViewById(R.id.k1);
        LocalVideoFragment localVideoFragment;
        CollectTemplateFragment collectFragment;
        // Fragments the child manager already holds are reused, so rebuilding the view does not
        // stack new child instances on top of old ones. If either type is not found, the null
        // checks below create it.
        List<Fragment> fragments = this.getChildManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            localVideoFragment = null;
            collectFragment = null;
            for (Fragment fragment : fragments) {
                if (fragment instanceof LocalVideoFragment) {
                    localVideoFragment = (LocalVideoFragment) fragment;
                }
                if (fragment instanceof CollectTemplateFragment) {
                    collectFragment = (CollectTemplateFragment) fragment;
                }
            }
        } else {
            localVideoFragment = LocalVideoFragment.newInstance();
            collectFragment = CollectTemplateFragment.newInstance();
        }
        if (localVideoFragment == null) {
            localVideoFragment = LocalVideoFragment.newInstance();
        }
        if (collectFragment == null) {
            collectFragment = CollectTemplateFragment.newInstance();
        }
        // Both count callbacks post through the pager, so the badge text is set on the UI thread.
        // tabOneCount and tabTwoCount are assigned only at the end of this method.
        localVideoFragment.setCountListener(new LocalVideoFragment.VideoCountListener() {
            @Override
            public void onCountChanged(final int count) {
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        tabOneCount.setText(String.valueOf(count));
                    }
                });
            }
        });
        // The list is cleared before adding, so repeated setup leaves exactly two entries in the
        // order the tabs expect.
        this.fragments.clear();
        this.fragments.add(localVideoFragment);
        collectFragment.setListener(new CollectTemplateFragment.CollectListener() {
            @Override
            public void onStateChanged(final int count) {
                viewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        tabTwoCount.setText(String.valueOf(count));
                    }
                });
            }

            @Override
            public void onTemplateSelected(TemplateBean template) {
                if (listener != null) {
                    listener.onTemplateClick(template);
                }
            }
        });
        this.fragments.add(collectFragment);
        this.viewPager.setAdapter(new FragmentTabAdapter(this.getChildManager(), this.fragments));
        // Worked cases for the check below: position 0 with rate 0.4 gives 0.4, which takes the
        // first branch; position 0 with rate 0.6 gives 0.6, and position 1 with rate 0 gives 1,
        // and both take the second. Each call builds and applies a new background.
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float rate, int offsetPixels) {
                // Round the corner above whichever tab is closer to being shown
                if (position + rate < 0.5F) {
                    float radius = 4.0F;
                    RecyclerDecorationBuilder.builder()
                            .cornerRadii(getActivity(), new float[]{0f, 0f, radius, radius, 0f, 0f, 0f, 0f})
                            .solidColor(0xFFFAFAFC)
                            .applyTo(viewPager);
                } else {
                    float radius = 4.0F;
                    RecyclerDecorationBuilder.builder()
                            .cornerRadii(getActivity(), new float[]{radius, radius, 0f, 0f, 0f, 0f, 0f, 0f})
                            .solidColor(0xFFFAFAFC)
                            .applyTo(viewPager);
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.h3);

        float tabRadius = 4.0F;
        RecyclerDecorationBuilder.builder()
                .cornerRadii(getActivity(), new float[]{tabRadius, tabRadius, tabRadius, tabRadius, 0f, 0f, 0f, 0f})
                .solidColor(0xFFDAD5F6)
                .applyTo(tabLayout);

        // setupWithViewPager creates one tab per adapter page. The loop below then replaces each
        // tab's content with a custom view and sets the position tag that onTabSelected reads.
        tabLayout.setupWithViewPager(this.viewPager);
        tabLayout.setSelectedTabIndicatorHeight(0);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tag holds the tab index set in the loop below. Selecting index 1, the
                // collect tab, while logged out opens the login dialog, but the page switch itself
                // still happens.
                int i = (int) tab.getTag();
                if (i == 1 && !UserSession.isLoggedIn()) {
                    showLoginDialog();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // 设置Tab样式
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            final TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                // The index is stored as the tag so onTabSelected can tell the tabs apart without
                // comparing Tab objects.
                tab.setTag(i);
                tab.setCustomView(createTabView(i));
            }
        }
        // Both badges are found by the same id R.id.q, each inside its own tab's custom view. This
        // requires at least two tabs with custom views set.
        tabOneCount = (TextView) tabLayout.getTabAt(0).getCustomView().findViewById(R.id.q);
        tabTwoCount = (TextView) tabLayout.getTabAt(1).getCustomView().findViewById(R.id.q);
    }

    /**
     * Inflates one custom tab view for the given position, which must be 0 or 1 to index the title
     * and icon arrays.
     */
    private View createTabView(int position) {
        View tabPageView = LayoutInflater.from(getContext()).inflate(R.layout.cj, null);

        // Position 0 gets its own background; every other position gets the second one.
        if (position == 0) {
            tabPageView.setBackgroundResource(R.drawable.bi);
        } else {
            tabPageView.setBackgroundResource(R.drawable.ba);
        }

        // Full-size layout params with zero margins and zero padding let the tab view fill its
        // whole slot.
        ViewGroup.MarginLayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);

        params.setMargins(0, 0, 0, 0);

        tabPageView.setLayoutParams(params);
        tabPageView.setPadding(0, 0, 0, 0);

        ImageView tabIcon = (ImageView) tabPageView.findViewById(R.id.d3);
        TextView tabText = (TextView) tabPageView.findViewById(R.id.ig);
        tabText.setText(tabTitles[position]);

        // The first state that matches wins. The unselected entry uses the negated state_selected,
        // so a selected tab skips it and matches the second entry.
        StateListDrawable tabIconDrawable = new StateListDrawable();
        tabIconDrawable.addState(new int[]{-android.R.attr.state_selected}, BelribexApplication.instance.getResources().getDrawable(unselectedIcons[position]));
        tabIconDrawable.addState(new int[]{android.R.attr.state_selected}, BelribexApplication.instance.getResources().getDrawable(selectedIcons[position]));
        tabIcon.setImageDrawable(tabIconDrawable);

        return tabPageView;
    }

    /**
     * The dialog is built once and kept. Later calls only show it again with the same listeners.
     */
    private void showLoginDialog() {
        if (this.loginDialog == null) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.d7:
                            AnalyticsHelper.onEventWithLabel(getActivity(), "account_login_select", "微信");
                            UMShareAPI.get(BelribexApplication.instance).getPlatformInfo(getActivity(), SharePlatform.WEIXIN, authListener);
                            break;
                        case R.id.d6:
                            AnalyticsHelper.onEventWithLabel(getActivity(), "account_login_select", "QQ");
                            UMShareAPI.get(BelribexApplication.instance).getPlatformInfo(getActivity(), SharePlatform.QQ, authListener);
                            break;
                    }
                    // The dialog is dismissed after any tap on either platform button, whichever
                    // one was chosen.
                    loginDialog.dismiss();
                }
            };

            loginDialog = new LoginDialog(getContext());
            loginDialog.findViewById(R.id.d7).setOnClickListener(listener);
            loginDialog.findViewById(R.id.d6).setOnClickListener(listener);
        }
        loginDialog.show();
    }

    /**
     * Exchanges the social platform identity for a backend token. The loading indicator appears
     * only when the host activity implements LoadingHost, and onFinish hides it again.
     */
    private void doSocialLogin(final String type, final String uid, final String name, final String iconUrl) {
        FragmentActivity host = getActivity();
        if (host instanceof LoadingHost) {
            ((LoadingHost) host).showLoading(true, true);
        }
        BelribexApi.getSocialToken(getContext(), getClass().getSimpleName(), type, uid, new NetBeanCallback<NetBean<SocialTokenBean>>() {
            @Override
            public void onData(NetBean<SocialTokenBean> data) {
                super.onData(data);
                final Activity activity = getActivity();
                // The callback can arrive after the fragment has left its activity, so results are
                // applied only while the activity exists and is not finishing.
                if (activity != null && !activity.isFinishing()) {
                    String token = data.getData().getToken();
                    // The session must be saved before refreshUserInfo runs, because that method
                    // reads the login state and the platform name and icon back from UserSession.
                    UserSession.saveLogin(type, uid, name, iconUrl, token);
                    refreshUserInfo();
                    if (fragments != null && fragments.size() > 0) {
                        for (Fragment fragment : fragments) {
                            if (fragment instanceof CollectTemplateFragment) {
                                ((CollectTemplateFragment) fragment).loadTemplates(true);
                                break;
                            }
                        }
                        // Other local receivers learn of the login through this broadcast, the
                        // same action that logout sends.
                        Intent intent = new Intent("com.belribex.templateandroid.action.LOGIN_STATUS_CHANGED");
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                    }
                }
            }

            @Override
            public void onError(HttpResponse error) {
                super.onError(error);
            }

            // onFinish hides the loading indicator, so it clears after both success and error.
            @Override
            public void onFinish() {
                super.onFinish();
                FragmentActivity host = getActivity();
                if (host instanceof LoadingHost) {
                    ((LoadingHost) host).hideLoading();
                }
            }
        });
    }

    /**
     * Returns early without an activity, since the dialog needs one to be built. The dialog is
     * created once, and its buttons keep the activity captured at that first creation.
     */
    private void showLogoutDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (this.logoutDialog == null) {
            this.logoutDialog = new MessageDialog(activity);
            // In this dialog the negative button (R.string.dq) performs the logout: it clears the
            // session, redraws the header and broadcasts the login-state change. The positive
            // button only dismisses.
            this.logoutDialog.setTitleRes(R.string.ds).applyLightTheme().setMessage(R.string.dp).setNegativeButton(R.string.dq, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logoutDialog.dismiss();
                    UserSession.logout(activity);
                    refreshUserInfo();
                    Intent intent = new Intent("com.belribex.templateandroid.action.LOGIN_STATUS_CHANGED");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                }
            }).setPositiveButton(2131624098, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    logoutDialog.dismiss();
                }
            });
        }
        this.logoutDialog.show();
    }

    /**
     * Built once and reused, like the login dialog. Each of the six buttons logs its target,
     * starts a share and then dismisses the dialog.
     */
    private void showShareDialog() {
        if (this.shareDialog == null) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.dj:
                            AnalyticsHelper.onEventWithLabel(getActivity(), "share_app_click", "朋友圈");
                            ShareHelper.shareVideo(getActivity(), ShareHelper.SharePlatform.PYQ, shareListener);
                            break;
                        case R.id.dn:
                            AnalyticsHelper.onEventWithLabel(getActivity(), "share_app_click", "微博");
                            ShareHelper.shareVideo(getActivity(), ShareHelper.SharePlatform.WEIBO, shareListener);
                            break;
                        case R.id.dm:
                            AnalyticsHelper.onEventWithLabel(getActivity(), "share_app_click", "微信");
                            ShareHelper.shareVideo(getActivity(), ShareHelper.SharePlatform.WECHAT, shareListener);
                            break;
                        case R.id.dl:
                            AnalyticsHelper.onEventWithLabel(getActivity(), "share_app_click", "QQ空间");
                            ShareHelper.shareVideo(getActivity(), ShareHelper.SharePlatform.QZONE, shareListener);
                            break;
                        case R.id.dk:
                            AnalyticsHelper.onEventWithLabel(getActivity(), "share_app_click", "QQ");
                            ShareHelper.shareVideo(getActivity(), ShareHelper.SharePlatform.QQ, shareListener);
                            break;
                        case R.id.di:
                            AnalyticsHelper.onEventWithLabel(getActivity(), "share_app_click", "其他");
                            // The MORE target is shared with a null listener, so shareListener's
                            // toasts and success analytics do not run for it.
                            ShareHelper.shareVideo(getActivity(), ShareHelper.SharePlatform.MORE, null);
                            break;
                    }
                    shareDialog.dismiss();
                }
            };
            // The dialog is built from layout R.layout.av, and every button looked up below must
            // exist in that layout.
            this.shareDialog = new BaseDialog(getContext(), R.layout.av);
            this.shareDialog.findViewById(R.id.dm).setOnClickListener(listener);
            this.shareDialog.findViewById(R.id.dj).setOnClickListener(listener);
            this.shareDialog.findViewById(R.id.dk).setOnClickListener(listener);
            this.shareDialog.findViewById(R.id.dn).setOnClickListener(listener);
            this.shareDialog.findViewById(R.id.dl).setOnClickListener(listener);
            this.shareDialog.findViewById(R.id.di).setOnClickListener(listener);
        }
        this.shareDialog.show();
    }

    /**
     * Callbacks that the host supplies through the public listener field: two forwarded header
     * taps, and a template chosen in the collect tab.
     */
    public interface ProfileActionListener {
        void onSettingsClick();

        void onTemplateClick(TemplateBean template);

        void onAvatarClick();
    }
}
