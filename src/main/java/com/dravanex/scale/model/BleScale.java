/*
 * Holds the settings and capability flags of one scale: address, model, algorithm, feature
 * switches, location strings, firmware bytes and WiFi settings. It can be sent between Android
 * components as a Parcelable. Callers fill it through setters. writeToParcel and the Parcel
 * constructor then transfer every field in one fixed order, which CREATOR relies on. toString
 * prints all fields for logging, with firmware bytes shown element by element.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class BleScale implements Parcelable {
    /**
     * 秤的分类
     */
    private int scaleCategory;
    /**
     * mac地址
     */
    private String mac;
    /**
     * 算法
     */
    private int algorithm;
    /**
     * 秤的model id
     */
    private String modelId;

    /**
     * 是否阻抗中断了
     */
    private boolean isResistanceDisrupt;

    /**
     * 是否支持WSP
     */
    private boolean isSupportWSPEight;

    /**
     * WSP是否支持读取设备信息
     */
    private boolean isSupportWSPReadDeviceInfo;

    /**
     * 固件数据
     */
    private byte[] firmwareData;

    /**
     * 是否支持bow（四电极）
     */
    private boolean isSupportBow;

    /**
     * 用户经度
     */
    private String longitude;
    /**
     * 用户纬度
     */
    private String latitude;

    /**
     * WSP的WiFi配置信息
     */
    private WSPWiFIInfo wspWiFIInfo;

    /**
     * 是否读取SN码命令
     */
    private boolean isReadSN;

    /**
     * 是否支持延迟熄屏命令
     */
    private boolean isDelayScreenOff;
    /**
     * 是否启动wifi扫描
     */
    private boolean isStartWifiScan;

    /**
     * A plain accessor pair; this class itself assigns no meaning to the category value and only
     * stores and transfers it.
     */
    public int getScaleCategory() {
        return scaleCategory;
    }

    public void setScaleCategory(int scaleCategory) {
        this.scaleCategory = scaleCategory;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public BleScale() {
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public boolean isResistanceDisrupt() {
        return isResistanceDisrupt;
    }

    public void setResistanceDisrupt(boolean resistanceDisrupt) {
        isResistanceDisrupt = resistanceDisrupt;
    }

    public boolean isSupportWSPEight() {
        return isSupportWSPEight;
    }

    /**
     * Returns the stored array itself, so changes made by the caller are visible to this object.
     */
    public byte[] getFirmwareData() {
        return firmwareData;
    }

    public void setFirmwareData(byte[] firmwareData) {
        this.firmwareData = firmwareData;
    }

    public void setSupportWSPEight(boolean supportWSPEight) {
        isSupportWSPEight = supportWSPEight;
    }

    public boolean isSupportBow() {
        return isSupportBow;
    }

    public void setSupportBow(boolean supportBow) {
        isSupportBow = supportBow;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public WSPWiFIInfo getWspWiFIInfo() {
        return wspWiFIInfo;
    }

    public void setWspWiFIInfo(WSPWiFIInfo wspWiFIInfo) {
        this.wspWiFIInfo = wspWiFIInfo;
    }

    public boolean isReadSN() {
        return isReadSN;
    }

    public void setReadSN(boolean readSN) {
        isReadSN = readSN;
    }

    public boolean isDelayScreenOff() {
        return isDelayScreenOff;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        isDelayScreenOff = delayScreenOff;
    }

    public boolean isStartWifiScan() {
        return isStartWifiScan;
    }

    public void setStartWifiScan(boolean startWifiScan) {
        isStartWifiScan = startWifiScan;
    }

    /**
     * Prints isStartWifiScan under the label isSupportWifiScan. The firmware bytes go through
     * Arrays.toString, which prints "null" for a missing array.
     */
    @Override
    public String toString() {
        return "BleScale{" +
                "scaleCategory=" + scaleCategory +
                ", mac='" + mac + '\'' +
                ", algorithm=" + algorithm +
                ", modelId='" + modelId + '\'' +
                ", isResistanceDisrupt=" + isResistanceDisrupt +
                ", isSupportWSPEight=" + isSupportWSPEight +
                ", firmwareData=" + Arrays.toString(firmwareData) +
                ", isSupportBow=" + isSupportBow +
                ", longitude='" + longitude + '\'' +
                ", latitude='" + latitude + '\'' +
                ", wspWiFIInfo=" + wspWiFIInfo +
                ", isReadSN=" + isReadSN +
                ", isDelayScreenOff=" + isDelayScreenOff +
                ", isSupportWifiScan=" + isStartWifiScan +
                ", isSupportWSPReadDeviceInfo=" + isSupportWSPReadDeviceInfo +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, including
        // isSupportWSPReadDeviceInfo, which is written last.
        dest.writeInt(this.scaleCategory);
        dest.writeString(this.mac);
        dest.writeInt(this.algorithm);
        dest.writeString(this.modelId);
        dest.writeByte(this.isResistanceDisrupt ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportWSPEight ? (byte) 1 : (byte) 0);
        // writeByteArray also accepts null, and createByteArray in the constructor returns null
        // for it, so a missing firmware array survives the round trip.
        dest.writeByteArray(this.firmwareData);
        dest.writeByte(this.isSupportBow ? (byte) 1 : (byte) 0);
        dest.writeString(this.longitude);
        dest.writeString(this.latitude);
        // writeParcelable accepts a null WiFi info, and readParcelable then returns null.
        dest.writeParcelable(this.wspWiFIInfo, flags);
        dest.writeByte(this.isReadSN ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isDelayScreenOff ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isStartWifiScan ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isSupportWSPReadDeviceInfo ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields in the same sequence writeToParcel wrote them; any mismatch would shift every
     * later field.
     */
    protected BleScale(Parcel in) {
        this.scaleCategory = in.readInt();
        this.mac = in.readString();
        this.algorithm = in.readInt();
        this.modelId = in.readString();
        this.isResistanceDisrupt = in.readByte() != 0;
        this.isSupportWSPEight = in.readByte() != 0;
        this.firmwareData = in.createByteArray();
        this.isSupportBow = in.readByte() != 0;
        this.longitude = in.readString();
        this.latitude = in.readString();
        // Uses the class loader of WSPWiFIInfo so that the nested Parcelable can be found when it
        // is rebuilt.
        this.wspWiFIInfo = in.readParcelable(WSPWiFIInfo.class.getClassLoader());
        this.isReadSN = in.readByte() != 0;
        this.isDelayScreenOff = in.readByte() != 0;
        this.isStartWifiScan = in.readByte() != 0;
        this.isSupportWSPReadDeviceInfo = in.readByte() != 0;
    }

    /**
     * Android uses this to rebuild BleScale objects and arrays from a Parcel.
     */
    public static final Creator<BleScale> CREATOR = new Creator<BleScale>() {
        @Override
        public BleScale createFromParcel(Parcel source) {
            return new BleScale(source);
        }

        @Override
        public BleScale[] newArray(int size) {
            return new BleScale[size];
        }
    };

    /**
     * Declared after CREATOR, but still transferred as the last byte of the Parcel layout.
     */
    public boolean isSupportWSPReadDeviceInfo() {
        return isSupportWSPReadDeviceInfo;
    }

    public void setSupportWSPReadDeviceInfo(boolean supportWSPReadDeviceInfo) {
        isSupportWSPReadDeviceInfo = supportWSPReadDeviceInfo;
    }
}
