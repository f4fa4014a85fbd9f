/*
 * Describes one bound frame: a start frame number, the list of layers bound at that frame and an
 * optional ARGB_8888 bitmap. The public constructor always allocates the bitmap, while clone and
 * deepCopy build a frame without a bitmap and fill it with deep copies of every layer. The bitmap
 * is transient, so it is null after Java deserialization.
 */
package com.belribex.templateandroid.entity;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 绑定帧具体数据
 */
public class BindFrameData implements Serializable, Cloneable {
    private static final long serialVersionUID = -2791838781832509903L;
    private int startFrame;
    private List<BindLayerData> layerList;
    private transient Bitmap bitmap;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return deepCopy();
    }

    /**
     * Used only by deepCopy; it passes reqBitmap false, so no bitmap is allocated.
     */
    private BindFrameData(int startFrame) {
        this(startFrame, 0, 0, false);
    }

    public BindFrameData(int startFrame, int width, int height) {
        this(startFrame, width, height, true);
    }

    private BindFrameData(int startFrame, int width, int height, boolean reqBitmap) {
        this.startFrame = startFrame;
        layerList = new ArrayList<>();
        if (reqBitmap) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
    }

    public int getStartFrame() {
        return startFrame;
    }

    public List<BindLayerData> getLayerList() {
        return layerList;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        return "BindFrameData{" +
                "startFrame=" + startFrame +
                ", layerList=" + layerList +
                '}';
    }

    public final BindFrameData deepCopy() throws CloneNotSupportedException {
        BindFrameData bindFrameData = new BindFrameData(startFrame);
        List<BindLayerData> cloneList = new ArrayList<>();
        BindLayerData cloneLayerData;
        // Each layer is copied through BindLayerData.deepCopy, so the copies get their own
        // transforms; the copied layers' parentData is not changed here.
        for (BindLayerData bindLayerData : layerList) {
            cloneLayerData = bindLayerData.deepCopy();
            cloneList.add(cloneLayerData);
        }
        bindFrameData.layerList = cloneList;
        return bindFrameData;
    }
}
