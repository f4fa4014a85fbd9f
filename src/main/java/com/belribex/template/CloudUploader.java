/*
 * Forwards each upload to UploadUtils.upload with the same arguments and returns its string result
 * unchanged.
 */
package com.belribex.template;

import android.content.Context;

/**
 * The share screen's name for UploadUtils.
 */
public final class CloudUploader {

    private CloudUploader() {
    }

    public static <T> String upload(Context context, String path, String category, UploadCallback<T> callback) {
        return UploadUtils.upload(context, path, category, callback);
    }
}
