/*
 * Stand-in for the Umeng share SDK's UMWeb: a link with title, description and thumb, which the
 * stand-in ShareAction puts into the share sheet's text.
 */
package com.belribex.template;

public class ShareWebMedia {
    private final String url;
    private String title;
    private String description;
    private ShareImage thumb;

    public ShareWebMedia(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(ShareImage thumb) {
        this.thumb = thumb;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
