/*
 * Stand-in for the Umeng share SDK's UMShareListener (com.umeng.socialize): the share callbacks.
 */
package com.umeng.socialize;

import com.belribex.template.SharePlatform;

public interface UMShareListener {
    void onStart(SharePlatform platform);

    void onResult(SharePlatform platform);

    void onError(SharePlatform platform, Throwable t);

    void onCancel(SharePlatform platform);
}
