/*
 * Holds a scale's internal model string, hardware model, current firmware version, scale version
 * and MAC address, and passes them between components as a Parcelable. writeToParcel and the
 * Parcel constructor share one field order: internal_model, hardware_model,
 * current_firmware_version, scaleVersion, then mac.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WspOTAInfo implements Parcelable {
    /**
     * 内部型号
     */
    private String internal_model;
    /**
     * 硬件型号
     */
    private int hardware_model;
    /**
     * 当前固件版本
     */
    private int current_firmware_version;
    /**
     * 秤端版本信息
     */
    private int scaleVersion;
    /**
     * 秤端mac地址
     */
    private String mac;

    public String getInternal_model() {
        return internal_model;
    }

    public void setInternal_model(String internal_model) {
        this.internal_model = internal_model;
    }

    public int getHardware_model() {
        return hardware_model;
    }

    public void setHardware_model(int hardware_model) {
        this.hardware_model = hardware_model;
    }

    public int getCurrent_firmware_version() {
        return current_firmware_version;
    }

    public void setCurrent_firmware_version(int current_firmware_version) {
        this.current_firmware_version = current_firmware_version;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }

    /**
     * Leaves both strings null and the three numeric fields at 0.
     */
    public WspOTAInfo() {
    }

    @Override
    public String toString() {
        return "WspOTAInfo{" + "internal_model='" + internal_model + '\'' + ", hardware_model=" + hardware_model + ", current_firmware_version=" + current_firmware_version + ", scaleVersion=" + scaleVersion + ", mac='" + mac + '\'' + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This mix of string and int writes is the layout; swapping fields on one side only would
        // make the reader take ints from string data.
        dest.writeString(this.internal_model);
        dest.writeInt(this.hardware_model);
        dest.writeInt(this.current_firmware_version);
        dest.writeInt(this.scaleVersion);
        dest.writeString(this.mac);
    }

    /**
     * Mirrors writeToParcel field for field, strings through readString and numbers through
     * readInt.
     */
    protected WspOTAInfo(Parcel in) {
        this.internal_model = in.readString();
        this.hardware_model = in.readInt();
        this.current_firmware_version = in.readInt();
        this.scaleVersion = in.readInt();
        this.mac = in.readString();
    }

    /**
     * Static CREATOR that Android uses to rebuild instances and allocate typed arrays from a
     * Parcel.
     */
    public static final Creator<WspOTAInfo> CREATOR = new Creator<WspOTAInfo>() {
        @Override
        public WspOTAInfo createFromParcel(Parcel source) {
            return new WspOTAInfo(source);
        }

        @Override
        public WspOTAInfo[] newArray(int size) {
            return new WspOTAInfo[size];
        }
    };
}
