/*
 * Carries a network name and password, a server address, a firmware-update address, an encryption
 * key and a signal strength value, and passes them between components as a Parcelable. The five
 * strings are written first and rssi last, and the Parcel constructor reads them back in that
 * order.
 */
package com.dravanex.scale.model;

import android.os.Parcel;
import android.os.Parcelable;

public class WSPWiFIInfo implements Parcelable {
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
    /**
     *  wifi rssi 值
     */
    private int rssi;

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

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        // rssi is printed inside quotes, like the strings, although it is an int.
        return "WSPWiFIInfo{" + "wifiName='" + wifiName + '\'' + ", wifiPassword='" + wifiPassword + '\'' + ", serverUrl='" + serverUrl + '\'' + ", fotaUrl='" + fotaUrl + '\'' + ", encryptionKey='" + encryptionKey + '\'' + ", rssi='" + rssi + '\'' + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString also records null, so string fields that were never set come back as null.
        dest.writeString(this.wifiName);
        dest.writeString(this.wifiPassword);
        dest.writeString(this.serverUrl);
        dest.writeString(this.fotaUrl);
        dest.writeString(this.encryptionKey);
        dest.writeInt(this.rssi);
    }

    /**
     * Leaves every string null and rssi at 0.
     */
    public WSPWiFIInfo() {
    }

    /**
     * Reads in writeToParcel's order; rssi, the only int, comes last on both sides.
     */
    protected WSPWiFIInfo(Parcel in) {
        this.wifiName = in.readString();
        this.wifiPassword = in.readString();
        this.serverUrl = in.readString();
        this.fotaUrl = in.readString();
        this.encryptionKey = in.readString();
        this.rssi=in.readInt();
    }

    /**
     * Static CREATOR that Android uses to rebuild instances and allocate typed arrays from a
     * Parcel.
     */
    public static final Creator<WSPWiFIInfo> CREATOR = new Creator<WSPWiFIInfo>() {
        @Override
        public WSPWiFIInfo createFromParcel(Parcel source) {
            return new WSPWiFIInfo(source);
        }

        @Override
        public WSPWiFIInfo[] newArray(int size) {
            return new WSPWiFIInfo[size];
        }
    };
}
