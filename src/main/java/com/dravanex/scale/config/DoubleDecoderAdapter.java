package com.dravanex.scale.config;

/**
 * A connected decoder that can hand WiFi settings to a dual-mode (Bluetooth and WiFi) scale.
 */
public interface DoubleDecoderAdapter {

    /**
     * Starts sending the network name and password; false when either is not valid.
     */
    boolean sendWIFIInfo(String ssid, String password, int authMode, int type);
}
