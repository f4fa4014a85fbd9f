/*
 * Runs the app's main screen. Two bottom tabs switch between a home fragment and a profile
 * fragment that share one container, and a category overlay fragment sits in a second container
 * above them. Startup checks an app-check preference, registers a local broadcast receiver, then
 * loads home data once storage permission is held; the loaded data feeds both the home and
 * category fragments. Template clicks from any fragment open a detail activity, and the result it
 * returns updates the favourite flag in the fragments. An update check runs on resume when a
 * stored latest version is newer than the installed one, and the dialog appears only when
 * shouldShowUpdate allows it.
 */
package com.belribex.templateandroid.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.umeng.socialize.UMShareAPI;
import com.videoapp.kuaidou.R;
import com.belribex.template.AnalyticsHelper;
import com.belribex.template.AppPreferences;
import com.belribex.template.AppVersion;
import com.belribex.template.CategoryHomeFragment;
import com.belribex.template.FilterStatistics;
import com.belribex.template.HomeFragment;
import com.belribex.template.HttpResponse;
import com.belribex.template.JsonCallback;
import com.belribex.template.LoadingHost;
import com.belribex.template.NetBeanCallback;
import com.belribex.template.OnPermissionGranted;
import com.belribex.template.PermissionHelper;
import com.belribex.template.ProfileFragment;
import com.belribex.template.RequestParams;
import com.belribex.template.UpdateDialogFragment;
import com.belribex.template.BelribexApi;
import com.belribex.templateandroid.entity.AppUpdateInfoResult;
import com.belribex.templateandroid.entity.HomeBean;
import com.belribex.templateandroid.entity.NetBean;
import com.belribex.templateandroid.entity.TemplateBean;
import com.belribex.templateandroid.entity.TemplateCategoryBean;

public class MainActivity extends LoadingHost {
    // 数据
    private int page = 1;
    /**
     * Null until loadHomeData succeeds. While it is null, the home listeners and
     * showCategoryFragment return early, and isHomeDataMissing reports true.
     */
    private HomeBean homeData;
    /**
     * detailOpening blocks a second detail launch until the window regains focus. updateShown,
     * once set by autoShowUpdate, stops any further automatic dialog. resumed follows onResume and
     * onPause.
     */
    private boolean detailOpening, updateShown, resumed;
    /**
     * Set only by checkAppUpdate, when the response carries data and its code is neither 0 nor 2.
     * Once it is set, onResume retries showing the dialog instead of checking again.
     */
    private AppUpdateInfoResult updateInfo;
    /**
     * The template whose detail screen was opened last. onActivityResult matches the returned
     * template against it by ID, then clears it.
     */
    private TemplateBean selectedTemplate = null;
    // 广播
    private ActionReceiver actionReceiver;
    // 视图
    private TextView homeTab, mineTab;
    /**
     * These fields can point at stale instances, so each bind method looks the fragment up again
     * by its class-name tag before attaching a listener.
     */
    private HomeFragment homeFragment;
    private ProfileFragment mineFragment;
    private CategoryHomeFragment categoryFragment;

    public static void start(Activity context) {
        context.startActivity(new Intent(context, MainActivity.class));
        applyTransition(context, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setNavigationBarColor exists only from API 21, hence the version check.
        setContentView(R.layout.a5);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(ContextCompat.getColor(MainActivity.this, R.color.ct));
        }
        // Views come first because the home data callback started from initData pushes data into
        // the fragments created here.
        initViews();
        initData();
    }

    @Override
    protected final void initViews() {
        // bindTabs must run before selectTab, which dereferences both tab views. The bind calls
        // reattach listeners to any fragments the manager already holds.
        addMineFragment();
        bindTabs();
        selectTab(0);
        bindHomeListener();
        bindMineListener();
        bindCategoryListener();
        // default fragment
        showMineFragment(false);
        // homeData is still null here, so the home fragment is created empty and later filled
        // through setHomeData.
        showHomeFragment(true);
        // Created with no data and hidden. loadHomeData later passes data through updateHomeData.
        addCategoryFragment(null);
    }

    @Override
    protected final void initData() {
        // 是否校验 Apk
        AppPreferences.getInstance(MainActivity.this);
        if (!AppPreferences.isAppCheck()) {
            // Finishing here returns before the receiver is registered, so actionReceiver stays
            // null and onDestroy skips unregistering.
            MainActivity.this.finish();
            return;
        }
        // 注册广播
        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belribex.templateandroid.action.EXIT_APP");
        filter.addAction("com.belribex.templateandroid.action.LOGIN_STATUS_CHANGED");
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app's process
        // reach it.
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(actionReceiver, filter);
        // When the permission is already held, this leads straight to loadHomeData.
        requestStoragePermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the check below, because shouldShowUpdate requires the activity to be
        // resumed.
        resumed = true;
        // Once update info is known, no network check is repeated; the activity only retries
        // showing the dialog.
        if(updateInfo != null) {
            // 更新或显示
            if(shouldShowUpdate()) {
                // 自动显示更新
                autoShowUpdate();
            }
        }else{
            // 判断是否有新版
            AppPreferences.getInstance(MainActivity.this);
            String newestVersion = AppPreferences.getLatestVer();
            // With no stored latest version there is nothing to compare, so no check is made.
            if (TextUtils.isEmpty(newestVersion)) return;
            // The installed version is read from the package; a stored latest version that compares
            // higher triggers the update request.
            AppVersion oldVer;
            try {
                oldVer = new AppVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // If the package's own info can't be read, the check is skipped for this resume.
                return;
            }
            AppVersion newestVer = new AppVersion(newestVersion);
            // A negative result means the installed version orders before the stored one.
            if (oldVer.compareTo(newestVer) < 0) {
                // 检查更新
                checkAppUpdate();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared so that an update response arriving while paused won't open the dialog. It waits
        // for the next onResume instead.
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when initData finished early, in which case nothing was registered.
        if (actionReceiver != null) {
            LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(actionReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        // 优先从底层向上关闭
        if(isFragmentShowing(categoryFragment)) {
            // Back closes the category overlay first. Passing -1 keeps its current page. Only when
            // the overlay is not showing does the default back run.
            showCategoryFragment(false, -1);
            return;
        }
        // 默认返回方法
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 底层 fragment
        if (isFragmentShowing(categoryFragment) && categoryFragment != null) {
            // A new intent hides the overlay with no animation, returning to the tab view.
            switchFragment(categoryFragment, 0, 0, false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the share SDK first, whatever its request code.
        UMShareAPI.get(MainActivity.this).onActivityResult(requestCode, resultCode, data);
        // Only request code 100 with RESULT_OK is handled below; other results reach only the
        // share SDK.
        if(requestCode == 100 && resultCode == Activity.RESULT_OK) {
            if(selectedTemplate == null) return;
            if(data == null) return;
            // 获取模板
            TemplateBean template = data.getParcelableExtra("bundleKeyTemplate");
            if(template == null) return;
            // 更新收藏
            if (selectedTemplate.getTemplateId().equals(template.getTemplateId())) {
                selectedTemplate.setIsCollect(template.getIsCollect());
                // update
                if (homeFragment != null) {
                    homeFragment.refreshTemplate(selectedTemplate);
                }
                if (categoryFragment != null) {
                    categoryFragment.updateTemplate(selectedTemplate);
                }
            }
            // Cleared whether or not the IDs matched, so a later result can't match an old
            // selection.
            selectedTemplate = null;

            // 更新收藏数量
            if(mineFragment == null) return;
            // The profile is refreshed so its favourites reflect the change.
            mineFragment.refreshLoginState();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus comes back when the detail activity closes, so the click guard is released here.
        // Losing focus leaves it set.
        if(hasFocus) {
            detailOpening = false;
        }
    }

    //////////////////////////////////////////
    //////////////实现权限接口////////////////
    //////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets PermissionHelper process the outcome after the framework call.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, MainActivity.this);
    }

    //////////////////////////////////////////
    //////////////实现接口//////////////////////
    //////////////////////////////////////////
    public final void requestStoragePermission() {
        getExternalStoragePermission();
    }

    /**
     * True until the first successful home load.
     */
    public final boolean isHomeDataMissing() {
        return homeData == null;
    }

    public final void onLoadFailed() {
        // Same toast as the network error path in loadHomeData.
        showToast(R.string.cn);
    }

    //////////////////////////////////////////
    //////////////权限申请////////////////////
    //////////////////////////////////////////
    @OnPermissionGranted(requestCode = 100)
    void getExternalStoragePermission() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (PermissionHelper.hasPermissions(MainActivity.this, perms)) {
            loadHomeData();
            return;
        }
        // 没有权限
        PermissionHelper.requestPermissions(MainActivity.this, getResources().getString(R.string.d0), perms);
    }

    //////////////////////////////////////////
    //////////////模块分割////////////////////
    //////////////1.导航控制////////////////
    //////////////////////////////////////////

    private void bindTabs() {
        homeTab = (TextView)findViewById(R.id.ih);
        mineTab = (TextView)findViewById(R.id.ir);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Either tab hides both tab fragments, then shows the chosen one. The category
                // overlay in its own container is not touched.
                switch (v.getId()) {
                    case R.id.ih: // 首页
                    {
                        selectTab(0);
                        showFragments();
                        // Showing home may also open a pending update dialog.
                        showHomeFragment(true);
                    }
                    break;
                    case R.id.ir: //  我的
                    {
                        selectTab(1);
                        showFragments();
                        showMineFragment(true);
                    }
                    break;
                }
            }
        };

        homeTab.setOnClickListener(listener);
        mineTab.setOnClickListener(listener);
    }

    private void selectTab(int idx) {
        // 0 selects home and 1 selects the profile; any other value changes nothing. The selected
        // tab gets 0xFF5E58DD and the other gets 0xFFB2B3D3.
        if (idx == 0) {
            homeTab.setSelected(true);
            homeTab.setTextColor(0xFF5E58DD);
            mineTab.setSelected(false);
            mineTab.setTextColor(0xFFB2B3D3);
        }
        if (idx == 1) {
            homeTab.setSelected(false);
            homeTab.setTextColor(0xFFB2B3D3);
            mineTab.setSelected(true);
            mineTab.setTextColor(0xFF5E58DD);
        }
    }

    ///////////////////////////
    /////////////Fragments/////
    ///////////////////////////

    // 隐藏首页和我的
    private void showFragments() {
        // Passing false to showHomeFragment never triggers the update dialog, since that path
        // needs show to be true.
        showHomeFragment(false);
        showMineFragment(false);
    }

    //////////////////////////////////////////
    //////////////模块分割////////////////////
    //////////////2.主页控制////////////////
    //////////////////////////////////////////

    private void addHomeFragment(HomeBean homeData) {
        // The class-name tag lets findFragment recover an existing instance. homeData is used only
        // when a new fragment is created.
        String fragmentTag = HomeFragment.class.getName();
        homeFragment = (HomeFragment)findFragment(fragmentTag);
        if(homeFragment == null) {
            homeFragment = HomeFragment.newInstance(homeData);
            addFragment(homeFragment, R.id.c4, fragmentTag);
        }
        // The listener is a plain field on the instance, so it is assigned again after every
        // lookup.
        bindHomeListener();
    }

    private void bindHomeListener() {
        // The manager's instance wins over the field. During initViews this runs before any home
        // fragment exists and simply returns.
        HomeFragment foundHome = (HomeFragment)findFragment(HomeFragment.class.getName());
        if(foundHome != null) {
            homeFragment = foundHome;
        }
        if(homeFragment == null) {
            return;
        }
        homeFragment.listener = new HomeFragment.HomeListener() {
            @Override
            public final void onMoreClicked() {
                // Ignored until home data has loaded.
                if(homeData == null) return;
                // 全部入口
                AnalyticsHelper.onEventWithLabel(MainActivity.this, "main_demo_list_show", "从推荐-全部入口");
                // Opens the overlay on page 0.
                showCategoryFragment(true, 0);
            }

            @Override
            public final void onCategoryClicked(int pos, TemplateCategoryBean category) {
                if(homeData == null) return;
                // 展示模板
                AnalyticsHelper.onEventWithLabel(MainActivity.this, "main_demo_list_show", "从首页分类");
                AnalyticsHelper.onEventWithLabel(MainActivity.this, "main_demo_category_click", category.getCategoryName());
                // The fragment's position becomes the overlay's page index.
                showCategoryFragment(true, pos);
            }

            @Override
            public final void onTemplateClicked(TemplateBean template) {
                if(detailOpening) return;
                // The guard is set before anything else and released in onWindowFocusChanged.
                detailOpening = true;
                if(homeData == null) return;
                // 展示详情
                AnalyticsHelper.onEventWithLabel(MainActivity.this, "main_demo_info_show", "从首页列表");
                FilterStatistics.reportShow(MainActivity.this, template);
                // Remembered so onActivityResult can match the returned template.
                selectedTemplate = template;
                TemplateDetailActivity.launch(MainActivity.this, template);
            }
        };
    }

    private void showHomeFragment(boolean show) {
        // Creates the fragment lazily. The zeros pass no animation resources to switchFragment.
        if (homeFragment == null) {
            addHomeFragment(homeData);
        }
        switchFragment(homeFragment, 0, 0, show);
        // 自动尝试更新
        if (show && shouldShowUpdate()) {
            autoShowUpdate();
        }
    }

    private void updateHomeFragment(HomeBean homeData) {
        // When no fragment exists yet, the data is passed at creation instead of through
        // setHomeData.
        if (homeFragment == null) {
            addHomeFragment(homeData);
            return;
        }
        // 设置数据
        homeFragment.setHomeData(homeData);
    }

    //////////////////////////////////////////
    //////////////模块分割////////////////////
    //////////////3.我的控制////////////////
    //////////////////////////////////////////

    private void addMineFragment() {
        // Same tag lookup as the home fragment. Both tab fragments share container R.id.c4.
        String fragmentTag = ProfileFragment.class.getName();
        mineFragment = (ProfileFragment)findFragment(fragmentTag);
        if (mineFragment == null) {
            mineFragment = ProfileFragment.newInstance();
            addFragment(mineFragment, R.id.c4, fragmentTag);
        }
        bindMineListener();
    }

    private void bindMineListener() {
        ProfileFragment foundMine = (ProfileFragment)findFragment(ProfileFragment.class.getName());
        if (foundMine != null) {
            mineFragment = foundMine;
        }
        if (mineFragment == null) {
            return;
        }
        mineFragment.listener = new ProfileFragment.ProfileActionListener() {
            @Override
            public final void onSettingsClick() {
                DraftsActivity.start(MainActivity.this);
            }

            @Override
            public final void onAvatarClick() {
                // 进入设置
                AnalyticsHelper.onEvent(MainActivity.this, "person_setting_click");
                SettingActivity.start(MainActivity.this);
            }

            @Override
            public final void onTemplateClick(TemplateBean template) {
                // Same guard as the home and category template clicks, shared through
                // detailOpening.
                if(detailOpening) return;
                detailOpening = true;
                // 展示详情 - 我的
                AnalyticsHelper.onEventWithLabel(MainActivity.this, "main_demo_info_show", "从收藏列表");
                FilterStatistics.reportShow(MainActivity.this, template);
                selectedTemplate = template;
                TemplateDetailActivity.launch(MainActivity.this, template);
            }
        };
    }

    private void showMineFragment(boolean show) {
        if (mineFragment == null) {
            addMineFragment();
        }
        switchFragment(mineFragment, 0, 0, show);
    }


    //////////////////////////////////////////
    //////////////模块分割////////////////////
    //////////////4.全部控制////////////////
    //////////////////////////////////////////

    private void addCategoryFragment(HomeBean homeData) {
        // The overlay uses its own container, R.id.c3, separate from the tab container.
        String fragmentTag = CategoryHomeFragment.class.getName();
        categoryFragment = (CategoryHomeFragment)findFragment(fragmentTag);
        if(categoryFragment == null) {
            categoryFragment = CategoryHomeFragment.newInstance(homeData);
            addFragment(categoryFragment, R.id.c3, fragmentTag);
            // The overlay starts hidden; showCategoryFragment opens it.
            switchFragment(categoryFragment, 0, 0, false);
        }
        bindCategoryListener();
    }

    private void bindCategoryListener() {
        // Same lookup-then-bind pattern as the other two fragments.
        CategoryHomeFragment foundCategory = (CategoryHomeFragment)findFragment(CategoryHomeFragment.class.getName());
        if(foundCategory != null) {
            categoryFragment = foundCategory;
        }
        if(categoryFragment == null) {
            return;
        }
        categoryFragment.listener = new CategoryHomeFragment.HomeListener() {
            @Override
            public final void onBackClick() {
                // 退出全部
                showCategoryFragment(false, -1);
            }

            @Override
            public final void onTemplateClick(TemplateBean template) {
                if(detailOpening) return;
                detailOpening = true;
                // 展示详情
                AnalyticsHelper.onEventWithLabel(MainActivity.this, "main_demo_info_show", "从分类列表");
                FilterStatistics.reportShow(MainActivity.this, template);
                selectedTemplate = template;
                TemplateDetailActivity.launch(MainActivity.this, template);
            }
        };
    }

    private void showCategoryFragment(boolean show, int pos) {
        // Both opening and closing do nothing until home data has loaded.
        if(homeData == null) return;
        // 需要时创建分类
        if (categoryFragment == null) {
            addCategoryFragment(homeData);
        }
        // 选择 tag
        if(pos >= 0) {
            // A negative pos keeps the current page, as closing does with -1.
            categoryFragment.selectPage(pos);
        }
        // 显示分类
        if(show) {
            // Opening and closing pass different animation resources to switchFragment.
            switchFragment(categoryFragment, R.anim.u, 0, true);
        }else{
            switchFragment(categoryFragment, 0, R.anim.a1, false);
            // 如果自动更新没有显示
            if(shouldShowUpdate()) {
                // The overlay blocks shouldShowUpdate, so a pending dialog is offered again when
                // it closes.
                autoShowUpdate();
            }
        }
    }

    //////////////////////////////////////////
    //////////////模块分割////////////////////
    //////////////5.更新控制////////////////
    //////////////////////////////////////////

    private void loadHomeData() {
        // The request is tagged with this activity's simple name. On success homeData is replaced
        // and sent to both fragments, and a missing fragment is created with the new data.
        BelribexApi.getHome(MainActivity.this, getClass().getSimpleName(), page, new NetBeanCallback<NetBean<HomeBean>>() {
            @Override
            public final void onSuccessData(HttpResponse<NetBean<HomeBean>> error, NetBean<HomeBean> model) {
                super.onSuccessData(error, model);
                homeData = model.getData();
                updateHomeFragment(homeData);
                if (categoryFragment == null) {
                    addCategoryFragment(homeData);
                } else {
                    categoryFragment.updateHomeData(homeData);
                }
            }

            @Override
            public final void onError(HttpResponse error) {
                super.onError(error);
                // 提示错误信息
                showToast(R.string.cn);
            }
        });
    }

    private void checkAppUpdate() {
        RequestParams params = new RequestParams();
        // The request is sent with empty RequestParams.
        BelribexApi.checkUpdate(MainActivity.this, getClass().getSimpleName(), params, new JsonCallback<NetBean<AppUpdateInfoResult>>() {
            @Override
            public final void onSuccess(HttpResponse<NetBean<AppUpdateInfoResult>> error) {
                super.onSuccess(error);
                // empty error
                if (error == null) {
                    return;
                }
                // get data
                NetBean<AppUpdateInfoResult> netBean = error.body;
                if(netBean == null || netBean.getData() == null) {
                    // empty
                    return;
                }
                // Codes 0 and 2 leave updateInfo null, so the next onResume compares versions
                // again and may repeat this check.
                int code = netBean.getCode();
                if(code == 0) {
                    // nothing to show
                    return;
                }
                if(code == 2) {
                    return;
                }

                // 有更新，显示更新
                updateInfo = netBean.getData();
                if (shouldShowUpdate()) {
                    autoShowUpdate();
                }
            }
        });
    }

    private void autoShowUpdate() {
        // 显示更新
        updateShown = true;
        AnalyticsHelper.onEventWithLabel(MainActivity.this, "update_info_show", "自动检测");
        showUpdateDialog(updateInfo);
    }

    private void showUpdateDialog(AppUpdateInfoResult updateInfo) {
        String fragmentTag = UpdateDialogFragment.class.getName();
        FragmentManager fm = getSupportFragmentManager();
        // 更新日志
        UpdateDialogFragment dialogFragment = (UpdateDialogFragment) fm.findFragmentByTag(fragmentTag);
        // 是否已经被添加过了
        if (dialogFragment == null) {
            dialogFragment = UpdateDialogFragment.newInstance(updateInfo);
        }
        if (dialogFragment != null) {
            // 监听点击
            dialogFragment.listener = new UpdateDialogFragment.UpdateDialogListener() {
                @Override
                public final void onLaterClick() {
                    AnalyticsHelper.onEventWithLabel(MainActivity.this, "update_info_click_download", "自动检测");
                }

                @Override
                public final void onForceUpdateClick() {
                }
            };
            // 是否已经显示
            if (dialogFragment.isAdded()) {
                return;
            }
            // 开始显示自动更新
            dialogFragment.show(fm, fragmentTag);
        }
    }

    //广播接受器
    final class ActionReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A null intent or action is ignored.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // The two checks are independent, and each action string is matched exactly.
            if ("com.belribex.templateandroid.action.EXIT_APP".equals(action)) {
                MainActivity.this.finish();
            }
            if("com.belribex.templateandroid.action.LOGIN_STATUS_CHANGED".equals(action)) {
                // 重新请求权限并加载首页
                getExternalStoragePermission();
            }
        }
    }
    ///////////////////////////////////////////////////
    /////////////辅助方法///////////////////////////////
    ///////////////////////////////////////////////////

    private boolean shouldShowUpdate() {
        // All five conditions must hold. For example, update info that arrives while the profile
        // tab or the overlay is showing gives false; switching to the home tab or closing the
        // overlay calls this again.
        return updateInfo != null && !updateShown && resumed &&
               isFragmentShowing(homeFragment) && !isFragmentShowing(categoryFragment);
    }
}
