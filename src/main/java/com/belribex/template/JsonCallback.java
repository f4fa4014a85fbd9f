package com.belribex.template;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;

/**
 * Callback of a request whose reply is JSON: parses T, taken from the subclass's type argument,
 * with Gson. Every hook runs on the main thread.
 */
public class JsonCallback<T> {
    /** Void (a reply whose data is not read) parses to null whatever the data holds. */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(Void.class, new TypeAdapter<Void>() {
        @Override
        public void write(JsonWriter out, Void value) throws IOException {
            out.nullValue();
        }

        @Override
        public Void read(JsonReader in) throws IOException {
            in.skipValue();
            return null;
        }
    }).create();

    public void onStart(HttpRequest<T, ? extends HttpRequest> request) {
    }

    public void onSuccess(HttpResponse<T> response) {
    }

    public void onError(HttpResponse<T> response) {
    }

    public void onFinish() {
    }

    /** Runs on the worker thread. */
    T convertResponse(Response response) throws Exception {
        String json = response.body().string();
        return GSON.fromJson(json, replyType());
    }

    Type replyType() {
        Type type = getClass().getGenericSuperclass();
        Class<?> cls = getClass();
        while (!(type instanceof ParameterizedType) && cls.getSuperclass() != null) {
            cls = cls.getSuperclass();
            type = cls.getGenericSuperclass();
        }
        if (type instanceof ParameterizedType) {
            Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
            if (arg instanceof Class || arg instanceof ParameterizedType) {
                return arg;
            }
        }
        return Object.class;
    }
}
