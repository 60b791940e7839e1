package com.dravanex.heightscale.constant;

import java.util.UUID;

/**
 * GATT ids of the height scale. fff0 to fff2 are not standard Bluetooth ids: each is a 16-bit
 * short id placed into the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805f9b34fb.
 */
public interface HeightScaleConstant {
    /**
     * Both characteristics below are looked up under this service.
     */
    UUID UUID_HEIGHT_SCALE_SERVICES = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * The scale's replies arrive on this characteristic by notification.
     */
    UUID UUID_HEIGHT_SCALE_READ = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * Frames to the scale are written here; onWriteScaleData with a null uuid means this
     * characteristic.
     */
    UUID UUID_HEIGHT_SCALE_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
}
