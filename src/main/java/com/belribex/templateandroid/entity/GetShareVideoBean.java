package com.belribex.templateandroid.entity;

/**
 * The share page of an uploaded video.
 */
public class GetShareVideoBean {
    private String shareUrl;

    public String getShareUrl() {
        return shareUrl;
    }
}
