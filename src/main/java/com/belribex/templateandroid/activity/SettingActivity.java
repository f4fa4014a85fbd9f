/*
 * Runs the settings screen. setupItem fills each row from a shared item layout (icon, title,
 * right-hand text), and one click listener handles all rows and share buttons. Rows open feedback,
 * check for updates over the network and show an update dialog, clear cached data, or log out
 * through a confirmation dialog that broadcasts the login change. The cache size text is computed
 * once in initView and only blanked after clearing. Share buttons share the app through
 * ShareHelper.shareVideo and log click and success events.
 */
package com.belribex.templateandroid.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.socialize.UMShareAPI;
import com.videoapp.kuaidou.R;
import com.belribex.template.AnalyticsHelper;
import com.belribex.template.CacheUtils;
import com.belribex.template.HttpResponse;
import com.belribex.template.JsonCallback;
import com.belribex.template.LoadingHost;
import com.belribex.template.MessageDialog;
import com.belribex.template.PathUtils;
import com.belribex.template.RequestParams;
import com.belribex.template.ShareHelper;
import com.belribex.template.StorageManager2;
import com.belribex.template.TemplateUtils;
import com.belribex.template.UpdateDialogFragment;
import com.belribex.template.UserSession;
import com.belribex.template.BelribexApi;
import com.belribex.templateandroid.entity.AppUpdateInfoResult;
import com.belribex.templateandroid.entity.NetBean;

public class SettingActivity extends LoadingHost {
    /**
     * Built on the first logout tap and reused afterwards.
     */
    private MessageDialog logoutDialog;
    /**
     * Kept so the logout handler can hide the row after logging out.
     */
    private View loginItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a7);

        // Setting the navigation bar color needs API 21 or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.ct));
        }
        initView();
        initData();
    }

    @Override
    protected final void initView() {

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                switch (id) {
                    case R.id.d4:
                        onBackPressed();
                        break;
                    // Both feedback rows open FeedbackActivity and differ only in the boolean they
                    // pass.
                    case R.id.g8:
                        FeedbackActivity.start(SettingActivity.this, false);
                        break;
                    case R.id.g_:
                        FeedbackActivity.start(SettingActivity.this, true);
                        break;
                    case R.id.g9:
                        // The row is hidden when logged out; this check also ignores taps in that
                        // state.
                        if (UserSession.isLoggedIn()) {
                            showLogoutDialog();
                        }
                        break;
                    case R.id.ga:
                        AnalyticsHelper.onEvent(SettingActivity.this, "setting_update_click");
                        checkUpdate();
                        break;
                    case R.id.g7:
                        // After clearing, the row's size text is set to empty instead of being
                        // recomputed.
                        CacheUtils.clearCache(SettingActivity.this);
                        CacheUtils.clearData(SettingActivity.this);
                        TemplateUtils.cleanResDirs(SettingActivity.this);
                        TextView cacheSizeText = findViewById(R.id.g7).findViewById(R.id.jd);
                        cacheSizeText.setText("");
                        showToast(R.string.dn);
                        break;
                    case R.id.dm:
                        AnalyticsHelper.onEventWithLabel(SettingActivity.this, "share_app_click", "微信");
                        ShareHelper.shareVideo(SettingActivity.this, ShareHelper.SharePlatform.WECHAT, shareCallback);
                        break;
                    case R.id.dj:
                        AnalyticsHelper.onEventWithLabel(SettingActivity.this, "share_app_click", "朋友圈");
                        ShareHelper.shareVideo(SettingActivity.this, ShareHelper.SharePlatform.PYQ, shareCallback);
                        break;
                    case R.id.dk:
                        AnalyticsHelper.onEventWithLabel(SettingActivity.this, "share_app_click", "QQ");
                        ShareHelper.shareVideo(SettingActivity.this, ShareHelper.SharePlatform.QQ, shareCallback);
                        break;
                    case R.id.dl:
                        AnalyticsHelper.onEventWithLabel(SettingActivity.this, "share_app_click", "QQ空间");
                        ShareHelper.shareVideo(SettingActivity.this, ShareHelper.SharePlatform.QZONE, shareCallback);
                        break;
                    case R.id.dn:
                        AnalyticsHelper.onEventWithLabel(SettingActivity.this, "share_app_click", "微博");
                        ShareHelper.shareVideo(SettingActivity.this, ShareHelper.SharePlatform.WEIBO, shareCallback);
                        break;
                }
            }
        };

        // back button
        ImageView backButton = findViewById(R.id.d4);
        backButton.setImageResource(R.drawable.gc);
        findViewById(R.id.d4).setOnClickListener(listener);

        // title
        TextView titleView = findViewById(R.id.j_);
        titleView.setText(getText(R.string.dw));
        // ARGB literal with full alpha.
        titleView.setTextColor(0xFF37373B);

        setupItem(R.id.g8, R.drawable.hp, getString(R.string.dr), "")
                .setOnClickListener(listener);

        setupItem(R.id.g_, R.drawable.hw, getString(R.string.dv), "")
                .setOnClickListener(listener);

        // clear cache
        setupItem(R.id.g7, R.drawable.ho, getString(R.string.dm), getCacheSize())
                .setOnClickListener(listener);

        // app update
        setupItem(R.id.ga, R.drawable.hv, getString(R.string.dt), getVersionName())
                .setOnClickListener(listener);

        // 退出登录
        loginItem = setupItem(R.id.g9, R.drawable.hr, getString(R.string.ds), "");
        // Visibility follows the login state as it is when the screen is built.
        loginItem.setVisibility(UserSession.isLoggedIn() ? View.VISIBLE : View.GONE);
        loginItem.setOnClickListener(listener);

        findViewById(R.id.dm).setOnClickListener(listener);
        findViewById(R.id.dj).setOnClickListener(listener);
        findViewById(R.id.dk).setOnClickListener(listener);
        findViewById(R.id.dl).setOnClickListener(listener);
        findViewById(R.id.dn).setOnClickListener(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The row with the given id must contain views d1, ik and jd. The row is returned so the
     * caller can attach a listener.
     */
    private View setupItem(int id, int iconResId, String title, String extra) {
        View itemView = findViewById(id);

        ImageView iconView = itemView.findViewById(R.id.d1);
        TextView titleView = itemView.findViewById(R.id.ik);
        TextView extraView = itemView.findViewById(R.id.jd);

        iconView.setImageResource(iconResId);
        titleView.setText(title);
        extraView.setText(extra);
        return itemView;
    }

    @Override
    protected final void initData() {
        AnalyticsHelper.onEventWithLabel(SettingActivity.this, "share_app_show", "从设置页");
    }

    public static void start(Activity context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
        overrideTransition(context, true);
    }

    /**
     * shareVideo calls are made without showing loading, so onStart has nothing to dismiss.
     */
    private ShareHelper.ShareListener shareCallback = new ShareHelper.ShareListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onResult(ShareHelper.SharePlatform platform) {
            // Only these five platforms can be shared from here, and each maps to a label for
            // "share_app_success".
            showToast(getResources().getString(R.string.e6));
            String platformName = null;
            switch (platform) {
                case WECHAT:
                    platformName = "微信";
                    break;
                case PYQ:
                    platformName = "朋友圈";
                    break;
                case QQ:
                    platformName = "QQ";
                    break;
                case WEIBO:
                    platformName = "微博";
                    break;
                case QZONE:
                    platformName = "QQ空间";
                    break;
            }
            if (platformName != null) {
                AnalyticsHelper.onEventWithLabel(SettingActivity.this, "share_app_success", platformName);
            }
        }

        @Override
        public void onFailure() {
            showToast(R.string.e5);
        }

        @Override
        public void onNetworkError() {
            showToast(getResources().getString(R.string.e5));
        }

        @Override
        public void onCancel(ShareHelper.SharePlatform platform) {
            showToast(getResources().getString(R.string.dz));
        }
    };

    @Override
    public void finish() {
        super.finish();
        overrideTransition(this, false);
    }

    private String getCacheSize() {
        long size = 0;
        try {
            // Adds the sizes of seven directories. Any exception makes the row show no text.
            size += CacheUtils.getFolderSize(StorageManager2.getCacheRoot(this));
            size += CacheUtils.getFolderSize(StorageManager2.getDataRoot(this));
            size += CacheUtils.getFolderSize(PathUtils.getVideoDir(this));
            size += CacheUtils.getFolderSize(PathUtils.getCropDir(this));
            size += CacheUtils.getFolderSize(PathUtils.getDraftDir(this));
            size += CacheUtils.getFolderSize(PathUtils.getResDir(this));
            size += CacheUtils.getFolderSize(PathUtils.getLogDir(this));

            // A total of zero gives an empty string, so the row shows no size rather than a zero
            // value.
            if (size == 0) {
                return "";
            }
            return CacheUtils.formatSize(size);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private String getVersionName() {
        try {
            // A NameNotFoundException gives an empty version text.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private void checkUpdate() {
        // Loading stays up until onFinish dismisses it.
        showLoading(true, true);
        RequestParams requestParams = new RequestParams();
        BelribexApi.checkUpdate(this, getClass().getSimpleName(), requestParams, new JsonCallback<NetBean<AppUpdateInfoResult>>() {
            @Override
            public void onSuccess(HttpResponse<NetBean<AppUpdateInfoResult>> response) {
                super.onSuccess(response);

                // A null response, a missing body or missing data all show the same cn message.
                if (response == null) {
                    showToast(R.string.cn);
                    return;
                }

                NetBean<AppUpdateInfoResult> netBean = response.body;
                if (netBean == null || netBean.getData() == null) {
                    showToast(R.string.cn);
                } else {
                    // Code 0 shows cn, code 2 shows ag, and any other code opens the update
                    // dialog. Placing default before case 2 does not change which case matches.
                    switch (netBean.getCode()) {
                        case 0:
                            showToast(R.string.cn);
                            break;
                        default:
                            AppUpdateInfoResult data = netBean.getData();
                            AnalyticsHelper.onEventWithLabel(SettingActivity.this, "update_info_show", "手动检测");
                            showUpdateDialog(data);
                            break;
                        case 2:
                            showToast(R.string.ag);
                            break;
                    }
                }
            }

            @Override
            public void onFinish() {
                // Dismisses the loading indicator after the request finishes, whatever the
                // outcome.
                super.onFinish();
                dismissLoading();
            }
        });
    }


    private void showUpdateDialog(AppUpdateInfoResult info) {
        String dialogTag = UpdateDialogFragment.class.getName();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuses a dialog already attached under this tag, so a repeat check does not stack a
        // second fragment.
        UpdateDialogFragment updateDialog = (UpdateDialogFragment) fragmentManager.findFragmentByTag(dialogTag);
        if (updateDialog == null) {
            updateDialog = UpdateDialogFragment.newInstance(info);
        }
        if (updateDialog != null) {
            // The listener is reassigned on every call, including on a reused dialog.
            updateDialog.listener = new UpdateDialogFragment.UpdateDialogListener() {
                @Override
                public void onLaterClick() {
                    AnalyticsHelper.onEventWithLabel(SettingActivity.this, "update_info_click_download", "手动检测");
                }

                @Override
                public void onForceUpdateClick() {
                    // A forced update closes the settings screen.
                    finish();
                }
            };

            // Shows the dialog only if it is not already showing.
            if (!updateDialog.isShowing()) {
                updateDialog.show(fragmentManager, dialogTag);
            }
        }
    }

    private void showLogoutDialog() {
        if (logoutDialog == null) {
            logoutDialog = new MessageDialog(this);
            logoutDialog.applyLightTheme();
            logoutDialog.setTitleRes(R.string.ds)
                    .setMessage(R.string.dp)
                    .setNegativeButton(R.string.dq, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            logoutDialog.dismiss();
                            UserSession.logout(SettingActivity.this);
                            // Hides the logout row again now that the session has ended.
                            loginItem.setVisibility(UserSession.isLoggedIn() ? View.VISIBLE : View.GONE);
                            // Local broadcast so other screens in the process can refresh their
                            // login state.
                            LocalBroadcastManager.getInstance(SettingActivity.this).sendBroadcast(new Intent("com.belribex.templateandroid.action.LOGIN_STATUS_CHANGED"));
                        }
                    })
                    .setPositiveButton(R.string.b4, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            logoutDialog.dismiss();
                        }
                    });
        }
        logoutDialog.show();
    }
}
