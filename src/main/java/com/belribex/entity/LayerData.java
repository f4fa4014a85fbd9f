package com.belribex.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base of the entity layers (BgLayer, ImgStickerLayer). It holds no fields of its own, so its part
 * of a layer's parcel is empty; subclasses write and read theirs after it.
 */
public abstract class LayerData implements Parcelable {

    protected LayerData() {
    }

    protected LayerData(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
