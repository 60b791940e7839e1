package com.dravanex.heightscale.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The WiFi network and server settings sent to a height scale during WiFi setup; mirrors
 * WSPWiFIInfo.
 */
public class HeightScaleWiFIInfo implements Parcelable {
    /**
     * wifi名称
     */
    private String wifiName;
    /**
     * wifi密码
     */
    private String wifiPassword;
    /**
     * 服务器地址
     */
    private String serverUrl;
    /**
     * ota地址
     */
    private String fotaUrl;
    /**
     * 加密密钥
     */
    private String encryptionKey;

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public void setWifiPassword(String wifiPassword) {
        this.wifiPassword = wifiPassword;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getFotaUrl() {
        return fotaUrl;
    }

    public void setFotaUrl(String fotaUrl) {
        this.fotaUrl = fotaUrl;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    @Override
    public String toString() {
        return "HeightScaleWiFIInfo{" + "wifiName='" + wifiName + '\'' + ", wifiPassword='" + wifiPassword + '\'' + ", serverUrl='" + serverUrl + '\'' + ", fotaUrl='" + fotaUrl + '\'' + ", encryptionKey='" + encryptionKey + '\'' + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.wifiName);
        dest.writeString(this.wifiPassword);
        dest.writeString(this.serverUrl);
        dest.writeString(this.fotaUrl);
        dest.writeString(this.encryptionKey);
    }

    public HeightScaleWiFIInfo() {
    }

    protected HeightScaleWiFIInfo(Parcel in) {
        this.wifiName = in.readString();
        this.wifiPassword = in.readString();
        this.serverUrl = in.readString();
        this.fotaUrl = in.readString();
        this.encryptionKey = in.readString();
    }

    public static final Creator<HeightScaleWiFIInfo> CREATOR = new Creator<HeightScaleWiFIInfo>() {
        @Override
        public HeightScaleWiFIInfo createFromParcel(Parcel source) {
            return new HeightScaleWiFIInfo(source);
        }

        @Override
        public HeightScaleWiFIInfo[] newArray(int size) {
            return new HeightScaleWiFIInfo[size];
        }
    };
}
