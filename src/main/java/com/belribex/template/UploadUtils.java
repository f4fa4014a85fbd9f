package com.belribex.template;

import android.content.Context;

import java.io.File;
import java.util.UUID;

/**
 * Uploads a file to the backend's store under category/name and returns, at once, the URL the
 * file will have there; the callback gets the store's reply.
 */
public final class UploadUtils {

    private UploadUtils() {
    }

    public static <T> String upload(Context context, String path, String category, JsonCallback<T> callback) {
        File file = new File(path);
        String key = category + "/" + UUID.randomUUID().toString().replace("-", "") + "_" + file.getName();
        String baseUrl = BelribexApi.baseUrl(context);
        RequestParams params = new RequestParams();
        params.put("key", key);
        HttpManager.<T>post(baseUrl + "upload").params(params).file("file", file).execute(callback);
        return baseUrl + "files/uploads/" + key;
    }
}
