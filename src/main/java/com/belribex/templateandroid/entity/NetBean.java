package com.belribex.templateandroid.entity;

/**
 * Envelope of every backend reply: a code (CODE_OK when the call did what was asked), a message
 * and the data.
 */
public class NetBean<T> implements IBean {
    public static final int CODE_OK = 1;

    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
