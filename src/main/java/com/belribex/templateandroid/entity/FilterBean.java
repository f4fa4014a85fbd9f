/*
 * A downloadable filter package entry: it adds a filter id, name, preview, package URL and MD5, an
 * enable string, two download flags and a LUT intensity to the inherited download state and
 * progress. The download hooks ignore their index, so the item is treated as one file: getUrl
 * returns wfUrl, getMd5 returns wfMd5 and getSavePath returns the filter directory from PathUtils.
 * For statistics it reports its filter id with the type "filter".
 */
package com.belribex.templateandroid.entity;

import android.content.Context;

import com.belribex.template.PathUtils;

import java.io.Serializable;

public class FilterBean extends AbstractDownloadStatus implements IBean, IStatBean, Serializable {

    private static final long serialVersionUID = 5720717670599721334L;

    private String filterId;
    private String filterName;
    private String preview;
    private String wfUrl;
    /**
     * Public, and also returned by getWfMd5, getMd5 and getFileMd5, which all give this same
     * value.
     */
    public String wfMd5;
    private String enable;
    /**
     * These two flags are separate from the inherited download status; nothing in this class keeps
     * them in step with it.
     */
    private boolean mDownloading;
    private boolean mDownloaded;
    //lut透明度
    private float mIntensity = 1f;

    public String getFilterId() {
        return filterId;
    }

    public void setFilterId(String filterId) {
        this.filterId = filterId;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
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

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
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

    public float getIntensity() {
        return mIntensity;
    }

    /**
     * 设置 lut透明度 intensity
     *
     * @param intensity the intensity
     */
    public void setIntensity(float intensity) {
        mIntensity = intensity;
    }

    @Override
    public final String getUrl(int index) {
        return wfUrl;
    }

    @Override
    public final String getSavePath(Context context, int index) {
        // Every index gets the same directory.
        return PathUtils.getFilterDir(context);
    }

    @Override
    public final String getMd5(int index) {
        return wfMd5;
    }

    /**
     * 拿到wf压缩包的md5
     *
     * @return file md 5
     */
    public final String getFileMd5() {
        return wfMd5;
    }

    @Override
    public String getStatId() {
        return filterId;
    }

    @Override
    public String getStatType() {
        return "filter";
    }
}
