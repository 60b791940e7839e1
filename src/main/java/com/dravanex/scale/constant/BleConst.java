package com.dravanex.scale.constant;

import java.util.UUID;

/**
 * UUIDs of the connected body and food scales. Battery service 180f and battery level 2a19 are
 * the standard Bluetooth SIG ids; the others are plain 16-bit ids placed into the Bluetooth base
 * UUID 0000xxxx-0000-1000-8000-00805f9b34fb, chosen apart from the ids the WSP scales use.
 */
public interface BleConst {
    /**
     * Main service: notify (read) and write characteristics, plus the optional indicate, time
     * write and internal-model write characteristics.
     */
    public static final UUID UUID_IBT_SERVICES = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    /**
     * Notify characteristic that the scale's frames arrive on. Notifications must be enabled
     * before data comes.
     */
    public static final UUID UUID_IBT_READ = UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBT_WRITE = UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb");
    /**
     * These three are optional, so looking them up on a scale that lacks them gives null.
     */
    public static final UUID UUID_IBT_BLE_READER = UUID.fromString("0000ffa3-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBT_BLE_WRITER = UUID.fromString("0000ffa4-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBT_BLE_INTERNAL_MODEL = UUID.fromString("0000ffa5-0000-1000-8000-00805f9b34fb");
    /**
     * The Holtek layout: its service being present marks a Holtek module.
     */
    public static final UUID UUID_IBT_SERVICES_1 = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    /**
     * Read and write roles like ffa1 and ffa2, under the Holtek service.
     */
    public static final UUID UUID_IBT_READ_1 = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBT_WRITE_1 = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBT_NAME_SERVICES = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_IBT_NAME_READ = UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Battery Service and Battery Level (one byte, percent).
     */
    public static final UUID UUID_BATTERY_INFO_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BATTERY_INFO_READER = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA_SERVICES = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_OTA_WRITE = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    /**
     * Another advertised service that marks a company scale.
     */
    public static final UUID UUID_ALI_SERVICES = UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb");
    /**
     * Internal models (4 upper-case hex characters) hidden from discovery; empty, so none is.
     */
    public static final String[] SEB_INTERNAL_MODEL_LIST = new String[0];
}
