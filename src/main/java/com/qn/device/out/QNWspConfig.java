package com.qn.device.out;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for connecting a WSP dual-mode scale (QNBleApi.connectWspDevice).
 */
public class QNWspConfig {
    /**
     * The user to register, visit or update; null only sets up the network.
     */
    private QNUser curUser;
    /**
     * The flags are independent; nothing here stops visitor, regist and change from being set
     * together.
     */
    private boolean visitor;
    private boolean regist;
    private boolean change;
    /**
     * Kept as strings; no number format is checked here.
     */
    private String longitude;
    private String latitude;
    private boolean readSN;
    private boolean delayScreenOff;
    /**
     * Indexes of the users to delete from the scale; never null.
     */
    private List<Integer> deleteUsers = new ArrayList<>();
    /**
     * Null means no network setup.
     */
    private QNWiFiConfig wifiConfig;
    /**
     * A fresh config holds plain placeholders for the OTA and upload service's address and key,
     * which connectDevice hands to a WSP scale it sets up.
     */
    private String otaUrl = "http://ota.invalid";
    /**
     * Key for the scale's uploads, 16 characters.
     */
    private String encryption = "0000000000000000";

    public QNUser getCurUser() {
        return curUser;
    }

    public void setCurUser(QNUser curUser) {
        this.curUser = curUser;
    }

    public boolean isVisitor() {
        return visitor;
    }

    public void setVisitor(boolean visitor) {
        this.visitor = visitor;
    }

    public boolean isRegist() {
        return regist;
    }

    public void setRegist(boolean regist) {
        this.regist = regist;
    }

    public boolean isChange() {
        return change;
    }

    public void setChange(boolean change) {
        this.change = change;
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

    public boolean isReadSN() {
        return readSN;
    }

    public void setReadSN(boolean readSN) {
        this.readSN = readSN;
    }

    public boolean isDelayScreenOff() {
        return delayScreenOff;
    }

    public void setDelayScreenOff(boolean delayScreenOff) {
        this.delayScreenOff = delayScreenOff;
    }

    /**
     * Returns the list itself, so indexes a caller adds to it are kept.
     */
    public List<Integer> getDeleteUsers() {
        return deleteUsers;
    }

    /**
     * Null is stored as an empty list.
     */
    public void setDeleteUsers(List<Integer> deleteUsers) {
        // A non-null list is stored itself, so later changes the caller makes to it show here.
        this.deleteUsers = deleteUsers == null ? new ArrayList<Integer>() : deleteUsers;
    }

    public QNWiFiConfig getWifiConfig() {
        return wifiConfig;
    }

    public void setWifiConfig(QNWiFiConfig wifiConfig) {
        this.wifiConfig = wifiConfig;
    }

    public String getOtaUrl() {
        return otaUrl;
    }

    /**
     * No check; a null or empty address is stored as given.
     */
    public void setOtaUrl(String otaUrl) {
        this.otaUrl = otaUrl;
    }

    public String getEncryption() {
        return encryption;
    }

    /**
     * The 16-character length is not checked here.
     */
    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    @Override
    public String toString() {
        // Leaves out encryption. The WiFi password stays out through QNWiFiConfig.toString, but
        // curUser prints in full.
        return "QNWspConfig{" + "curUser=" + curUser + ", visitor=" + visitor + ", regist=" + regist
                + ", change=" + change + ", longitude='" + longitude + '\'' + ", latitude='" + latitude + '\''
                + ", readSN=" + readSN + ", delayScreenOff=" + delayScreenOff + ", deleteUsers=" + deleteUsers
                + ", wifiConfig=" + wifiConfig + ", otaUrl='" + otaUrl + '\'' + '}';
    }
}
