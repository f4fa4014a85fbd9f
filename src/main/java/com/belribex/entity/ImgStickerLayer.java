/*
 * Describes an image layer: the path of its image, an in-memory Bitmap, alpha, blend type and
 * intensity, hue and blur, added on top of the fields kept by LayerData. When parceling, the
 * LayerData part is written first and these fields follow; the Parcel constructor reads them in
 * the same sequence through super(in). The Bitmap is left out of the parcel, so a rebuilt layer
 * keeps only imgPath.
 */
package com.belribex.entity;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ImgStickerLayer extends LayerData implements Parcelable {
    private String imgPath; //图片路径
    private transient Bitmap img;
    private float alpha;  //透明度
    private String blendType; //混合模式
    private float blendIntensity; //混合模式的强度
    private float hue;
    private float blur;

    /**
     * Runs LayerData's no-arg constructor; the fields declared here start at 0 or null.
     */
    public ImgStickerLayer() {
        super();
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public Bitmap getImg() {
        return img;
    }

    public void setImg(Bitmap img) {
        this.img = img;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public String getBlendType() {
        return blendType;
    }

    public void setBlendType(String blendType) {
        this.blendType = blendType;
    }

    public float getBlendIntensity() {
        return blendIntensity;
    }

    public void setBlendIntensity(float blendIntensity) {
        this.blendIntensity = blendIntensity;
    }

    public float getHue() {
        return hue;
    }

    public void setHue(float hue) {
        this.hue = hue;
    }

    public float getBlur() {
        return blur;
    }

    public void setBlur(float blur) {
        this.blur = blur;
    }

    @Override
    public String toString() {
        // The Bitmap is printed through its own toString, or as "null" when no image is set.
        return "ImgStickerLayer{" +
                "imgPath='" + imgPath + '\'' +
                ", img=" + img +
                ", alpha=" + alpha +
                ", blendType='" + blendType + '\'' +
                ", blendIntensity=" + blendIntensity +
                ", hue=" + hue +
                ", blur=" + blur +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent's fields go first. Moving this call after the lines below would misalign the
        // reads in ImgStickerLayer(Parcel).
        super.writeToParcel(dest, flags);
        dest.writeString(this.imgPath);
        dest.writeFloat(this.alpha);
        dest.writeString(this.blendType);
        dest.writeFloat(this.blendIntensity);
        dest.writeFloat(this.hue);
        dest.writeFloat(this.blur);
    }

    protected ImgStickerLayer(Parcel in) {
        // This must run first so that the parent's part of the parcel is consumed before this
        // class's fields are read.
        super(in);
        this.imgPath = in.readString();
        this.alpha = in.readFloat();
        this.blendType = in.readString();
        this.blendIntensity = in.readFloat();
        this.hue = in.readFloat();
        this.blur = in.readFloat();
    }

    /**
     * createFromParcel goes through the protected constructor, which reads the LayerData part and
     * then this class's fields.
     */
    public static final Creator<ImgStickerLayer> CREATOR = new Creator<ImgStickerLayer>() {
        @Override
        public ImgStickerLayer createFromParcel(Parcel source) {
            return new ImgStickerLayer(source);
        }

        @Override
        public ImgStickerLayer[] newArray(int size) {
            return new ImgStickerLayer[size];
        }
    };
}
