/*
 * Holds one hue, saturation and lightness adjustment over a range from startAngle to endAngle,
 * plus a fallOff value, as six floats that pass through an Android Parcel. writeToParcel writes
 * them in declaration order and the Parcel constructor reads them back in that same order, so the
 * two methods must always change together.
 */
package com.belribex.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class HSLAdjustmentData implements Parcelable {

  private float startAngle; //开始角度
  private float endAngle; //结束角度
  private float hue; //色相
  private float saturation; //饱和度
  private float lightness; //亮度
  private float fallOff; // 衰减值

  public float getStartAngle() {
    return startAngle;
  }

  public void setStartAngle(float startAngle) {
    this.startAngle = startAngle;
  }

  public float getEndAngle() {
    return endAngle;
  }

  public void setEndAngle(float endAngle) {
    this.endAngle = endAngle;
  }

  public float getHue() {
    return hue;
  }

  public void setHue(float hue) {
    this.hue = hue;
  }

  public float getSaturation() {
    return saturation;
  }

  public void setSaturation(float saturation) {
    this.saturation = saturation;
  }

  public float getLightness() {
    return lightness;
  }

  public void setLightness(float lightness) {
    this.lightness = lightness;
  }

  public float getFallOff() {
    return fallOff;
  }

  public void setFallOff(float fallOff) {
    this.fallOff = fallOff;
  }

  @Override
  public String toString() {
    return "HSLAdjustmentData{" +
        "startAngle=" + startAngle +
        ", endAngle=" + endAngle +
        ", hue=" + hue +
        ", saturation=" + saturation +
        ", lightness=" + lightness +
        ", fallOff=" + fallOff +
        '}';
  }

  /**
   * The platform reads this field by name, and createFromParcel rebuilds the object through the
   * protected Parcel constructor.
   */
  public static final Creator<HSLAdjustmentData> CREATOR = new Creator<HSLAdjustmentData>() {
    @Override
    public HSLAdjustmentData createFromParcel(Parcel source) {
      return new HSLAdjustmentData(source);
    }

    @Override
    public HSLAdjustmentData[] newArray(int size) {
      return new HSLAdjustmentData[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Six floats of four bytes each make 24 bytes per object. There are no markers between them,
    // so position is the only way the reader tells them apart.
    dest.writeFloat(this.startAngle);
    dest.writeFloat(this.endAngle);
    dest.writeFloat(this.hue);
    dest.writeFloat(this.saturation);
    dest.writeFloat(this.lightness);
    dest.writeFloat(this.fallOff);
  }

  /**
   * All six values start at 0.
   */
  public HSLAdjustmentData() {
  }

  protected HSLAdjustmentData(Parcel in) {
    this.startAngle = in.readFloat();
    this.endAngle = in.readFloat();
    this.hue = in.readFloat();
    this.saturation = in.readFloat();
    this.lightness = in.readFloat();
    this.fallOff = in.readFloat();
  }
}
