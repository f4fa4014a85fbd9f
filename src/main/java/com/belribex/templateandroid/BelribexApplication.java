/*
 * Sets up process-wide services once, when the application process starts: social sharing, the
 * analytics logger keyed by the packer channel, the Fresco image pipeline, the shared HTTP client,
 * a device-info record and activity lifecycle logging. onCreate runs these steps in a fixed order.
 * The static instance field is set first because getChannel reads it. The lifecycle listener is
 * built inside initStatistics but registered only at the end of onCreate. The static deviceInfo
 * and instance fields let other code reach these values without a Context.
 */
package com.belribex.templateandroid;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Environment;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.videoapp.kuaidou.R;
import com.belribex.template.AppInitializer;
import com.belribex.template.AppPageListener;
import com.belribex.template.ChannelManager;
import com.belribex.template.AppLogger;
import com.belribex.template.AnalyticsHelper;
import com.belribex.template.HttpClientConfig;
import com.belribex.template.HttpManager;
import com.belribex.template.StorageManager2;
import com.belribex.templateandroid.entity.DeviceInfo;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class BelribexApplication extends Application {

    /**
     * Null until onCreate fills it; it then carries the same channel that getChannel returns.
     */
    private static DeviceInfo deviceInfo;

    /**
     * Static handle on the running application, assigned at the start of onCreate; getChannel and
     * the device-info channel both read it.
     */
    public static BelribexApplication instance;

    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Looks the channel up from the packer info on every call rather than caching it, so it needs
     * instance to have been set by onCreate first.
     */
    public static String getChannel() {
        return ChannelManager.getPackerInfo(instance).getChannel();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before initStatistics, which reaches getChannel and so reads this field.
        instance = this;
        AppInitializer.init(this);

        // init ShareSdk
        initShareSdk();

        //statistics
        initStatistics();

        // init ImageLoader library
        initImageLoader();

        initHttpClient();

        // Created with two empty strings, then given the channel read through instance, the same
        // value getChannel returns.
        deviceInfo = DeviceInfo.create(this, "", "");
        deviceInfo.setAppChannel(ChannelManager.getPackerInfo(instance).getChannel());

        AnalyticsHelper.init(this);

        // pageCallbacks is only assigned inside initStatistics, so this registration depends on
        // that call having run earlier in onCreate; moved above it, null would be registered.
        registerActivityLifecycleCallbacks(pageCallbacks);
    }

    //Fresco图片加载任务
    private void initImageLoader() {
        // The primary disk cache lives under an imageloader folder in the app's storage root,
        // created up front; Fresco keeps its files in a fresco_cache subfolder of it.
        String dir = StorageManager2.getRootDir(this).getAbsolutePath() + "/" + "imageloader";
        new File(dir).mkdirs();
        DiskCacheConfig.Builder diskCacheBuilder = DiskCacheConfig
                .newBuilder(this)
                .setBaseDirectoryPath(new File(dir));
        diskCacheBuilder.setBaseDirectoryName("fresco_cache");
        DiskCacheConfig diskCacheConfig = diskCacheBuilder
                .build();
        // When external storage is not mounted, the config built above is discarded and replaced
        // by one under temp/photo beside the app's files directory, keeping the same fresco_cache
        // subfolder name.
        if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {//外部空间无法使用
            File photoCacheDir = new File(getFilesDir().getParentFile(), "temp/photo");
            if (!photoCacheDir.exists())
                photoCacheDir.mkdirs();
            DiskCacheConfig.Builder photoCacheBuilder = DiskCacheConfig
                    .newBuilder(this)
                    .setBaseDirectoryPath(photoCacheDir);
            photoCacheBuilder.setBaseDirectoryName("fresco_cache");
            diskCacheConfig = photoCacheBuilder.build();
        }


        // 配置图片内存
        final MemoryCacheParams bitmapCacheParams = new MemoryCacheParams(
                52428800, // 内存缓存中图片的总大小,字节为单位
                50, // 内存缓存中图片的最大数量
                52428800, // 内存缓存中准备清除但尚未被删除的总图片大小，以字节为单位
                40, // 内存缓存中准备清除的总图片的最大数量
                2073600);// 内存缓存中单个图片的最大大小

        // Fresco asks this supplier for its limits; returning the same object each time keeps them
        // constant for the life of the process.
        Supplier<MemoryCacheParams> bitmapCacheSupplier = new Supplier<MemoryCacheParams>() {
            @Override
            public MemoryCacheParams get() {
                return bitmapCacheParams;
            }
        };

        ImagePipelineConfig.Builder configBuilder = ImagePipelineConfig.newBuilder(this);
        // Main and small images get the same disk config, so both caches point at the same
        // directory.
        configBuilder.setMainDiskCacheConfig(diskCacheConfig);
        configBuilder.setSmallImageDiskCacheConfig(diskCacheConfig);
        ImagePipelineConfig.Builder supplierBuilder = configBuilder.setBitmapMemoryCacheParamsSupplier(bitmapCacheSupplier);
        // Allows Fresco to decode images at a reduced size when a resize is requested, rather than
        // decoding at full size first.
        supplierBuilder.setDownsampleEnabled(true);
        ImagePipelineConfig config = supplierBuilder.build();
        // Runs during Application.onCreate, so the pipeline is ready before any activity inflates
        // a Fresco view.
        Fresco.initialize(this, config);
    }


    private void initShareSdk() {
        //第三方分享
        UMShareAPI.init(this, (getString(R.string.ex)));
        UMShareAPI.get(this);
        // Each platform's id and secret come from string resources, so changing credentials needs
        // only resource edits.
        PlatformConfig.setWeixin(getResources().getString(R.string.f3), getResources().getString(R.string.f4));
        PlatformConfig.setQQZone(getResources().getString(R.string.ey), getResources().getString(R.string.ez));
        PlatformConfig.setSinaWeibo(getResources().getString(R.string.f1), getResources().getString(R.string.f2), "http://sns.whalecloud.com");
    }

    private void initHttpClient() {
        HttpClientConfig.HttpClientConfigBuilder builder = new HttpClientConfig.HttpClientConfigBuilder();
        //设置超时时间
        builder.setConnectTimeout(30000L, TimeUnit.MILLISECONDS);
        builder.setReadTimeout(30000L, TimeUnit.MILLISECONDS);
        builder.setWriteTimeout(30000L, TimeUnit.MILLISECONDS);
        HttpClientConfig config = builder.build();

        // The singleton gets the Application as its context before init, a reference that outlives
        // any activity.
        HttpManager.getInstance().context = this;
        HttpManager.getInstance().init(config);
    }

    private void initStatistics() {
        // The logger key comes from a string resource, and the channel from getChannel is passed
        // along with it.
        String key = getResources().getString(R.string.ak);
        // getChannel depends on instance having been set in onCreate.
        AppLogger.init(this, key, getChannel());
        // Attaches fixed build metadata to the logger as user data.
        AppLogger.putUserData(this, "buildTime", "2019-01-04T14:09:21.680+0800");
        AppLogger.putUserData(this, "buildGitSha", "a9bb741");
        AppLogger.putUserData(this, "buildUser", "builder");
        // Each callback first calls its super so the base AppPageListener behaviour still runs,
        // then logs an AppPageEvent line naming the activity class.
        pageCallbacks = new AppPageListener() {
            @Override
            public void onEnterApp(Activity startActivity) {
                super.onEnterApp(startActivity);
                AppLogger.logInfo("AppPageEvent", "onAppEnter: " + startActivity.getClass().getName());
            }

            @Override
            public void onAppResume(Activity resumedActivity, boolean fromBackground) {
                super.onAppResume(resumedActivity, fromBackground);
                AppLogger.logInfo("AppPageEvent", "onAppResume: " + resumedActivity.getClass().getName());

            }

            @Override
            public void onAppPause(Activity pausedActivity, boolean isScreenLock) {
                super.onAppPause(pausedActivity, isScreenLock);
                AppLogger.logInfo("AppPageEvent", "onAppPause: " + pausedActivity.getClass().getName());

            }

            @Override
            public void onHomePressed() {
                super.onHomePressed();
                AppLogger.logInfo("AppPageEvent", "onHomePressed");

            }

            @Override
            public void onExitApp(Activity stopActivity) {
                super.onExitApp(stopActivity);
                AppLogger.logInfo("AppPageEvent", "onAppExit: " + stopActivity.getClass().getName());

                // crashActivity is overwritten on each event: "[fg]" plus the class name on
                // resume, "[bg]" plus the class name on pause, and "background" on leaving the
                // app, so it always holds the most recent one.
                AppLogger.putUserData(stopActivity, "crashActivity", "background");
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                super.onActivityCreated(activity, savedInstanceState);
                AppLogger.logInfo("AppPageEvent", "onActivityCreated: " + activity.getClass().getName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                super.onActivityStarted(activity);
                AppLogger.logInfo("AppPageEvent", "onActivityStarted: " + activity.getClass().getName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                super.onActivityResumed(activity);
                AppLogger.logInfo("AppPageEvent", "onActivityResumed: " + activity.getClass().getName());

                AppLogger.putUserData(activity, "crashActivity", "[fg]" + activity.getClass().getName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                super.onActivityPaused(activity);
                AppLogger.logInfo("AppPageEvent", "onActivityPaused: " + activity.getClass().getName());

                AppLogger.putUserData(activity, "crashActivity", "[bg]" + activity.getClass().getName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                super.onActivityStopped(activity);
                AppLogger.logInfo("AppPageEvent", "onActivityStopped: " + activity.getClass().getName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                AppLogger.logInfo("AppPageEvent", "onActivityDestroyed: " + activity.getClass().getName());
            }
        };
    }

    /**
     * Static, so it lives with the process; assigned in initStatistics and registered in onCreate.
     */
    private static AppPageListener pageCallbacks;
}
