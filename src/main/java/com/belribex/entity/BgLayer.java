/*
 * Extends LayerData with background settings: an image path, a color int, a blur float and a
 * transient Bitmap. Both Parcel paths handle LayerData's part first, through super.writeToParcel
 * and super(in), then imgPath, color and blur in that order. The Bitmap is never written, so an
 * unparcelled layer has a path but a null image.
 */
package com.belribex.entity;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 背景图层
 */

public class BgLayer extends LayerData implements Parcelable {
    public BgLayer() {
        super();
    }

    /* 图片路径 */
    private String imgPath;

    /* 背景图片（不参与序列化） */
    private transient Bitmap img;

    /* 纯色 */
    private int color;

    /* 模糊 */
    private float blur;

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

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getBlur() {
        return blur;
    }

    public void setBlur(float blur) {
        this.blur = blur;
    }

    @Override
    public String toString() {
        // Appends the superclass's toString on a new line after this class's own fields.
        return "BgLayer{" +
                "imgPath='" + imgPath + '\'' +
                ", img=" + img +
                ", color=" + color +
                ", blur=" + blur +
                '}' + "\n" + super.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay first, matching super(in) in the constructor, so LayerData's data is consumed
        // before imgPath, color and blur.
        super.writeToParcel(dest, flags);
        dest.writeString(this.imgPath);
        dest.writeInt(this.color);
        dest.writeFloat(this.blur);
    }

    protected BgLayer(Parcel in) {
        super(in);
        this.imgPath = in.readString();
        this.color = in.readInt();
        this.blur = in.readFloat();
    }

    /**
     * Builds BgLayer instances, so the constructor that reads both the LayerData part and the
     * three fields above is the one that runs.
     */
    public static final Creator<BgLayer> CREATOR = new Creator<BgLayer>() {
        @Override
        public BgLayer createFromParcel(Parcel source) {
            return new BgLayer(source);
        }

        @Override
        public BgLayer[] newArray(int size) {
            return new BgLayer[size];
        }
    };
}
