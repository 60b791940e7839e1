/*
 * Holds a small scale configuration — unit, light interval, standby value and company id — that
 * can be passed between Android components as a Parcelable. The field defaults apply only to the
 * no-arg constructor; the Parcel constructor replaces all four fields with the values
 * writeToParcel wrote, in the same order.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BleScaleConfig implements Parcelable {
    /**
     * 秤的单位
     */
    private int scaleUnit = 1;
    /**
     * 秤的灯光变化间隔
     */
    private int lightInterval = 16;

    /**
     * 是否待机
     */
    private int standby;

    /**
     * 公司id
     */
    private String companyId;


    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public int getScaleUnit() {
        return scaleUnit;
    }

    public void setScaleUnit(int scaleUnit) {
        this.scaleUnit = scaleUnit;
    }

    /**
     * Keeps the field defaults: unit 1, light interval 16, standby 0 and a null company id.
     */
    public BleScaleConfig() {
    }

    public int getLightInterval() {
        return lightInterval;
    }

    public void setLightInterval(int lightInterval) {
        this.lightInterval = lightInterval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: scaleUnit, lightInterval, standby, then
        // companyId.
        dest.writeInt(this.scaleUnit);
        dest.writeInt(this.lightInterval);
        dest.writeInt(this.standby);
        dest.writeString(this.companyId);
    }

    protected BleScaleConfig(Parcel in) {
        this.scaleUnit = in.readInt();
        this.lightInterval = in.readInt();
        this.standby = in.readInt();
        this.companyId = in.readString();
    }

    public static final Creator<BleScaleConfig> CREATOR = new Creator<BleScaleConfig>() {
        @Override
        public BleScaleConfig createFromParcel(Parcel source) {
            return new BleScaleConfig(source);
        }

        @Override
        public BleScaleConfig[] newArray(int size) {
            return new BleScaleConfig[size];
        }
    };

    /**
     * An int rather than a boolean; this class stores and transfers the value without interpreting
     * it.
     */
    public int getStandby() {
        return standby;
    }

    public void setStandby(int standby) {
        this.standby = standby;
    }
}
