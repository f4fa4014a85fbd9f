/*
 * Holds one layer bound to a frame: the layer's fixed description from the constructor, the
 * resource placed in it, two transforms, a clip range, text, video settings and per-frame opacity
 * and scale. The transform setters copy values into the layer's own Transform objects rather than
 * keeping the caller's, and resetUserTransform copies the initial transform into the user one.
 * Changes to the resource path or the clip range raise the public hasUpdateRes flag, which stays
 * set until setHasUpdateRes clears it. The transient fields (parentData and the preview bitmap)
 * are null after Java deserialization.
 */
package com.belribex.templateandroid.entity;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * 绑定的每一层图层的具体信息
 */
public class BindLayerData implements Serializable, Cloneable {
    private static final long serialVersionUID = 8926122177118901153L;
    /**
     * 图层依赖的bean
     */
    private transient BindFrameData parentData;
    /**
     * 图层的初始信息
     */
    private int layerIndex;
    private String layerName;
    private String refId;
    private int layerType;
    private float layerWidth;
    private float layerHeight;
    private float refSize;
    /**
     * The -1 default is always replaced, since the only constructor assigns layerDuration.
     */
    private long layerDuration = -1;
    private Transform initTransform;
    /**
     * 图层需要使用的信息
     */
    private Transform userTransform;
    private String resPath;
    private float resWidth;
    private float resHeight;
    private float startFrame;
    private float endFrame;
    /**
     * 剪切信息
     */
    private long clipStartUsec = -1;
    private long clipDurationUsec = -1;
    /**
     * 文字信息
     */
    private String text;
    /**
     * 视频信息
     */
    private transient Bitmap mVideoPreviewBitmap;
    private boolean videoSoundEnable;
    private float videoRotation;
    /**
     * Stored by reference: the setter keeps the caller's array, and the shallow clone in deepCopy
     * leaves the copy sharing the same array.
     */
    private float[] videoMatrixArray;
    /**
     * 标识资源是否更改，根据资源更改情况处理绑定帧提取的数据
     */
    public boolean hasUpdateRes;

    /**
     * 绑定帧属性
     **/
    private float bindFrameOpacity;//透明度
    /**
     * Both bind-frame properties default to 0 because the constructor does not set them.
     */
    private float bindFrameScale;  //缩放比例

    @Override
    public Object clone() throws CloneNotSupportedException {
        return deepCopy();
    }

    /**
     * 初始化
     */
    public BindLayerData(int layerIndex, String layerName, int layerType, float layerWidth
            , float layerHeight, float refSize, long layerDuration, String refId
            , float startFrame, float endFrame) {
        this.layerIndex = layerIndex;
        this.layerName = layerName;
        this.refId = refId;
        this.layerType = layerType;
        this.layerWidth = layerWidth;
        this.layerHeight = layerHeight;
        this.refSize = refSize;
        this.layerDuration = layerDuration;
        this.startFrame = startFrame;
        this.endFrame = endFrame;

        // Both transforms start as fresh Transform objects, so the transform setters and
        // resetUserTransform find non-null targets.
        initTransform = new Transform();
        userTransform = new Transform();
    }

    public BindFrameData getParentData() {
        return parentData;
    }

    /**
     * parentData is transient and not set by the constructor, so it stays null until this is
     * called, and is null again after deserialization.
     */
    public void setParentData(BindFrameData parentData) {
        this.parentData = parentData;
    }

    public int getLayerIndex() {
        return layerIndex;
    }

    public String getLayerName() {
        return layerName;
    }

    public int getLayerType() {
        return layerType;
    }

    public float getLayerWidth() {
        return layerWidth;
    }

    public float getLayerHeight() {
        return layerHeight;
    }

    public float getRefSize() {
        return refSize;
    }

    public long getLayerDuration() {
        return layerDuration;
    }

    public Transform getInitTransform() {
        return initTransform;
    }

    public void setInitTransform(Transform initTransform) {
        // Copies translation, scale and rotation from the argument into this layer's own
        // Transform; the argument object is not kept, so later changes to it don't reach this
        // layer. A null argument throws NullPointerException at the first getter call.
        if (this.initTransform == null) {
            this.initTransform = new Transform();
        }
        this.initTransform.setTransX(initTransform.getTransX());
        this.initTransform.setTransY(initTransform.getTransY());
        this.initTransform.setScaleX(initTransform.getScaleX());
        this.initTransform.setScaleY(initTransform.getScaleY());
        this.initTransform.setRotation(initTransform.getRotation());
    }

    public Transform getUserTransform() {
        return userTransform;
    }

    public void setUserTransform(Transform userTransform) {
        // Same field-by-field copy as setInitTransform, but into the user transform.
        if (this.userTransform == null) {
            this.userTransform = new Transform();
        }
        this.userTransform.setTransX(userTransform.getTransX());
        this.userTransform.setTransY(userTransform.getTransY());
        this.userTransform.setScaleX(userTransform.getScaleX());
        this.userTransform.setScaleY(userTransform.getScaleY());
        this.userTransform.setRotation(userTransform.getRotation());
    }

    public String getResPath() {
        return resPath;
    }

    public void setResPath(String resPath) {
        // A null path clears the stored path without raising hasUpdateRes; a non-null path raises
        // it only when it differs from the stored one. For example, going from null to "a.mp4"
        // raises it, and setting "a.mp4" again does not.
        if (resPath != null) {
            //更新了资源内容
            if (this.resPath == null || !this.resPath.equals(resPath)) {
                hasUpdateRes = true;
            }
        }
        this.resPath = resPath;
    }

    public float getResWidth() {
        // A resWidth of 0 falls back to layerWidth and stores it. For example, layerWidth 720 with
        // resWidth unset returns 720 and keeps 720; an explicit setResWidth(0) gets the same
        // fallback on the next read.
        if (resWidth == 0) {
            resWidth = layerWidth;
        }
        return resWidth;
    }

    public void setResWidth(float resWidth) {
        this.resWidth = resWidth;
    }

    public float getResHeight() {
        // Same fallback for height: a value of 0 becomes layerHeight and is stored.
        if (resHeight == 0) {
            resHeight = layerHeight;
        }
        return resHeight;
    }

    public void setResHeight(float resHeight) {
        this.resHeight = resHeight;
    }

    public long getClipStartUsec() {
        return clipStartUsec;
    }

    public void setClipStartUsec(long clipStartUsec) {
        // The flag is raised on any change, so going from -1 to 0 raises it, while setting the
        // same value again leaves the flag as it was.
        if (this.clipStartUsec != clipStartUsec) {
            hasUpdateRes = true;
        }
        this.clipStartUsec = clipStartUsec;
    }

    public long getClipDurationUsec() {
        return clipDurationUsec;
    }

    public void setClipDurationUsec(long clipDurationUsec) {
        if (this.clipDurationUsec != clipDurationUsec) {
            hasUpdateRes = true;
        }
        this.clipDurationUsec = clipDurationUsec;
    }

    public float getVideoRotation() {
        return videoRotation;
    }

    public void setVideoRotation(float videoRotation) {
        this.videoRotation = videoRotation;
    }

    public boolean isVideoSoundEnable() {
        return videoSoundEnable;
    }

    public void setVideoSoundEnable(boolean videoSoundEnable) {
        this.videoSoundEnable = videoSoundEnable;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Bitmap getVideoPreviewBitmap() {
        return mVideoPreviewBitmap;
    }

    public void setVideoPreviewBitmap(Bitmap videoPreviewBitmap) {
        this.mVideoPreviewBitmap = videoPreviewBitmap;
        // With a bitmap, the resource size is taken from its pixel dimensions, so a 1080x1920
        // bitmap sets resWidth to 1080 and resHeight to 1920. Passing null clears the bitmap but
        // keeps the previous sizes.
        if (mVideoPreviewBitmap != null) {
            this.resWidth = videoPreviewBitmap.getWidth();
            this.resHeight = videoPreviewBitmap.getHeight();
        }
    }

    /**
     * 初始化用户的transform信息
     */
    public final void resetUserTransform() {
        // Null transforms are recreated first so the copy below cannot fail; afterwards the user
        // transform holds the same values as the initial one, in a separate object.
        if (initTransform == null) {
            initTransform = new Transform();
        }
        if (userTransform == null) {
            userTransform = new Transform();
        }
        userTransform.setTransX(initTransform.getTransX());
        userTransform.setTransY(initTransform.getTransY());
        userTransform.setScaleX(initTransform.getScaleX());
        userTransform.setScaleY(initTransform.getScaleY());
        userTransform.setRotation(initTransform.getRotation());
    }

    /**
     * 设置是否更新资源
     */
    public void setHasUpdateRes(boolean hasUpdateRes) {
        this.hasUpdateRes = hasUpdateRes;
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public float getStartFrame() {
        return startFrame;
    }

    public void setStartFrame(float startFrame) {
        this.startFrame = startFrame;
    }

    public float getEndFrame() {
        return endFrame;
    }

    public void setEndFrame(float endFrame) {
        this.endFrame = endFrame;
    }

    public float getBindFrameOpacity() {
        return bindFrameOpacity;
    }

    public void setBindFrameOpacity(float bindFrameOpacity) {
        this.bindFrameOpacity = bindFrameOpacity;
    }

    public float getBindFrameScale() {
        return bindFrameScale;
    }

    public void setBindFrameScale(float bindFrameScale) {
        this.bindFrameScale = bindFrameScale;
    }

    public float[] getVideoMatrixArray() {
        return videoMatrixArray;
    }

    public void setVideoMatrixArray(float[] videoMatrixArray) {
        this.videoMatrixArray = videoMatrixArray;
    }

    @Override
    public String toString() {
        return "BindLayerData{" +
                "layerIndex=" + layerIndex +
                ", layerName='" + layerName + '\'' +
                ", refId='" + refId + '\'' +
                ", layerType=" + layerType +
                ", layerDuration=" + layerDuration +
                ", initTransform=" + initTransform +
                ", userTransform=" + userTransform +
                ", resPath='" + resPath + '\'' +
                ", clipStartUsec=" + clipStartUsec +
                ", clipDurationUsec=" + clipDurationUsec +
                ", videoSoundEnable=" + videoSoundEnable +
                ", text='" + text + '\'' +
                ", startFrame=" + startFrame +
                ", endFrame=" + endFrame +
                ", hasUpdateRes=" + hasUpdateRes +
                ", bindFrameOpacity=" + bindFrameOpacity +
                ", bindFrameScale=" + bindFrameScale +
                '}';
    }

    /**
     * Called by clone and by BindFrameData.deepCopy. Apart from the two transforms, reference
     * fields such as the preview bitmap, the matrix array and parentData stay shared with the
     * source.
     */
    public final BindLayerData deepCopy() throws CloneNotSupportedException {
        // super.clone already copies every field shallowly, so the assignments below repeat values
        // already in place, except the two transforms, which are copied.
        BindLayerData cloneData = (BindLayerData) super.clone();
        /**
         * 初始化信息
         **/
        cloneData.layerIndex = layerIndex;
        cloneData.layerName = layerName;
        cloneData.refId = refId;
        cloneData.layerType = layerType;
        cloneData.layerDuration = layerDuration;
        // The copy gets its own Transform objects, so editing its transforms leaves the source
        // layer unchanged.
        cloneData.initTransform = new Transform();
        cloneData.setInitTransform(initTransform);
        /**
         * 用户使用信息
         */
        cloneData.userTransform = new Transform();
        cloneData.setUserTransform(userTransform);
        cloneData.resPath = resPath;
        cloneData.clipStartUsec = clipStartUsec;
        cloneData.clipDurationUsec = clipDurationUsec;
        cloneData.videoSoundEnable = videoSoundEnable;
        cloneData.text = text;
        cloneData.startFrame = startFrame;
        cloneData.endFrame = endFrame;
        // The flag is carried over, so a copy of a layer with pending resource changes still
        // reports them.
        cloneData.hasUpdateRes = hasUpdateRes;
        /**
         * 绑定帧属性
         */
        cloneData.bindFrameOpacity = bindFrameOpacity;
        cloneData.bindFrameScale = bindFrameScale;
        return cloneData;
    }
}
