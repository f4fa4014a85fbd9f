package com.belribex.template;

/**
 * The reply of one request as the callbacks see it: the parsed body, the HTTP status code and,
 * on failure, the cause.
 */
public class HttpResponse<T> {
    public T body;
    public Throwable cause;
    private int code;

    public HttpResponse(int code, T body, Throwable cause) {
        this.code = code;
        this.body = body;
        this.cause = cause;
    }

    public int getCode() {
        return code;
    }
}
