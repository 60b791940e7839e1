package com.dravanex.scale.other.lefu;

import java.util.UUID;

/**
 * GATT ids of the Lefu scale. ffb0 to ffb2 are not standard Bluetooth ids: each is a 16-bit
 * short id placed into the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb.
 */
public interface LefuConstant {
    UUID UUID_LEFU_HEALTH_SCALE_SERVICES = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    /**
     * The scale's frames arrive on this characteristic by notification.
     */
    UUID UUID_LEFU_HEALTH_NOTIFY = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    UUID UUID_LEFU_HEALTH_WRITE = UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb");
}
