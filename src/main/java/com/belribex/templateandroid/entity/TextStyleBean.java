/*
 * Describes one text style with two downloadable parts, a wf file and a font, and overrides the
 * AbstractDownloadStatus lookups getUrl, getSavePath and getMd5. The integer key picks the part:
 * DOWNLOAD_TYPE_WF (0) maps to the wf fields and PathUtils.getWfPath, and DOWNLOAD_TYPE_FONT (1)
 * maps to the font fields and PathUtils.getFontPath. It also reports its id under the stat type
 * "text" and carries downloading and downloaded flags.
 */
package com.belribex.templateandroid.entity;

import android.content.Context;

import com.belribex.template.PathUtils;

import java.io.Serializable;

public class TextStyleBean extends AbstractDownloadStatus implements IBean, IStatBean, Serializable {
    private static final long serialVersionUID = -1141917102740773019L;
    public static final int DOWNLOAD_TYPE_WF = 0;
    public static final int DOWNLOAD_TYPE_FONT = 1;
    private String textStyleId;
    private String name;
    private String preview;
    private String wfUrl;
    private String wfMd5;
    private String fontUrl;
    private String fontMd5;
    private String enable;
    /**
     * Both flags are plain fields, not transient, so they are kept when the bean is serialized.
     * Each is changed only through its own setter.
     */
    private boolean mDownloading;
    private boolean mDownloaded;

    public String getTextStyleId() {
        return textStyleId;
    }

    public void setTextStyleId(String textStyleId) {
        this.textStyleId = textStyleId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getWfUrl() {
        return wfUrl;
    }

    public void setWfUrl(String wfUrl) {
        this.wfUrl = wfUrl;
    }

    public String getWfMd5() {
        return wfMd5;
    }

    public void setWfMd5(String wfMd5) {
        this.wfMd5 = wfMd5;
    }

    public String getFontUrl() {
        return fontUrl;
    }

    public void setFontUrl(String fontUrl) {
        this.fontUrl = fontUrl;
    }

    public String getFontMd5() {
        return fontMd5;
    }

    public void setFontMd5(String fontMd5) {
        this.fontMd5 = fontMd5;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }


    @Override
    public String getStatId() {
        return textStyleId;
    }

    @Override
    public String getStatType() {
        return "text";
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public void setDownloading(boolean downloading) {
        mDownloading = downloading;
    }

    public boolean isDownloaded() {
        return mDownloaded;
    }

    public void setDownloaded(boolean downloaded) {
        mDownloaded = downloaded;
    }


    /**
     * Final, so subclasses cannot change which field a key selects.
     */
    @Override
    public final String getUrl(int key) {
        // Any key other than 0 or 1 leaves url null. For example, getUrl(1) returns fontUrl and
        // getUrl(2) returns null.
        String url = null;
        if (key == DOWNLOAD_TYPE_WF) {
            url = wfUrl;
        } else if (DOWNLOAD_TYPE_FONT == key) {
            url = fontUrl;
        }
        return url;
    }

    /**
     * The Context is passed straight to PathUtils, and an unknown key returns null without calling
     * it.
     */
    @Override
    public final String getSavePath(Context context, int key) {
        String path = null;
        if (key == DOWNLOAD_TYPE_WF) {
            path = PathUtils.getWfPath(context);
        } else if (DOWNLOAD_TYPE_FONT == key) {
            path = PathUtils.getFontPath(context);
        }
        return path;
    }

    @Override
    public final String getMd5(int key) {
        String md5 = null;
        if (key == DOWNLOAD_TYPE_WF) {
            md5 = wfMd5;
        } else if (DOWNLOAD_TYPE_FONT == key) {
            md5 = fontMd5;
        }
        return md5;
    }

    /**
     * Returns the same value as getMd5 for every key but does not override a superclass method.
     */
    public final String getMd52(int key) {
        String md5 = null;
        if (key == DOWNLOAD_TYPE_WF) {
            md5 = wfMd5;
        } else if (DOWNLOAD_TYPE_FONT == key) {
            md5 = fontMd5;
        }
        return md5;
    }
}
