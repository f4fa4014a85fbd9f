package com.belribex.template;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form parameters of a request. Values other than strings and numbers are sent as Gson JSON.
 */
public class RequestParams {
    final Map<String, String> values = new LinkedHashMap<>();

    public void put(String key, Object value, boolean... replace) {
        if (value == null) {
            return;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            values.put(key, String.valueOf(value));
        } else {
            values.put(key, new Gson().toJson(value));
        }
    }
}
