package com.belribex.template;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One request: GET sends its params in the query, POST as a form, or as multipart when a file is
 * attached. Callbacks come on the main thread; the body is converted on OkHttp's worker thread.
 */
public class HttpRequest<T, R extends HttpRequest> {
    private final String method;
    private final String url;
    private Object tag;
    private RequestParams params = new RequestParams();
    private String fileKey;
    private File file;

    HttpRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(RequestParams params) {
        if (params != null) {
            this.params = params;
        }
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R file(String key, File file) {
        this.fileKey = key;
        this.file = file;
        return (R) this;
    }

    public void enqueue(JsonCallback<T> callback) {
        execute(callback);
    }

    public void execute(final JsonCallback<T> callback) {
        final HttpManager manager = HttpManager.getInstance();
        Request request;
        try {
            request = buildRequest();
        } catch (RuntimeException e) {
            deliverError(manager, callback, new HttpResponse<T>(0, null, e));
            return;
        }
        manager.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onStart(HttpRequest.this);
            }
        });
        manager.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(manager, callback, new HttpResponse<T>(0, null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                final int code = response.code();
                try {
                    if (!response.isSuccessful()) {
                        deliverError(manager, callback,
                                new HttpResponse<T>(code, null, new IOException("HTTP " + code)));
                        return;
                    }
                    final T body = callback.convertResponse(response);
                    manager.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(new HttpResponse<>(code, body, null));
                            callback.onFinish();
                        }
                    });
                } catch (Throwable e) {
                    deliverError(manager, callback, new HttpResponse<T>(code, null, e));
                } finally {
                    response.close();
                }
            }
        });
    }

    private void deliverError(HttpManager manager, final JsonCallback<T> callback, final HttpResponse<T> error) {
        manager.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
                callback.onFinish();
            }
        });
    }

    private Request buildRequest() {
        Request.Builder builder = new Request.Builder().tag(tag);
        if ("GET".equals(method)) {
            HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
            for (Map.Entry<String, String> entry : params.values.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            return builder.url(urlBuilder.build()).get().build();
        }
        RequestBody body;
        if (file != null) {
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> entry : params.values.entrySet()) {
                multipart.addFormDataPart(entry.getKey(), entry.getValue());
            }
            multipart.addFormDataPart(fileKey, file.getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"), file));
            body = multipart.build();
        } else {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.values.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            body = form.build();
        }
        return builder.url(url).post(body).build();
    }
}
