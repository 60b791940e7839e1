package com.qn.device.out;

import android.text.TextUtils;

/**
 * Network settings sent to a WiFi-capable scale.
 */
public class QNWiFiConfig {
    private String ssid;
    private String pwd;
    /**
     * Address of the server the scale uploads to.
     */
    private String serveUrl;

    /**
     * All fields start null, so every check below fails until they are set.
     */
    public QNWiFiConfig() {
    }

    /**
     * Values are stored unchecked; call the check methods before use.
     */
    public QNWiFiConfig(String ssid, String pwd, String serveUrl) {
        this.ssid = ssid;
        this.pwd = pwd;
        this.serveUrl = serveUrl;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getServeUrl() {
        return serveUrl;
    }

    public void setServeUrl(String serveUrl) {
        this.serveUrl = serveUrl;
    }

    /**
     * True when an SSID is set.
     */
    public boolean checkSSIDVail() {
        // TextUtils.isEmpty treats null and "" alike, so an empty SSID fails.
        return !TextUtils.isEmpty(ssid);
    }

    /**
     * True when a password is given; an empty one is allowed for open networks.
     */
    public boolean checkPWDVail() {
        return pwd != null;
    }

    /**
     * True when a server address is set.
     */
    public boolean checkServerVail() {
        // Only emptiness is checked, not the address format.
        return !TextUtils.isEmpty(serveUrl);
    }

    @Override
    public String toString() {
        // The password is left out of logs.
        return "QNWiFiConfig{" + "ssid='" + ssid + '\'' + ", serveUrl='" + serveUrl + '\'' + '}';
    }
}
