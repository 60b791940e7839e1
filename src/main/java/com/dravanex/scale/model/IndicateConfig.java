/*
 * Holds on/off switches for what the scale shows on its display (user name, BMI, bone, fat,
 * muscle, water, heart rate, weather and extended weight), plus a sound flag. It passes them
 * between components as a Parcelable. Every flag starts true, so a new config enables everything
 * until a setter turns items off. The ten flags are written to a Parcel as one byte each, in a
 * fixed order, and read back in that same order.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 秤端显示内容配置
 */
public class IndicateConfig implements Parcelable {
    /**
     * 是否显示用户名称
     */
    private boolean showUserName  = true;
    /**
     * 是否显示BMI
     */
    private boolean showBmi       = true;
    /**
     * 是否显示骨量
     */
    private boolean showBone      = true;
    /**
     * 是否显示脂肪
     */
    private boolean showFat       = true;
    /**
     * 是否显示肌肉
     */
    private boolean showMuscle    = true;
    /**
     * 是否显示水分
     */
    private boolean showWater     = true;
    /**
     * 是否显示心率
     */
    private boolean showHeartRate = true;
    /**
     * 是否显示天气
     */
    private boolean showWeather   = true;
    /**
     * 是否显示扩展的重量
     */
    private boolean weightExtend  = true;

    /**
     * 是否启动声音提示
     */
    private boolean sound= true;

    public boolean isShowBone() {
        return showBone;
    }

    public void setShowBone(boolean showBone) {
        this.showBone = showBone;
    }

    public boolean isShowMuscle() {
        return showMuscle;
    }

    public void setShowMuscle(boolean showMuscle) {
        this.showMuscle = showMuscle;
    }

    public boolean isShowWater() {
        return showWater;
    }

    public void setShowWater(boolean showWater) {
        this.showWater = showWater;
    }

    public boolean isShowUserName() {
        return showUserName;
    }

    public void setShowUserName(boolean showUserName) {
        this.showUserName = showUserName;
    }

    public boolean isShowBmi() {
        return showBmi;
    }

    public void setShowBmi(boolean showBmi) {
        this.showBmi = showBmi;
    }

    public boolean isShowFat() {
        return showFat;
    }

    public void setShowFat(boolean showFat) {
        this.showFat = showFat;
    }

    public boolean isShowHeartRate() {
        return showHeartRate;
    }

    public void setShowHeartRate(boolean showHeartRate) {
        this.showHeartRate = showHeartRate;
    }

    public boolean isShowWeather() {
        return showWeather;
    }

    public void setShowWeather(boolean showWeather) {
        this.showWeather = showWeather;
    }

    public boolean isWeightExtend() {
        return weightExtend;
    }

    public void setWeightExtend(boolean weightExtend) {
        this.weightExtend = weightExtend;
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    @Override
    public String toString() {
        // The sound flag is printed under the label showVoice, so logs carry that name rather than
        // sound.
        return "IndicateConfig{" + "showUserName=" + showUserName + ", showBmi=" + showBmi + ", showBone=" + showBone + ", showFat=" + showFat + ", showMuscle=" + showMuscle + ", showWater=" + showWater + ", showHeartRate=" + showHeartRate + ", showWeather=" + showWeather + ", weightExtend=" + weightExtend + ", showVoice=" + sound + '}';
    }

    /**
     * Leaves all ten flags at their true defaults.
     */
    public IndicateConfig() {
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean becomes one byte, 1 for true and 0 for false. The order of these ten writes
        // is the layout the Parcel constructor expects.
        dest.writeByte(this.showUserName ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showBmi ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showBone ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showFat ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showMuscle ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showWater ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showHeartRate ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showWeather ? (byte) 1 : (byte) 0);
        dest.writeByte(this.weightExtend ? (byte) 1 : (byte) 0);
        dest.writeByte(this.sound ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the ten bytes in writeToParcel's order and treats any non-zero byte as true. A new
     * flag must be added at the same position on both sides.
     */
    protected IndicateConfig(Parcel in) {
        this.showUserName = in.readByte() != 0;
        this.showBmi = in.readByte() != 0;
        this.showBone = in.readByte() != 0;
        this.showFat = in.readByte() != 0;
        this.showMuscle = in.readByte() != 0;
        this.showWater = in.readByte() != 0;
        this.showHeartRate = in.readByte() != 0;
        this.showWeather = in.readByte() != 0;
        this.weightExtend = in.readByte() != 0;
        this.sound = in.readByte() != 0;
    }

    /**
     * Static CREATOR that Android uses to rebuild instances from a Parcel, including when BleUser
     * reads its nested config.
     */
    public static final Creator<IndicateConfig> CREATOR = new Creator<IndicateConfig>() {
        @Override
        public IndicateConfig createFromParcel(Parcel source) {
            return new IndicateConfig(source);
        }

        @Override
        public IndicateConfig[] newArray(int size) {
            return new IndicateConfig[size];
        }
    };
}
