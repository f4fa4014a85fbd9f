/*
 * Holds a tone adjustment made of one color int and one intensity float, and moves them through an
 * Android Parcel, writing and reading the int before the float.
 */
package com.belribex.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ToneAdjustmentData implements Parcelable {
  /**
   * Stored as a single int, so toString prints it as a signed decimal; for example, 0xFF0000FF
   * prints as -16776961.
   */
  private int color;  //颜色
  private float intensity; // 强度

  public int getColor() {
    return color;
  }

  public void setColor(int color) {
    this.color = color;
  }

  public float getIntensity() {
    return intensity;
  }

  public void setIntensity(float intensity) {
    this.intensity = intensity;
  }

  @Override
  public String toString() {
    return "ToneAdjustmentData{" +
        "color=" + color +
        ", intensity=" + intensity +
        '}';
  }

  public static final Creator<ToneAdjustmentData> CREATOR = new Creator<ToneAdjustmentData>() {
    @Override
    public ToneAdjustmentData createFromParcel(Parcel source) {
      return new ToneAdjustmentData(source);
    }

    @Override
    public ToneAdjustmentData[] newArray(int size) {
      return new ToneAdjustmentData[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order here, int then float, must match the reads in ToneAdjustmentData(Parcel).
    dest.writeInt(this.color);
    dest.writeFloat(this.intensity);
  }

  public ToneAdjustmentData() {
  }

  protected ToneAdjustmentData(Parcel in) {
    this.color = in.readInt();
    this.intensity = in.readFloat();
  }
}
