/*
 * One sticker entry that is also a download target and a statistics item. All three download
 * methods ignore the index: the single container wfUrl is saved to the material folder and checked
 * against wfMd5. downloading and downloaded are transient UI flags, so they are lost when a bean
 * is serialized. getStatType reports "sticker" with stickerId as the id.
 */
package com.belribex.templateandroid.entity;

import android.content.Context;

import com.belribex.template.PathUtils;

import java.io.Serializable;

/**
 * A sticker of the sticker list: a container file (wfUrl) saved in the material folder under
 * wfMd5; type 3 is a frame sequence played at frame fps.
 */
public class StickerBean extends AbstractDownloadStatus implements IBean, IStatBean, Serializable {
    /**
     * Fixed so that serialized stickers stay readable while the field list stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String stickerId;
    private String name;
    private String preview;
    private int type;
    /**
     * A float, so a fractional frame rate from the backend survives.
     */
    private float frame;
    private String enable;
    private String wfUrl;
    /**
     * Public, so it can be set without a setter; getMd5 returns it.
     */
    public String wfMd5;
    /**
     * Transient: after deserialization both flags are false, whatever they were before.
     */
    private transient boolean downloading;
    private transient boolean downloaded;

    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId;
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

    public int getType() {
        return type;
    }

    public float getFrame() {
        return frame;
    }

    public String getEnable() {
        return enable;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    /**
     * Index ignored; a sticker is one container file.
     */
    @Override
    public String getUrl(int index) {
        return wfUrl;
    }

    @Override
    public String getSavePath(Context context, int index) {
        return PathUtils.getMaterialDir(context);
    }

    @Override
    public String getMd5(int index) {
        return wfMd5;
    }

    @Override
    public String getStatId() {
        return stickerId;
    }

    @Override
    public String getStatType() {
        return "sticker";
    }
}
