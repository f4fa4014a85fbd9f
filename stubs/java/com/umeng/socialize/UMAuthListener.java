/*
 * Stand-in for the Umeng share SDK's UMAuthListener (com.umeng.socialize): the sign-in callbacks.
 * The platform type is the app's com.belribex.template.SharePlatform (Umeng's SHARE_MEDIA).
 */
package com.umeng.socialize;

import com.belribex.template.SharePlatform;

import java.util.Map;

public interface UMAuthListener {
    void onStart(SharePlatform platform);

    void onComplete(SharePlatform platform, int action, Map<String, String> data);

    void onError(SharePlatform platform, int action, Throwable t);

    void onCancel(SharePlatform platform, int action);
}
