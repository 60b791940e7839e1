package com.dravanex.scale.other.lefu;

import java.util.UUID;

/**
 * GATT ids of the Lefu scale. ff80 to ff82 are not standard Bluetooth ids: each is a 16-bit
 * short id placed into the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb, chosen apart
 * from the ids of BleConst, WSPBleConst and the height scale, so no other scale is taken for it.
 */
public interface LefuConstant {
    /**
     * All three ids share the base UUID and differ only in the 16-bit short id.
     */
    UUID UUID_LEFU_HEALTH_SCALE_SERVICES = UUID.fromString("0000ff80-0000-1000-8000-00805f9b34fb");
    /**
     * The scale's frames arrive on this characteristic by notification.
     */
    UUID UUID_LEFU_HEALTH_NOTIFY = UUID.fromString("0000ff81-0000-1000-8000-00805f9b34fb");
    /**
     * Frames for the scale are written here, in the same ff80 service as the notify
     * characteristic.
     */
    UUID UUID_LEFU_HEALTH_WRITE = UUID.fromString("0000ff82-0000-1000-8000-00805f9b34fb");
}
