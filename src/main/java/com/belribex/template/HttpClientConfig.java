package com.belribex.template;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The OkHttp client that HttpManager sends every request with.
 */
public class HttpClientConfig {
    final OkHttpClient client;

    HttpClientConfig(OkHttpClient client) {
        this.client = client;
    }

    public static class HttpClientConfigBuilder {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        public HttpClientConfigBuilder setConnectTimeout(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public HttpClientConfigBuilder setReadTimeout(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        public HttpClientConfigBuilder setWriteTimeout(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        public HttpClientConfig build() {
            return new HttpClientConfig(builder.build());
        }
    }
}
