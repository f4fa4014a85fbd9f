package com.belribex.templateandroid.entity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.belribex.template.DeviceIdStore;
import com.google.gson.Gson;

/**
 * This device and build, sent with feedback (as JSON) and to the crash reporter (its uuid).
 */
public class DeviceInfo {

    private String uuid;
    private String userId;
    private String appChannel;
    private String appVersion;
    private String osVersion;
    private String model;

    /**
     * @param appId  names the stored device id (DeviceIdStore)
     * @param userId the signed-in user, or ""
     */
    public static DeviceInfo create(Context context, String appId, String userId) {
        DeviceInfo info = new DeviceInfo();
        info.uuid = DeviceIdStore.getDeviceId(context.getApplicationContext(), appId);
        info.userId = userId;
        try {
            info.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            info.appVersion = "";
        }
        info.osVersion = Build.VERSION.RELEASE;
        info.model = Build.MODEL;
        return info;
    }

    public String getUuid() {
        return uuid;
    }

    public void setAppChannel(String appChannel) {
        this.appChannel = appChannel;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
