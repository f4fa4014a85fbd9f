/*
 * Holds one filter's settings and passes them through an Android Parcel: a display name, a free
 * flag, an intensity, and two image sources (one for the lut and one for blending), each kept as
 * an id, a type, a path and raw bytes. writeToParcel and the Parcel constructor must handle the
 * same fifteen fields in the same order, because a Parcel carries no field names. CREATOR is the
 * entry point the platform uses to rebuild the object through that constructor.
 */
package com.belribex.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class FilterData implements Parcelable, Cloneable {

  private int id; //ID
  private int index; //索引
  private String name; //显示名
  private boolean free; //是否免费
  private float intensity; //过滤器强度
  private int lutDataId;
  private int lutDataType;
  private String lutImagePath; //过渡过滤器图片路径
  /**
   * Byte arrays are held by reference: the getters return the stored array and the setters keep
   * the caller's array, so a change made through either side shows up in both.
   */
  private byte[] lutImage; // 过渡过滤器图片数据
  private int blendDataId;
  private int blendDataType;
  private String blendImagePath; //混合过滤器图片路径
  private byte[] blendImage; // 混合过滤器图片数据
  private String blendMode; //混合模式
  private String blendScaleType;  //混合图片缩放类型

  /**
   * Numbers start at 0, the flag starts false and every reference starts null until the setters
   * run.
   */
  public FilterData() {
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isFree() {
    return free;
  }

  public void setFree(boolean free) {
    this.free = free;
  }

  public float getIntensity() {
    return intensity;
  }

  public void setIntensity(float intensity) {
    this.intensity = intensity;
  }

  public int getLutDataId() {
    return lutDataId;
  }

  public void setLutDataId(int lutDataId) {
    this.lutDataId = lutDataId;
  }

  public int getLutDataType() {
    return lutDataType;
  }

  public void setLutDataType(int lutDataType) {
    this.lutDataType = lutDataType;
  }

  public String getLutImagePath() {
    return lutImagePath;
  }

  public void setLutImagePath(String lutImagePath) {
    this.lutImagePath = lutImagePath;
  }

  public byte[] getLutImage() {
    return lutImage;
  }

  public void setLutImage(byte[] lutImage) {
    this.lutImage = lutImage;
  }

  public int getBlendDataId() {
    return blendDataId;
  }

  public void setBlendDataId(int blendDataId) {
    this.blendDataId = blendDataId;
  }

  public int getBlendDataType() {
    return blendDataType;
  }

  public void setBlendDataType(int blendDataType) {
    this.blendDataType = blendDataType;
  }

  public String getBlendImagePath() {
    return blendImagePath;
  }

  public void setBlendImagePath(String blendImagePath) {
    this.blendImagePath = blendImagePath;
  }

  public byte[] getBlendImage() {
    return blendImage;
  }

  public void setBlendImage(byte[] blendImage) {
    this.blendImage = blendImage;
  }

  public String getBlendMode() {
    return blendMode;
  }

  public void setBlendMode(String blendMode) {
    this.blendMode = blendMode;
  }

  public String getBlendScaleType() {
    return blendScaleType;
  }

  public void setBlendScaleType(String blendScaleType) {
    this.blendScaleType = blendScaleType;
  }

  @Override
  public int describeContents() {
    // Zero tells the platform that the parcel holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This write order is the read order in FilterData(Parcel). Adding, removing or reordering a
    // field on only one side shifts every later read onto the wrong bytes.
    dest.writeInt(this.id);
    dest.writeInt(this.index);
    dest.writeString(this.name);
    // The boolean is stored as a single byte, 1 for true and 0 for false.
    dest.writeByte(this.free ? (byte) 1 : (byte) 0);
    dest.writeFloat(this.intensity);
    dest.writeInt(this.lutDataId);
    dest.writeInt(this.lutDataType);
    dest.writeString(this.lutImagePath);
    // A null array is written with a length of -1, which createByteArray turns back into null, so
    // a missing image survives the round trip.
    dest.writeByteArray(this.lutImage);
    dest.writeInt(this.blendDataId);
    dest.writeInt(this.blendDataType);
    dest.writeString(this.blendImagePath);
    dest.writeByteArray(this.blendImage);
    dest.writeString(this.blendMode);
    dest.writeString(this.blendScaleType);
  }

  protected FilterData(Parcel in) {
    this.id = in.readInt();
    this.index = in.readInt();
    this.name = in.readString();
    // Any nonzero byte reads as true, so the 1 written above gives true and the 0 gives false.
    this.free = in.readByte() != 0;
    this.intensity = in.readFloat();
    this.lutDataId = in.readInt();
    this.lutDataType = in.readInt();
    this.lutImagePath = in.readString();
    this.lutImage = in.createByteArray();
    this.blendDataId = in.readInt();
    this.blendDataType = in.readInt();
    this.blendImagePath = in.readString();
    this.blendImage = in.createByteArray();
    this.blendMode = in.readString();
    this.blendScaleType = in.readString();
  }

  /**
   * The platform looks up this static field by name to rebuild FilterData objects. newArray
   * returns an array of the given size filled with nulls.
   */
  public static final Parcelable.Creator<FilterData> CREATOR = new Parcelable.Creator<FilterData>() {
    @Override
    public FilterData createFromParcel(Parcel source) {
      return new FilterData(source);
    }

    @Override
    public FilterData[] newArray(int size) {
      return new FilterData[size];
    }
  };
}
