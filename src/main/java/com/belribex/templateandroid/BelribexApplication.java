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
import com.belribex.template.ImageDiskCacheConfig;
import com.belribex.template.ImageLibrary;
import com.belribex.template.ImagePipelineConfig;
import com.belribex.template.MemoryCacheParams;
import com.belribex.template.MemoryCacheSupplier;
import com.belribex.template.StorageManager2;
import com.belribex.templateandroid.entity.DeviceInfo;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Application entry point; onCreate wires up sharing, logging, image loading and HTTP before any
 * activity runs.
 */
public class BelribexApplication extends Application {

    private static DeviceInfo deviceInfo;

    /**
     * Set first thing in onCreate, so it is null until the application has been created.
     */
    public static BelribexApplication instance;

    public static DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Reads the channel on every call rather than caching it.
     */
    public static String getChannel2() {
        return ChannelManager.getInstance(instance).getChannel();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before initStatistics, which reaches getChannel2 and so reads this field.
        instance = this;
        AppInitializer.init(this);

        // init ShareSdk
        initShareSdk();

        //statistics
        initStatistics();

        // init ImageLoader library
        initImageLoader();

        initHttpClient();

        // Created after the other libraries; getDeviceInfo returns null until this line has run.
        deviceInfo = DeviceInfo.create(this, "", "");
        deviceInfo.setAppChannel(ChannelManager.getInstance(instance).getChannel());

        AnalyticsHelper.init(this);
    }

    //Fresco图片加载任务
    private void initImageLoader() {
        // Default cache location is an "imageloader" folder under the storage root, created up
        // front.
        String dir = StorageManager2.getRootDir(this).getAbsolutePath() + "/" + "imageloader";
        new File(dir).mkdirs();
        ImageDiskCacheConfig.Builder diskCacheBuilder = ImageDiskCacheConfig
                .newBuilder(this)
                .setBaseDir(new File(dir));
        diskCacheBuilder.subDirName = "fresco_cache";
        ImageDiskCacheConfig diskCacheConfig = diskCacheBuilder
                .configure()
                .build();
        // When external storage is not mounted, the disk cache is rebuilt under the app's private
        // data directory and the first config is discarded.
        if (!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {//外部空间无法使用
            File dir1 = new File("/data/data/" + getPackageName() + "/temp/photo");
            if (!dir1.exists())
                dir1.mkdir();
            ImageDiskCacheConfig.Builder photoCacheBuilder = ImageDiskCacheConfig
                    .newBuilder(this)
                    .setBaseDir(new File("/data/data/" + getPackageName() + "/temp/photo"));
            photoCacheBuilder.subDirName = "fresco_cache";
            // This builder skips configure(), unlike the default one above.
            diskCacheConfig = photoCacheBuilder.build();
        }


        // 配置图片内存
        final MemoryCacheParams bitmapCacheParams = new MemoryCacheParams(
                52428800, // 内存缓存中图片的总大小,字节为单位
                50, // 内存缓存中图片的最大数量
                52428800, // 内存缓存中准备清除但尚未被删除的总图片大小，以字节为单位
                40, // 内存缓存中准备清除的总图片的最大数量
                2073600);// 内存缓存中单个图片的最大大小

        // Always hands back the same fixed params, so the memory limits never change at runtime.
        MemoryCacheSupplier bitmapCacheSupplier = new MemoryCacheSupplier() {
            @Override
            public MemoryCacheParams get() {
                return bitmapCacheParams;
            }
        };

        ImagePipelineConfig.Builder configBuilder = ImagePipelineConfig.newBuilder(this);
        // Main and small-image caches share one config and thus one directory.
        configBuilder.mainDiskCacheConfig = diskCacheConfig;
        configBuilder.smallImageDiskCacheConfig = diskCacheConfig;
        ImagePipelineConfig.Builder supplierBuilder = configBuilder.setMemoryCacheSupplier(bitmapCacheSupplier);
        supplierBuilder.downsampleEnabled = true;
        ImagePipelineConfig config = supplierBuilder.build();
        ImageLibrary.init(this, config);
    }


    private void initShareSdk() {
        //第三方分享
        UMShareAPI.init(this, (getString(R.string.ex)));
        // Called right after init, so the share API instance exists before the platform keys are
        // set.
        UMShareAPI.get(this);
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

        // The context is assigned before init, which may need it.
        HttpManager.getInstance().context = this;
        HttpManager.getInstance().init(config);
    }

    private void initStatistics() {
        String key = getResources().getString(R.string.ak);
        // getChannel2 depends on instance having been set in onCreate.
        AppLogger.init(this, key, getChannel2());
        AppLogger.enableLogging();
        AppLogger.putInfo(this, "buildTime", "2019-01-04T14:09:21.680+0800");
        AppLogger.putInfo(this, "buildGitSha", "a9bb741");
        AppLogger.putInfo(this, "buildUser", "builder");
        // Stored in a static field so the listener stays reachable for the whole process.
        pageCallbacks = new AppPageListener() {
            @Override
            public void onAppEnter(Activity startActivity) {
                super.onAppEnter(startActivity);
                AppLogger.d("AppPageEvent", "onAppEnter: " + startActivity.getClass().getName());
            }

            @Override
            public void onAppResume(Activity resumedActivity, boolean fromBackground) {
                super.onAppResume(resumedActivity, fromBackground);
                AppLogger.d("AppPageEvent", "onAppResume: " + resumedActivity.getClass().getName());

            }

            @Override
            public void onAppPause(Activity pausedActivity, boolean isScreenLock) {
                super.onAppPause(pausedActivity, isScreenLock);
                AppLogger.d("AppPageEvent", "onAppPause: " + pausedActivity.getClass().getName());

            }

            @Override
            public void onHomePressed() {
                super.onHomePressed();
                AppLogger.d("AppPageEvent", "onHomePressed");

            }

            @Override
            public void onAppExit(Activity stopActivity) {
                super.onAppExit(stopActivity);
                AppLogger.d("AppPageEvent", "onAppExit: " + stopActivity.getClass().getName());

                // When the app leaves the foreground the crash tag is overwritten to "background".
                AppLogger.putInfo(stopActivity, "crashActivity", "background");
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                super.onActivityCreated(activity, savedInstanceState);
                AppLogger.i("AppPageEvent", "onActivityCreated: " + activity.getClass().getName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                super.onActivityStarted(activity);
                AppLogger.i("AppPageEvent", "onActivityStarted: " + activity.getClass().getName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                super.onActivityResumed(activity);
                AppLogger.i("AppPageEvent", "onActivityResumed: " + activity.getClass().getName());

                // Crash reports record the last resumed activity with a "[fg]" prefix;
                // onActivityPaused switches it to "[bg]".
                AppLogger.putInfo(activity, "crashActivity", "[fg]" + activity.getClass().getName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                super.onActivityPaused(activity);
                AppLogger.i("AppPageEvent", "onActivityPaused: " + activity.getClass().getName());

                AppLogger.putInfo(activity, "crashActivity", "[bg]" + activity.getClass().getName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                super.onActivityStopped(activity);
                AppLogger.i("AppPageEvent", "onActivityStopped: " + activity.getClass().getName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                AppLogger.i("AppPageEvent", "onActivityDestroyed: " + activity.getClass().getName());
            }
        };
        registerActivityLifecycleCallbacks(pageCallbacks);
    }

    private static AppPageListener pageCallbacks;
}
